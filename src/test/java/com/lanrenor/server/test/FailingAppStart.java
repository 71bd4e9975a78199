package com.lanrenor.server.test;

import com.lanrenor.server.global.ApplicationStartAPI;
import com.lanrenor.server.proxy.StartApplicationInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An on_start_application class that records the application and fails.
 */
public class FailingAppStart implements StartApplicationInterface {
   /** The applications it ran for, in order. */
   public static final List<String> STARTED = new CopyOnWriteArrayList<String>();

   @Override
   public void onStartApplication(ApplicationStartAPI api) throws Exception {
      STARTED.add(api.getApplicationName());
      throw new Exception("refused");
   }
}
