package com.lanrenor.server.controller;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.session.ControllerData;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the admin requests (deploy, update, undeploy an application, update the common classes)
 * and keeps the status of the applications loaded on this server.
 */
public final class Admin {
   /** Status of an application that was loaded without errors. */
   public static final String RUNNING = "running";
   /** Status of an application that was loaded but some of its loggers were not. */
   public static final String RUNNING_WITH_LOGGER_ERRORS = "running_with_logger_errors";

   private static final String WITH_LOGGER_ERRORS =
         " with errors: some of its loggers could not be initialized (see the error logs).";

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

   /**
    * Handles <code>/Server?admin=ACTION&amp;application=NAME</code>, ACTION being deploy_app,
    * update_app, undeploy_app or update_common_classes (which needs no application), and answers
    * the result as plain text. A failure is reported to the application's loggers, else as a
    * global system error, and its message is the answer.
    *
    * @param request the admin request
    * @param response its plain-text answer
    * @throws IOException when the answer can't be written
    */
   public static void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      String action = request.getParameter("admin");
      String name = request.getParameter("application");
      String answer;
      try {
         answer = runAction(action, name);
      } catch (Throwable e) {
         String message = "An error occurred during " + action + " of application '" + name + "'.";
         int type = "deploy_app".equals(action) ? 1 : "update_app".equals(action) ? 2 : 6;
         if (!EventFactory.handleAdminError(name, type, "failure", message, e)) {
            EventFactory.handleGlobalSystemError(message, e);
         }
         answer = message + " The error was: " + e;
      }
      response.setContentType("text/plain");
      response.setCharacterEncoding("UTF-8");
      response.getWriter().println(answer);
   }

   /**
    * Runs one admin action.
    *
    * @param action the action
    * @param name the application's name
    * @return the answer
    * @throws LanrenorException when the application can't be loaded
    */
   private static String runAction(String action, String name) throws LanrenorException {
      if ("update_common_classes".equals(action)) {
         LanrenorServerConfiguration.resetCommonClassLoaderFlag();
         int count = 0;
         for (String app : DirectoryStructure.getInstance().getAllAppNames()) {
            LanrenorServerConfiguration asc = LanrenorServerConfiguration.get(app);
            if (asc != null) {
               asc.updateCommonClasses();
               count++;
            }
         }
         return "Common classes updated for " + count + " application(s).";
      }
      if (!"deploy_app".equals(action) && !"update_app".equals(action)
            && !"undeploy_app".equals(action)) {
         return "Error: unknown admin action '" + action + "'.";
      }
      if (name == null || name.isEmpty()) {
         return "Error: the parameter 'application' is missing.";
      }
      boolean loaded = LanrenorServerConfiguration.get(name) != null;
      if ("deploy_app".equals(action)) {
         if (loaded) {
            return "Error: application '" + name + "' is already deployed; use update_app.";
         }
         boolean loggerErrors = LanrenorServerConfiguration.initialize(name,
               LanrenorServerConfiguration.APP_DEPLOY);
         initializeApp(name, loggerErrors);
         return "Application '" + name + "' deployed" + (loggerErrors ? WITH_LOGGER_ERRORS : ".");
      }
      if (!loaded) {
         return "Error: application '" + name + "' is not deployed.";
      }
      if ("undeploy_app".equals(action)) {
         LanrenorServerConfiguration.destroy(name);
         statuses.remove(name);
         return "Application '" + name + "' undeployed.";
      }
      boolean loggerErrors = LanrenorServerConfiguration.initialize(name,
            LanrenorServerConfiguration.APP_UPDATE);
      initializeApp(name, loggerErrors);
      return "Application '" + name + "' updated" + (loggerErrors ? WITH_LOGGER_ERRORS : ".");
   }
}
