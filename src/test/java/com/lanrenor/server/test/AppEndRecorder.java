package com.lanrenor.server.test;

import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.global.ApplicationEndAPI;
import com.lanrenor.server.proxy.EndApplicationInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An on_end_application class that records which application revisions were cleaned up.
 */
public class AppEndRecorder implements EndApplicationInterface {
   /** The revisions whose end of application ran, in order. */
   public static final List<LanrenorServerConfiguration> ENDED =
         new CopyOnWriteArrayList<LanrenorServerConfiguration>();

   @Override
   public void onEndApplication(ApplicationEndAPI api) {
      ENDED.add(api.getConfiguration());
   }
}
