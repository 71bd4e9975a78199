package com.lanrenor.server.test;

import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.global.ApplicationEndAPI;
import com.lanrenor.server.global.ApplicationStartAPI;
import com.lanrenor.server.proxy.EndApplicationInterface;
import com.lanrenor.server.proxy.StartApplicationInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An on_start_application class that records the application and fails, and an
 * on_end_application class that records which application revisions were cleaned up.
 */
public class AppRecorder implements StartApplicationInterface, EndApplicationInterface {
   /** The applications whose start ran, in order. */
   public static final List<String> STARTED = new CopyOnWriteArrayList<String>();
   /** The revisions whose end of application ran, in order. */
   public static final List<LanrenorServerConfiguration> ENDED =
         new CopyOnWriteArrayList<LanrenorServerConfiguration>();

   @Override
   public void onStartApplication(ApplicationStartAPI api) throws Exception {
      // The name is recorded before the throw, so tests can count start attempts even though each
      // one fails.
      STARTED.add(api.getApplicationName());
      // This always fails. The application's cancel_deploy setting alone decides whether the
      // deploy goes on.
      throw new Exception("refused");
   }

   @Override
   public void onEndApplication(ApplicationEndAPI api) {
      // The configuration object is kept so a test can match it against the revision it fetched.
      ENDED.add(api.getConfiguration());
   }
}
