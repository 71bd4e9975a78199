package com.lanrenor.server.controller;

import com.lanrenor.server.session.ControllerData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the status of the applications loaded on this server.
 */
public final class Admin {
   /** Status of an application that was loaded without errors. */
   public static final String RUNNING = "running";
   /** Status of an application that was loaded but some of its loggers were not. */
   public static final String RUNNING_WITH_LOGGER_ERRORS = "running_with_logger_errors";

   private static final Map<String, String> statuses = new ConcurrentHashMap<String, String>();

   private Admin() {
   }

   /**
    * Records an application as running after it was loaded.
    *
    * @param name the application's name
    * @param loggerErrors true if some of its loggers could not be initialized
    */
   public static void initializeApp(String name, boolean loggerErrors) {
      statuses.put(name, loggerErrors ? RUNNING_WITH_LOGGER_ERRORS : RUNNING);
   }

   /**
    * Gets the status of an application.
    *
    * @param name the application's name
    * @return its status, or null if it was never recorded as running
    */
   public static String getApplicationStatus(String name) {
      return statuses.get(name);
   }

   /**
    * Re-counts a call restored on this server after a failover: its application is
    * recorded as running here if it is loaded and was not recorded yet. (Its port
    * is re-counted by LicenseManager.restoreConnection.)
    *
    * @param cd the restored call
    */
   public static void restoreConnection(ControllerData cd) {
      String name = cd.getApplicationName();
      if (LanrenorServerConfiguration.get(name) != null) {
         statuses.putIfAbsent(name, RUNNING);
      }
   }
}
