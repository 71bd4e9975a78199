package com.lanrenor.server.controller;

import java.io.File;
import java.util.TreeSet;

/**
 * The layout of the home folder, named by the system property <code>lanrenor.home</code>:
 * <pre>
 * common/                  classes every application shares (classes/, lib/)
 * conf/global_config.xml   the global loggers
 * logs/                    global logger folders, startup_errors.log
 * applications/&lt;app&gt;/      data/application/ (callflow.xml, settings.xml, elements/),
 *                          data/misc/, java/application/, java/util/, logs/
 * </pre>
 * Folders that callers add a file name to end in a separator, as documented per method.
 */
public final class DirectoryStructure {
   /** The system property naming the home folder. */
   private static final String HOME_PROPERTY = "lanrenor.home";

   private static final String SEP = File.separator;

   private static DirectoryStructure instance;

   private final String home;

   private DirectoryStructure(String home) {
      this.home = new File(home).getAbsolutePath();
   }

   /**
    * Returns the directory structure of the current home folder; a new one is made when the system
    * property has changed since the last call.
    *
    * @return the directory structure
    * @throws IllegalStateException when the system property <code>lanrenor.home</code> is not set
    */
   public static synchronized DirectoryStructure getInstance() {
      String home = System.getProperty(HOME_PROPERTY);
      if (home == null || home.isEmpty()) {
         throw new IllegalStateException("The system property " + HOME_PROPERTY
               + " must name the home folder of the server.");
      }
      if (instance == null || !instance.home.equals(new File(home).getAbsolutePath())) {
         instance = new DirectoryStructure(home);
      }
      return instance;
   }

   /**
    * @return the home folder (no trailing separator)
    */
   public String getLanrenorHome() {
      return home;
   }

   /**
    * @return <code>&lt;home&gt;/common/</code>, holding classes/ and lib/
    */
   public String getCommonDirectory() {
      return home + SEP + "common" + SEP;
   }

   /**
    * @return <code>&lt;home&gt;/conf</code> (no trailing separator)
    */
   public String getGlobalConfigPath() {
      return home + SEP + "conf";
   }

   /**
    * @param loggerName a global logger instance name
    * @return <code>&lt;home&gt;/logs/&lt;loggerName&gt;/</code>
    */
   public String getGlobalLoggerLogsDirectory(String loggerName) {
      return getLogsDirectory() + loggerName + SEP;
   }

   /**
    * @return <code>&lt;home&gt;/logs/</code>
    */
   public String getLogsDirectory() {
      return home + SEP + "logs" + SEP;
   }

   /**
    * @return the names of the folders under <code>&lt;home&gt;/applications/</code>
    */
   public TreeSet<String> getAllAppNames() {
      TreeSet<String> names = new TreeSet<String>();
      File[] folders = new File(home, "applications").listFiles(File::isDirectory);
      if (folders != null) {
         for (File folder : folders) {
            names.add(folder.getName());
         }
      }
      return names;
   }

   /**
    * @param appName an application name
    * @return true when <code>&lt;home&gt;/applications/</code> has a folder of that name
    */
   public boolean isValidAppName(String appName) {
      return appName != null && getAllAppNames().contains(appName);
   }

   /**
    * @param appName an application name
    * @return the path of the application's callflow.xml
    */
   public String getCallFlowPath(String appName) {
      return getApplicationDataAppDirectory(appName) + SEP + "callflow.xml";
   }

   /**
    * @param appName an application name
    * @return the path of the application's settings.xml
    */
   public String getSettingsPath(String appName) {
      return getApplicationDataAppDirectory(appName) + SEP + "settings.xml";
   }

   /**
    * @param appName an application name
    * @return <code>&lt;app&gt;/data/application</code> (no trailing separator), the folder of the
    *         logger configuration files
    */
   public String getApplicationDataAppDirectory(String appName) {
      return getApplicationDirectory(appName) + "data" + SEP + "application";
   }

   /**
    * @param appName an application name
    * @return <code>&lt;app&gt;/data/application/elements/</code>
    */
   public String getElementConfigDirectory(String appName) {
      return getApplicationDataAppDirectory(appName) + SEP + "elements" + SEP;
   }

   /**
    * @param appName an application name
    * @return <code>&lt;app&gt;/data/misc/</code>, the folder of the XML decision files
    */
   public String getDataMiscDirectory(String appName) {
      return getApplicationDirectory(appName) + "data" + SEP + "misc" + SEP;
   }

   /**
    * @param appName an application name
    * @return <code>&lt;app&gt;/java/application/</code>, holding classes/ and lib/
    */
   public String getApplicationJavaAppDirectory(String appName) {
      return getApplicationDirectory(appName) + "java" + SEP + "application" + SEP;
   }

   /**
    * @param appName an application name
    * @return <code>&lt;app&gt;/java/util/</code>, holding classes/ and lib/
    */
   public String getApplicationJavaUtilDirectory(String appName) {
      return getApplicationDirectory(appName) + "java" + SEP + "util" + SEP;
   }

   /**
    * @param appName an application name
    * @param loggerName an application logger instance name
    * @return <code>&lt;app&gt;/logs/&lt;loggerName&gt;/</code>
    */
   public String getApplicationLoggerFileDirectory(String appName, String loggerName) {
      return getApplicationDirectory(appName) + "logs" + SEP + loggerName + SEP;
   }

   private String getApplicationDirectory(String appName) {
      return home + SEP + "applications" + SEP + appName + SEP;
   }
}
