package com.lanrenor.server.controller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the errors of the server's start-up (and of deployments) that have no application log to
 * go to: each is appended to <code>&lt;home&gt;/logs/startup_errors.log</code> and printed to the
 * console.
 */
public final class StartUpErrorLog {
   private static final String FILE_NAME = "startup_errors.log";

   private StartUpErrorLog() {
   }

   /**
    * Records an error.
    *
    * @param message the error
    */
   public static void logStartUpError(String message) {
      write(message);
   }

   /**
    * Records an error caused by an exception.
    *
    * @param t the exception
    * @param message the error
    * @param withStackTrace true to record the exception's stack trace, false for its message only
    */
   public static void logStartUpError(Throwable t, String message, boolean withStackTrace) {
      if (withStackTrace) {
         StringWriter trace = new StringWriter();
         t.printStackTrace(new PrintWriter(trace));
         write(message + System.lineSeparator() + trace);
      } else {
         write(message + ": " + t);
      }
   }

   private static synchronized void write(String message) {
      String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message;
      System.err.println(line);
      File logs;
      try {
         logs = new File(DirectoryStructure.getInstance().getLogsDirectory());
      } catch (IllegalStateException e) {
         // No home folder: the console is the only place for the error.
         return;
      }
      if (!logs.isDirectory() && !logs.mkdirs()) {
         System.err.println("Cannot create the folder " + logs + " for " + FILE_NAME + ".");
         return;
      }
      try (PrintWriter out = new PrintWriter(new FileWriter(new File(logs, FILE_NAME), true))) {
         out.println(line);
      } catch (IOException e) {
         System.err.println("Cannot write to " + new File(logs, FILE_NAME) + ": " + e.getMessage());
      }
   }
}
