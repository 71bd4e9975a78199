package com.lanrenor.server.controller;

import com.lanrenor.core.util.Assert;
import com.lanrenor.core.util.ClassLoadUtil;
import com.lanrenor.core.voicebrowser.PluginManager;
import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.global.ApplicationEndAPI;
import com.lanrenor.server.global.ApplicationStartAPI;
import com.lanrenor.server.global.LoggerApplicationAPI;
import com.lanrenor.server.global.LoggerGlobalAPI;
import com.lanrenor.server.logger.ApplicationLoggerBase;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.logger.GlobalLoggerBase;
import com.lanrenor.server.proxy.EndApplicationInterface;
import com.lanrenor.server.proxy.StartApplicationInterface;
import com.lanrenor.server.rules.Rule;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.userManagement.UserManagementLoggerAPI;
import com.lanrenor.server.userManagement.UserManagementLoggerFactory;
import com.lanrenor.server.voiceElement.ElementBase;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.ElementInterface;
import com.lanrenor.server.voiceElement.internal.InternalElement;
import com.lanrenor.server.webservices.ServicesConfiguration;
import com.lanrenor.server.xml.LanrenorErrorHandler;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.Settings;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Responsible for loading and initializing a given application.
 */
public final class LanrenorServerConfiguration {
   private static final String CONSOLE_SEE_LOG_MSG_1 = " Please see the error log for application '";
   private static final String CONSOLE_SEE_LOG_MSG_2 = "' for more details about this error.";
   private static final String CONSOLE_SEE_LOG_GLOBAL_MSG =
         " Please see the global error log in CVP_HOME\\VXMLServer/logs for more details about this error.";
   public static final String CONSOLE_APP_UNAVAILABLE_MSG =
         " This application will be unavailable until the problem is fixed. ";
   public static final String AFFECT_LOCAL_MSG =
         " Note that this does not affect any other voice applications.";
   public static final String AFFECT_ALL_MSG =
         " Note that all voice applications should experience the same error.";

   private static final String COULD_NOT_OPEN_XML_FILE_ERROR =
         "There was a problem finding or opening the XML file ";
   private static final String COULD_NOT_PARSE_XML_FILE_ERROR =
         "There was a problem parsing the XML file ";
   private static final String COULD_NOT_CREATE_DB_TABLES_ERROR =
      "There was a problem creating the database tables for the user management system.";
   private static final String COULD_NOT_INSTANTIATE_ELEMENT_CLASS_ERROR =
         "There was a problem instantiating the element class ";
   private static final String COULD_NOT_ACCESS_ELEMENT_CLASS_ERROR =
         "There was a problem accessing the element class ";
   /**
    * initializeAll searches startup error messages for this exact path to decide whether all
    * applications are affected. Keep it identical to the text searched there.
    */
   private static final String FROM_COMMON = " located in the CVP_HOME\\VXMLServer/common directory.";
   private static final String FROM_LOCAL =
         " located in the application's java directory.";
   private static final String COULD_NOT_FIND_LOGGER_CLASS_ERROR =
      "There was a problem locating the logger class ";
   private static final String COULD_NOT_INSTANTIATE_LOGGER_CLASS_ERROR =
      "There was a problem instantiating the logger class ";
   private static final String COULD_NOT_ACCESS_LOGGER_CLASS_ERROR =
      "There was a problem accessing the logger class ";
   private static final String COULD_NOT_CREATE_LOG_DIRECTORY =
      "There was a problem creating the log directory for the logger ";
   private static final String LOGGER_ERROR_NOT_AFFECT_UPDATE =
      "There were no problems updating the application. This error only prevented this logger from loading. ";
   private static final String LOGGER_ERROR_NOT_AFFECT_DEPLOY =
      "There were no problems deploying the application. This error only prevented this logger from loading. ";

   private static final String COULD_NOT_FIND_START_APP_CLASS_ERROR =
      "Could not find the on start application class ";
   private static final String COULD_NOT_INSTANTIATE_START_APP_CLASS_ERROR =
      "Could not create an instance of on start application class ";
   private static final String COULD_NOT_ACCESS_START_APP_CLASS_ERROR =
      "Could not access the start application class ";
   private static final String COULD_NOT_FIND_END_APP_CLASS_ERROR =
      "Could not find the on end application class ";
   private static final String COULD_NOT_INSTANTIATE_END_APP_CLASS_ERROR =
      "Could not create an instance of on end application class ";
   private static final String COULD_NOT_ACCESS_END_APP_CLASS_ERROR =
      "Could not access the start application class ";

   private static final String START_APP_CANCEL_DEPLOY =
      " This error has canceled the deploy or update of the application.";
   private static final String START_APP_NOT_CANCEL_DEPLOY =
      " This error has not affected the deployment or update of the application.";

   private static final String NULL_SESSION_ERROR = "Server Configuration: The session is null.";
   private static final String SESSION_WITHOUT_CONFIGURATION_ERROR =
      "The session is not associated with an Server Configuration.";

   private static final String END_APP_CLASS_GLOBAL_ERROR =
         "An error was encountered while running end of application classes for the application '";
   private static final String LOGGER_DESROY_GLOBAL_ERROR =
         "An error was encountered while attempting to destroy the loggers for the application '";


   private static final String XML_DECISION_PARSE_ERROR =
         "An error was encountered attempting to parse the XML decision with the name '";
   private static final String XML_DECISION_IO_ERROR =
         "An error was encountered attempting to find or read the XML decision with the name '";
   private static final String XML_DECISION_NO_RULE_ERROR_PART1 =
         "The XML decision with the name '";
   private static final String XML_DECISION_NO_RULE_ERROR_PART2 =
         "' does not have a <rule> tag defined within it and hence no rule definition.";

   // Constants to differentiate between the different ways initialize is called
   public static final int APP_UPDATE = 0;
   /**
    * These situation values choose the logger error wording and whether common element classes are
    * reused.
    */
   public static final int APP_DEPLOY = 1;
   public static final int SERVICE_STARTUP = 2;

   private static final String SUCCESS = "success"; // Status reported for a successful admin action

   /**
    * Maps an application name to its current revision. Older revisions stay reachable only through
    * the sessions pinned to them.
    */
   private static Map<String, LanrenorServerConfiguration> configs =
         Collections.synchronizedMap(new HashMap<String, LanrenorServerConfiguration>());

   // Variables for all LanrenorServerConfiguration objects
   private CallFlow callFlow;
   private Settings settings;
   /**
    * Shared by all revisions, and replaced whenever the common loader is rebuilt.
    */
   private static HashMap<String, Class<?>> commonElements;
   private HashMap<String, ElementBase> commonElementObjects;
   private HashMap<String, ElementBase> commonGenericSubstitutionObjects;
   private HashMap<String, Class<?>> localElements;
   private HashMap<String, ElementBase> localElementObjects;
   private HashMap<String, ElementBase> localGenericSubstitutionObjects;

   private LanrenorErrorHandler handler = null;

   // Class files for all LanrenorServerConfiguration objects
   private transient URLClassLoader allClassLoader = null;
   private transient URLClassLoader localClassLoader = null;
   private static URLClassLoader commonClassLoader = null;

   // Application name for this revision
   private String mAppName = null;
   private Integer mAppId = null;

   // Revision management (application revision that this object is of)
   private boolean active = true;
   private boolean deleted = false;

   private HashMap<String, Rule> ruleCache = new HashMap<String, Rule>();

   private final Map<String, ServicesConfiguration> wsConfigs =
       new HashMap<String, ServicesConfiguration>(0);

   // Class variables
   private static boolean commonClassLoaderExists = false;

   // The following fields are used to keep track of how many application instances exist for
   // a revision.
   // Keeps track of a given application revision we are currently "in" (i.e. for an ASC stored in
   // the
   // HttpSession)
   private static Map<String, LanrenorServerConfiguration> instanceASCMap =
         Collections.synchronizedMap(new HashMap<String, LanrenorServerConfiguration>());
   // Used to keep track of how many LanrenorServerConfiguration instances are in existence for a
   // given revision
   private InstanceCounter instanceCounter = new InstanceCounter();
   // Used to keep track of how many active sessions/calls exist for this revision
   private ActiveSessionCounter sessionCounter = new ActiveSessionCounter();
   // Used to store data global to all applications
   private static Map<String, Object> globalData =
         Collections.synchronizedMap(new HashMap<String, Object>());
   // Used to store data for a given application
   private Map<String, Object> applicationData = null;

   // Map for application logger objects
   private HashMap<String, ApplicationLoggerBase> loggers =
      new HashMap<String, ApplicationLoggerBase>();
   // Map for global logger objects
   private static final Map<String, GlobalLoggerBase> globalLoggers =
      new HashMap<String, GlobalLoggerBase>(3);

   /**
    * Counts logger events in flight for this revision. It is guarded by loggerEventsLock and read
    * by cleanUpApp before teardown.
    */
   private long loggerEventsUsingThis = 0;
   private Object loggerEventsLock = new Object();

   /**
    * This constructor is used during startup and when new applications are deployed. Used to create
    * only one LanrenorServerConfiguration object, not one per instance.
    *
    * @param appName of the application
    * @throws LanrenorException on any error
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
   private LanrenorServerConfiguration(String appName, HashMap<String, Class<?>> commonElementHash)
         throws LanrenorException {
      // Create the common ClassLoader once and create the hash if necessary
      if (commonElementHash == null) {
         // Just create the common ClassLoader only once (must be done only once)
         if (!commonClassLoaderExists) {
            createCommonClassLoader();
            commonClassLoaderExists = true;
         }
      } else {
         // commonElements is static, so assigning it here changes the common element classes seen
         // by every revision.
         commonElements = commonElementHash;
      }

      // Set the application name of this object
      mAppName = appName;

      // Parse the XML files
      loadXmlFiles();

      // Parse decisions
      parseRules();

      // Get the directory structure singleton for use during this instantiation of objects
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();

      // Create two ClassLoaders: one with just local classes one with both local and common classes
      // listed
      // First get the ALL and LOCAL classes
      List<URL> localList = ClassLoadUtil.getClassPaths(
            dirStruct.getApplicationJavaUtilDirectory(mAppName));
      localList.addAll(ClassLoadUtil.getClassPaths(
            dirStruct.getApplicationJavaAppDirectory(mAppName)));
      // Create a list and store the paths of ALL the classes
      List<URL> allList = ClassLoadUtil.getClassPaths(dirStruct.getCommonDirectory());
      // Common paths come before local paths, so on a name clash within this loader's own URLs the
      // common copy is found first.
      allList.addAll(localList);

      // Now create and store the actual ClassLoaders for these ClassPaths
      URL[] allArray = allList.toArray(new URL[allList.size()]);
      URL[] localArray = localList.toArray(new URL[localList.size()]);
      // Both loaders delegate to the shared common loader first. allClassLoader also lists the
      // common paths itself, after which local paths are searched.
      allClassLoader = new URLClassLoader(allArray, commonClassLoader);
      // The local loader sees only the application's util and app directories above the common
      // parent. It defines the local element classes.
      localClassLoader = new URLClassLoader(localArray, commonClassLoader);

      // Now load the local class objects up into an array list
      loadLocalClasses();

      // The ClassLoaders have now been created, then classes are loaded
      // Loop through our common classes and instantiate them for our HashMap
      instantiateCommonElements();

      // Now we must deal with the local classes
      // We need to instantiate each of these into the localElementHashMap field
      instantiateLocalElements();

      // Parse WSDL files
      parseWSDLs();

      // Each revision starts with empty application data, which is not carried over from the
      // revision it replaces.
      applicationData = Collections.synchronizedMap(new HashMap<String, Object>());
   }

   /**
    * Loads the XML files for this revision. Note that constructor must be called with the proper
    * decision string and application name.
    *
    * @throws LanrenorException on any error
    */
   private void loadXmlFiles() throws LanrenorException {
      String xmlFile = null;

      // Get the directory structure singleton for use during this instantiation of objects
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();

      // Create our handler object which handles errors during all parsing of the XML
      handler = new LanrenorErrorHandler(mAppName);

      try {
         // First read the <decision>.xml file
         // (All of these read() calls below will use the Handler object to notify if there is
         // an error or warning on the document or not.)
         xmlFile = dirStruct.getCallFlowPath(mAppName);
         // The handler is pointed at each file before parsing, so reported problems name the right
         // file.
         handler.resetFilePath(xmlFile);
         Document callFlowDoc = XmlAccessUtil.getDocument(new File(xmlFile), handler);

         // Throw an exception if we got an error
         if (handler.foundError()) {
            // Parse problems are collected by the handler rather than thrown, so it is checked
            // after each document.
            throw new LanrenorException(handler.getErrorMsg());
         } else {
            // Create the CallFlow object (this contains our parsed decision xml)
            callFlow = new CallFlow(callFlowDoc);
         }

         // Then read the settings.xml file
         xmlFile = dirStruct.getSettingsPath(mAppName);
         handler.resetFilePath(xmlFile);
         Document settingsDoc = XmlAccessUtil.getDocument(new File(xmlFile), handler);

         // Throw an exception if we got an error
         if (handler.foundError()) {
            throw new LanrenorException(handler.getErrorMsg());
         } else {
            // Create the Settings object (this contains our parsed settings xml).
            settings = new Settings(settingsDoc);
         }

      } catch (IOException io) {
         // xmlFile holds whichever path was being read at the time, so the message names the file
         // that failed.
         throw new LanrenorException(COULD_NOT_OPEN_XML_FILE_ERROR + xmlFile + '.', io);
      } catch (SAXException s) {
         throw new LanrenorException(COULD_NOT_PARSE_XML_FILE_ERROR + xmlFile + '.', s);
      } catch (ParserConfigurationException p) {
         throw new LanrenorException(COULD_NOT_PARSE_XML_FILE_ERROR + xmlFile + '.', p);
      } catch (TransformerException t) {
         throw new LanrenorException(COULD_NOT_PARSE_XML_FILE_ERROR + xmlFile + '.', t);
      } catch (XPathExpressionException xpathEE) {
         throw new LanrenorException(COULD_NOT_PARSE_XML_FILE_ERROR + xmlFile + '.', xpathEE);
      }
   }

   /**
    * Parses the decisions and stores them for use in this JVM.
    *
    * @throws ElementException on any error.
    */
   private void parseRules() throws ElementException {
      // Get the directory structure singleton for use in this method
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();
      // Create our JDOM SAXBuilder
      SAXBuilder builder = new SAXBuilder();

      // Determine which decisions we need to parse
      ArrayList<String> names = callFlow.getXMLDecisionNames();
      String name = null;
      org.jdom.Document doc = null;
      int size = names.size();

      for (int i = 0; i < size; i++) {
         // Get the name of this rule from the array list
         name = names.get(i);

         // Parse the XML decision file
         try {
            // The directory and the decision name are joined directly, with no separator added.
            doc = builder.build(new File(dirStruct.getDataMiscDirectory(mAppName) + name));
         } catch (IOException io) {
            throw new ElementException(XML_DECISION_IO_ERROR + name + "'.", io);
         } catch (JDOMException e) {
            throw new ElementException(XML_DECISION_PARSE_ERROR + name + "'.", e);
         }

         // Get the "knowledgebase" element
         Element knowledgebaseElement = doc.getRootElement();

         // Get the "rule" element
         Element ruleElement = knowledgebaseElement.getChild("rule");

         // Check to see if we don't have a rule element and throw an error if we do not
         if (ruleElement == null) {
            // One decision without a rule fails the whole load.
            throw new ElementException(XML_DECISION_NO_RULE_ERROR_PART1 + name
                  + XML_DECISION_NO_RULE_ERROR_PART2);
         }

         // We have a rule element, so create the Rule object, and store it by its name
         ruleCache.put(name, new Rule(ruleElement));
      }
   }

   /**
    * Creates a web services configuration for every web services element in the call flow.
    * @throws LanrenorException on any error.
    * @throws ElementException on any error.
    */
   private void parseWSDLs() throws LanrenorException, ElementException {
      // Now determine which Webservices we actually need
      // (based on what the application loader parsed!)
      final List<String> names = callFlow.getWebServicesNames();
      
      // Create the map.  For each name:
      // 1.  Create the new ServicesConfiguration
      // 2.  Store it in the map with the name as a key.
      String elementName = null;
      String elementConfigDir =
         DirectoryStructure.getInstance().getElementConfigDirectory(mAppName);
      
      for (int i = 0, size = names.size(); i < size; i++) {
         elementName = names.get(i);
         // Each web services element gets its own configuration. A repeated name keeps the last
         // one.
         wsConfigs.put(elementName,
                       new ServicesConfiguration(elementConfigDir,
                                                 elementName));
      }      
   }

   /**
    * Instantiates the local element classes for this application revision.
    *
    * @throws LanrenorException on any error
    */
   private void instantiateLocalElements() throws LanrenorException {
      // Create the HashMap which is going to hold the local elements
      HashMap<String, ElementBase> temp = new HashMap<String, ElementBase>();
      HashMap<String, ElementBase> substitutionTemp = new HashMap<String, ElementBase>();

      // Get the directory structure singleton for use in this method
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();

      // Variables used in this method
      @SuppressWarnings("rawtypes")
      Iterator iter = localElements.entrySet().iterator();
      @SuppressWarnings("unchecked")
      Map.Entry<String, Class<?>> mapEnt = null;
      String fullClassName = null;
      Class<?> classObject = null;
      ElementBase elementObject = null;
      ArrayList<String> instanceNames = null;

      while (iter.hasNext()) {
         // Get the current map entry
         mapEnt = (Map.Entry<String, Class<?>>) iter.next();

         // Get the key and the value i.e. our full class name and our class object
         fullClassName = mapEnt.getKey();
         classObject = mapEnt.getValue();

         // Create a new instance of the Element
         try {
            elementObject = (ElementBase) classObject.newInstance();
         } catch (InstantiationException ce) {
            throw new LanrenorException(COULD_NOT_INSTANTIATE_ELEMENT_CLASS_ERROR
                  + fullClassName + FROM_LOCAL);
         } catch (IllegalAccessException ce) {
            throw new LanrenorException(COULD_NOT_ACCESS_ELEMENT_CLASS_ERROR
                  + fullClassName + FROM_LOCAL);
         } catch (Exception e) {
            throw new LanrenorException(COULD_NOT_INSTANTIATE_ELEMENT_CLASS_ERROR
                  + fullClassName + FROM_LOCAL, e);
         }

         // Tell the ElementBase object to "initialize" itself
         elementObject.init(callFlow, dirStruct, mAppName, handler, settings.getDocLanguage());

         // Get a list of names of instances which implement this class
         instanceNames = callFlow.getInstancesOfElement(fullClassName);

         // Now for each name, put it in the map as the key and point it at the element object
         int size = instanceNames.size();
         // All instance names of one class map to the same element object, so that object is
         // shared by every instance in the call flow.
         for (int j = 0; j < size; j++) {
            temp.put(instanceNames.get(j), elementObject);
         }

         // If the size is 0 and this is not an ElementInterface or InternalElement, save the
         // element object so it can be used for a generic substitution
         if ((size == 0)
               && !(elementObject instanceof ElementInterface)
               && !(elementObject instanceof InternalElement)) {
            substitutionTemp.put(fullClassName, elementObject);
         }
      }

      // Now store the HashMap we created into our member variable
      this.localElementObjects = temp;
      this.localGenericSubstitutionObjects = substitutionTemp;
   }

   /**
    * Instantiates the common element classes for this application revision.
    *
    * @throws LanrenorException on any error
    */
   private void instantiateCommonElements() throws LanrenorException {
      // Create the HashMap which is going to hold the common elements
      HashMap<String, ElementBase> temp = new HashMap<String, ElementBase>();
      HashMap<String, ElementBase> substitutionTemp = new HashMap<String, ElementBase>();

      // Get the directory structure singleton for use in this method
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();

      // Variables used in this method
      @SuppressWarnings("rawtypes")
      Iterator iter = commonElements.entrySet().iterator();
      @SuppressWarnings("unchecked")
      Map.Entry<String, Class<?>> mapEnt = null;
      String fullClassName = null;
      Class<?> classObject = null;
      ElementBase elementObject = null;
      ArrayList<String> instanceNames = null;

      while (iter.hasNext()) {
         // Get the current map entry
         mapEnt = (Map.Entry<String, Class<?>>) iter.next();

         // Get the key and the value i.e. our full class name and our class object
         fullClassName = mapEnt.getKey();
         classObject = mapEnt.getValue();

         // Create a new instance of the Element
         try {
            elementObject = (ElementBase) classObject.newInstance();
         } catch (InstantiationException e) {
            throw new LanrenorException(COULD_NOT_INSTANTIATE_ELEMENT_CLASS_ERROR
                  + fullClassName + FROM_COMMON, e);
         } catch (IllegalAccessException e) {
            throw new LanrenorException(COULD_NOT_ACCESS_ELEMENT_CLASS_ERROR
                  + fullClassName + FROM_COMMON, e);
         } catch (Exception e) {
            throw new LanrenorException(COULD_NOT_INSTANTIATE_ELEMENT_CLASS_ERROR
                  + fullClassName + FROM_COMMON, e);
         }

         // Tell the ElementBase object to "initialize" itself
         elementObject.init(callFlow, dirStruct, mAppName, handler, settings.getDocLanguage());

         // Get a list of names of instances which implement this class
         instanceNames = callFlow.getInstancesOfElement(fullClassName);

         // Now for each name, put it in the map as the key and point it at the element object
         int size = instanceNames.size();
         for (int j = 0; j < size; j++) {
            temp.put(instanceNames.get(j), elementObject);
         }

         // If the size is 0 and this is not an ElementInterface/InternalElement, save the element
         // object so it can be used for a generic substitution
         if ((size == 0)
               && !(elementObject instanceof ElementInterface)
               && !(elementObject instanceof InternalElement)) {
            substitutionTemp.put(fullClassName, elementObject);
         }
      }

      // Now store the HashMap we created into our member variable
      this.commonElementObjects = temp;
      this.commonGenericSubstitutionObjects = substitutionTemp;
   }
   
   /**
    * Instantiates all of the appropriate loggers for this application.
    *
    * @return true if errors occurred while instantiating the loggers
    */
   private boolean instantiateLoggers(int situation) throws LanrenorException {
      //Variables used in this method
      File file;
      
      //Get the directory structure singleton for use in this method
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();
      
      ArrayList<String> loggerInstanceNames = settings.getLoggerInstanceNames();
      Map<String, String> loggerClasses = settings.getLoggerClasses();
      Map<String, String> loggerConfigurations = settings.getLoggerConfigurations();
      Map<String, Boolean> enforceOrders = settings.getLoggerEnforceOrder();
      
      //Declare our variables used inside of the following for loop
      String loggerInstanceName = null;
      String configurationFile = null;
      File configurationLocation = null;
      String loggerClassName = null;
      boolean loggerEnforceOrder = false;
      int size = loggerInstanceNames.size();
      HashMap<String, Throwable> errors = new HashMap<String, Throwable>();
      
      for (int i=0; i < size; i++) {
         loggerInstanceName = loggerInstanceNames.get(i);

         //Make the instance directory if it isn't there
         //Build the directory to this specific instance of this element
         file = new File(dirStruct.getApplicationLoggerFileDirectory(mAppName, loggerInstanceName));

         // A directory that cannot be created is only logged. The logger is still created and
         // initialized.
         if (!file.exists() && (!file.mkdirs())) {
            StartUpErrorLog.logStartUpError(COULD_NOT_CREATE_LOG_DIRECTORY + loggerInstanceName);
         }
         configurationFile = loggerConfigurations.get(loggerInstanceName);
         
         if (configurationFile == null) {
            configurationLocation = null;
         } else {
            //Make a File object for the configuration directory for this application
            configurationLocation = new File(dirStruct.getApplicationDataAppDirectory(mAppName)
                                             + File.separator + configurationFile);
         }
         
         //Create the logger instance
         loggerClassName = loggerClasses.get(loggerInstanceName);
         // Every logger instance name must have an entry in the enforce-order map. A missing one
         // raises an exception here, outside the try below.
         loggerEnforceOrder = enforceOrders.get(loggerInstanceName).booleanValue();
         
         //Instantiate the ApplicationLoggerBase object, place it into the HashMap, and then initialize it
         try {
            // The logger may come from the common or the local directory. Passing false defers
            // static initialization until newInstance.
            Class<?> loggerClass = Class.forName(loggerClassName, false, allClassLoader);
            ApplicationLoggerBase theLogger = (ApplicationLoggerBase) loggerClass.newInstance();
            theLogger.init(loggerInstanceName, loggerEnforceOrder, configurationLocation, mAppName,
                           new LoggerApplicationAPI(mAppName, loggerInstanceName));
            this.loggers.put(loggerInstanceName, theLogger);
         } catch (ClassNotFoundException c) {
            errors.put(COULD_NOT_FIND_LOGGER_CLASS_ERROR + loggerClassName, c);
         } catch (InstantiationException ce) {
            errors.put(COULD_NOT_INSTANTIATE_LOGGER_CLASS_ERROR + loggerClassName, ce);
         } catch (IllegalAccessException ce) {
            errors.put(COULD_NOT_ACCESS_LOGGER_CLASS_ERROR + loggerClassName, ce);
         } catch (Throwable e) {
            errors.put(COULD_NOT_INSTANTIATE_LOGGER_CLASS_ERROR + loggerClassName, e);
         }
      }

      // If there were problems creating the loggers, report them.
      boolean toReturn = false;
      if (errors.size() > 0) {
         toReturn = true;
         String qualificationMessage = null;
         int errorType;

         // An update is reported with error type 2, a deploy with 1, and a service startup with 6
         // plus the deploy wording.
         if (situation == APP_UPDATE) {
            errorType = 2;
            qualificationMessage = LanrenorServerConfiguration.LOGGER_ERROR_NOT_AFFECT_UPDATE;
         } else if (situation == APP_DEPLOY) {
            errorType = 1;
            qualificationMessage = LanrenorServerConfiguration.LOGGER_ERROR_NOT_AFFECT_DEPLOY;
         } else {
            // Service startup
            errorType = 6;
            qualificationMessage = LanrenorServerConfiguration.LOGGER_ERROR_NOT_AFFECT_DEPLOY;
         }

         Iterator<Map.Entry<String, Throwable>> iter = errors.entrySet().iterator();
         Map.Entry<String, Throwable> mapEnt = null;

         while (iter.hasNext()) {
            mapEnt = iter.next();
            String errorMessage = mapEnt.getKey();
            Throwable error = mapEnt.getValue();

            // Report the failure if possible
            boolean success = EventFactory.handleAdminError(mAppName, errorType,
                                                            "success_with_error",
                                                            errorMessage + ". " +
                                                            qualificationMessage, error);

            // If reporting at application level fails, the error is sent to the global system log
            // instead, so it is never dropped silently.
            if (!success) {
               // If we couldn't report it as an application error then report it as a global
               // system error
               EventFactory.handleGlobalSystemError(errorMessage + ". " + qualificationMessage, error);
            }
         }
      }

      // Logger failures never abort the load. The caller only receives true so it can print a
      // warning.
      return toReturn;
   }

   /**
    * Instantiates all of the appropriate global loggers for this JVM
    */
   private static void instantiateGlobalLoggers() {
      List<String> globalLoggerInstanceNames = GlobalConfigLoader.globalLoggerInstanceNames;
      Map<String, String> globalLoggerClasses = GlobalConfigLoader.globalLoggerClasses;
      Map<String, String> globalLoggerConfigurations = GlobalConfigLoader.globalLoggerConfigurations;

      File file;
      //Variables used in the following for loop
      String globalLoggerInstanceName = null;
      String globalLoggerClassName = null;
      String globalLoggerConfigurationFileName = null;
      File globalLoggerConfigurationFile = null;
      int gSize = globalLoggerInstanceNames.size();

      //Create all of our global loggers
      for (int i = 0; i < gSize; i++) {
         //Instantiate the global logger
         globalLoggerInstanceName = globalLoggerInstanceNames.get(i);

         //Make the instance directory if it isn't there
         //Build the directory to this specific instance of this element
         DirectoryStructure dirStruct = DirectoryStructure.getInstance();
         file = new File(dirStruct.getGlobalLoggerLogsDirectory(globalLoggerInstanceName));

         if (!file.exists() && (!file.mkdirs())) {
            StartUpErrorLog.logStartUpError(COULD_NOT_CREATE_LOG_DIRECTORY + globalLoggerInstanceName);
         }
         globalLoggerClassName = globalLoggerClasses.get(globalLoggerInstanceName);
         globalLoggerConfigurationFileName = globalLoggerConfigurations.get(globalLoggerInstanceName);
         if (globalLoggerConfigurationFileName == null) {
            globalLoggerConfigurationFile = null;
         } else {
            //Create the configuration file
            globalLoggerConfigurationFile = new File(dirStruct.getGlobalConfigPath() + File.separator + globalLoggerConfigurationFileName);
         }

         //Instantiate the GlobalLoggerBase object, place it into the HashMap, and then initialize it
         try {
            Class<?> globalLoggerClass = Class.forName(globalLoggerClassName, false, commonClassLoader);
            GlobalLoggerBase theLogger = (GlobalLoggerBase) globalLoggerClass.newInstance();
            theLogger.init(globalLoggerInstanceName, globalLoggerConfigurationFile,
                           new LoggerGlobalAPI(globalLoggerInstanceName));
            globalLoggers.put(globalLoggerInstanceName, theLogger);
         } catch (ClassNotFoundException c) {
            StartUpErrorLog.logStartUpError(c, LanrenorServerConfiguration.COULD_NOT_FIND_LOGGER_CLASS_ERROR
                  + globalLoggerClassName, false);
         } catch (InstantiationException ce) {
            StartUpErrorLog.logStartUpError(ce, LanrenorServerConfiguration.COULD_NOT_INSTANTIATE_LOGGER_CLASS_ERROR
                  + globalLoggerClassName, false);
         } catch (IllegalAccessException iae) {
            StartUpErrorLog.logStartUpError(iae, LanrenorServerConfiguration.COULD_NOT_ACCESS_LOGGER_CLASS_ERROR
                  + globalLoggerClassName, false);
         } catch (Throwable t) {
            StartUpErrorLog.logStartUpError(t, LanrenorServerConfiguration.COULD_NOT_INSTANTIATE_LOGGER_CLASS_ERROR
                  + globalLoggerClassName, false);
         }
      }
   }

   /**
    * Runs all the on start application classes for this application.
    */
   public boolean runOnStartAppClasses() throws LanrenorException {
      // Variables used in this method
      String[] startAppClassNames = settings.getOnStartAppClasses();
      boolean[] startAppCancelDeploys = settings.getOnStartAppCancelDeploys();
      StartApplicationInterface startAppInterface = null;
      Class<?> startAppClass;


      // No settings classes were found, simply return
      if (startAppClassNames == null) {
         // No configured start classes counts as success.
         return false;
      }

      boolean errorOccurred = false;

      // For each startAppClassName specified run its onStartApplication() method
      for (int i = 0; i < startAppClassNames.length; i++) {
         String errorMessage = null;
         Throwable exception = null;

         // Run the onStartApplication() method
         try {
            startAppClass = allClassLoader.loadClass(startAppClassNames[i]);
            startAppInterface = (StartApplicationInterface) startAppClass.newInstance();
            startAppInterface.onStartApplication(new ApplicationStartAPI(mAppName));
         } catch (ClassNotFoundException c) {
            errorMessage = COULD_NOT_FIND_START_APP_CLASS_ERROR + startAppClassNames[i] + '.';
            exception = c;
         } catch (InstantiationException ce) {
            errorMessage = COULD_NOT_INSTANTIATE_START_APP_CLASS_ERROR
                  + startAppClassNames[i] + '.';
            exception = ce;
         } catch (IllegalAccessException ce) {
            errorMessage = COULD_NOT_ACCESS_START_APP_CLASS_ERROR + startAppClassNames[i] + '.';
            exception = ce;
         } catch (Throwable t) {
            errorMessage = COULD_NOT_INSTANTIATE_START_APP_CLASS_ERROR
                  + startAppClassNames[i] + '.';
            exception = t;
         }

         if (exception != null) {
            // If we must cancel the deploy, then throw an exception to do so. Otherwise log
            // exception.
            if (startAppCancelDeploys[i]) {
               // Throwing stops the loop. Start classes before this index have already run and are
               // not undone here.
               throw new LanrenorException(errorMessage + START_APP_CANCEL_DEPLOY, exception);
            } else {
               errorOccurred = true;
               // Report the error (if possible)
               EventFactory.handleAdminError(mAppName, 6,
                                             "failure",
                                             errorMessage + START_APP_NOT_CANCEL_DEPLOY, exception);
            }
         }
      }
      return errorOccurred;
   }

   /**
    * Runs all the on end application classes for this application.
    */
   public void runOnEndAppClasses() {
      // Variables used in this method
      String[] endAppClassNames = settings.getOnEndAppClasses();
      EndApplicationInterface endAppInterface = null;
      Class<?> endAppClass;

      // No settings classes were found, simply return
      if (endAppClassNames == null) {
         return;
      }

      // For each endAppClassName specified run its onEndApplication() method
      for (int i = 0; i < endAppClassNames.length; i++) {
         String errorMessage = null;
         Throwable exception = null;

         // Run the onEndApplication() method
         try {
            endAppClass = allClassLoader.loadClass(endAppClassNames[i]);
            endAppInterface = (EndApplicationInterface) endAppClass.newInstance();
            // At this point the revision may already have been replaced in configs or removed from
            // it, so the API is handed this object rather than the application name.
            endAppInterface.onEndApplication(new ApplicationEndAPI(this));
         } catch (ClassNotFoundException c) {
            errorMessage = COULD_NOT_FIND_END_APP_CLASS_ERROR + endAppClassNames[i] + '.';
            exception = c;
         } catch (InstantiationException ce) {
            errorMessage = COULD_NOT_INSTANTIATE_END_APP_CLASS_ERROR + endAppClassNames[i] + '.';
            exception = ce;
         } catch (IllegalAccessException ce) {
            errorMessage = COULD_NOT_ACCESS_END_APP_CLASS_ERROR + endAppClassNames[i] + '.';
            exception = ce;
         } catch (Throwable t) {
            errorMessage = COULD_NOT_INSTANTIATE_END_APP_CLASS_ERROR + endAppClassNames[i] + '.';
            exception = t;
         }

         if (exception != null) {
            // Report the error (if possible)
            EventFactory.handleAdminError(this, 6,
                                          "failure", errorMessage, exception);
         }
      }
   }

   /**
    * This is method is called only when common element classes are updated while the server is
    * running. It recreates the common ClassLoader and reloads all common classes.
    *
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings("DP_CREATE_CLASSLOADER_INSIDE_DO_PRIVILEGED")
   public void updateCommonClasses() throws LanrenorException {
      // Just create the common ClassLoader only if necessary
      if (!commonClassLoaderExists) {
         createCommonClassLoader();
         commonClassLoaderExists = true;
      }

      // Get the directory structure singleton for use in this method
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();

      // Create a list and store the paths of the common classes
      List<URL> list = ClassLoadUtil.getClassPaths(dirStruct.getCommonDirectory());

      // Create the URLClassLoader for common classes
      URL[] array = list.toArray(new URL[list.size()]);
      // The rebuilt loader delegates to this revision's local loader. The common element classes
      // themselves come from the static map.
      allClassLoader = new URLClassLoader(array, this.localClassLoader);

      // Now the ClassLoader is created.
      // All that is left to do is instantiate the common element objects
      instantiateCommonElements();
   }

   /**
    * This method is called whenever the LanrenorServerController object is started.
    *
    * @throws LanrenorException any system errors.
    */
   protected static void initializeAll() throws LanrenorException {
      // Service startup always rebuilds the common loader, whatever the flag says.
      LanrenorServerConfiguration.createCommonClassLoader();
      commonClassLoaderExists = true;

      // Initialize all global loggers
      LanrenorServerConfiguration.instantiateGlobalLoggers();

      // Report the server startup
      EventFactory.handleGlobalAdminAction(5, SUCCESS);

      // Get a list of the "names" of the applications that have been deployed
      TreeSet<String> appNames = DirectoryStructure.getInstance().getAllAppNames();

      Iterator<String> iter = appNames.iterator();
      String appName = null;
      // Initialize/update all applications
      System.out.println();
      while(iter.hasNext()) {
         appName = iter.next();
         System.out.print("Loading application '" + appName + "'...");
         boolean printDone = true;
         boolean loggerInitializationErrors = false;

         // Initialize the application
         try {
            loggerInitializationErrors = LanrenorServerConfiguration.initialize(appName,
                  LanrenorServerConfiguration.SERVICE_STARTUP);

            // Tell Admin to create a "display" version of the application and add it to the
            // activeApplicationList
            Admin.initializeApp(appName, loggerInitializationErrors);
         } catch (Throwable e) {
            // Catch Throwable so the while loop will continue even if a ClassNotFoundError is thrown
            // If an error occurs, then print it out to the error log
            printDone = false;

            String mainErrorMessage = "An error occurred while loading application '"
                  + appName + "'.";

            // Since there was an error, we are attempting to load the next application
            String displayMessagePart1 = mainErrorMessage + " The error was: ";

            // If the exception type was an LanrenorException, just print out the error message
            // If was another type of exception, print out the class name and then the msg
            String exceptionClassName = e.getClass().getName();
            // This is an exact class match. A subclass of LanrenorException goes to the else
            // branch and shows its class name.
            if (exceptionClassName.equals(LanrenorException.class.getName())) {
               displayMessagePart1 += e.getMessage();
            } else {
               displayMessagePart1 += exceptionClassName;
               String errorMessage = e.getMessage();
               if (errorMessage != null) {
                  displayMessagePart1 += (": " + errorMessage);
               }
               displayMessagePart1 += ". ";
            }

            // Create the start of the message we are printing to the console
            String displayMessagePart2 = CONSOLE_SEE_LOG_GLOBAL_MSG + CONSOLE_APP_UNAVAILABLE_MSG;

            // Create the end of the message we are printing to the console
            String displayMessagePart3 = null;

            // Decide whether to print out 'all applications' or 'other applications are unaffected'
            if (displayMessagePart1.indexOf("CVP_HOME\\VXMLServer/common") == -1) {
               // An exception occurred that does not involve the common directory;
               displayMessagePart3 = AFFECT_LOCAL_MSG;
            } else {
               // A common classes exception occurred
               displayMessagePart3 = AFFECT_ALL_MSG;
            }

            // Try to report the error as an application failure and error.
            if (LanrenorServerConfiguration.get(appName) != null) {
               boolean success =
                  EventFactory.handleAdminError(appName, 6,
                                                "failure", mainErrorMessage, e);

               if (!success) {
                  // If we couldn't report it as an application failure then report it as a
                  // global system error
                  EventFactory.handleGlobalSystemError(mainErrorMessage, e);
               } else {
                  // Change the display message since we were able to report the error to the log
                  displayMessagePart2 = CONSOLE_SEE_LOG_MSG_1 + appName +
                                        CONSOLE_SEE_LOG_MSG_2 + CONSOLE_APP_UNAVAILABLE_MSG;
               }
            } else {
               // Could not report this application failure or error, so log it as a global
               // system error
               EventFactory.handleGlobalSystemError(mainErrorMessage, e);
            }

            // Print out the error to the console
            System.out.println("\n\n*** " + displayMessagePart1
                               + displayMessagePart2 + displayMessagePart3 + " ***\n");
         }

         if (printDone) {
            System.out.println(" Done");
            if (loggerInitializationErrors) {
               System.out.println("\n*** WARNING - Errors were encountered attempting to initialize "
                     + "loggers for this application. The application itself has been loaded and "
                     + "can handle calls, however the affected loggers have not been initialized "
                     + "and will not function. See the application error log or the global error "
                     + "log for descriptions of the errors encountered. No other applications "
                     + "are affected. ***\n");
            }
         }
      }
      System.out.println("\n");
   }

   /**
    * Loads all the XML and creates the element objects for an application and stores it as the
    * active application revision.
    *
    * @param appName the name of the application being initialized
    * @param situation 0 if the application is being updated, or 1 if the application is being
    *        deployed or 2 if the application is being initialized at service startup.
    * @return True if errors occurred while initializing loggers or start application classes,
    *         False otherwise
    */
   protected static boolean initialize(String appName, int situation)
         throws LanrenorException {

     // Get the current LanrenorServerConfiguration object (null if no previous versions have been
     // loaded)
     LanrenorServerConfiguration configTemp = configs.get(appName);
     LanrenorServerConfiguration newConfig = null;

     // An update reuses the common element classes of the currently loaded revision, so the common
     // class loader is not rebuilt. It expects a revision to already be registered under appName.
     if (situation == LanrenorServerConfiguration.APP_UPDATE) {
        // Load this version of the application with the same common classes
        newConfig = new LanrenorServerConfiguration(appName, configTemp.getCommonElements());
     } else {
        // Load this version of the application
        newConfig = new LanrenorServerConfiguration(appName, null);
     }

     // Create the database tables if they are not already there
     try {
       // The database step runs before the revision is registered, so a failure here leaves
       // configs untouched.
       UserManagementLoggerFactory.createDbTables(newConfig);
       String dbType = newConfig.getSettings().getUserManagementDB();
       String jndiName = newConfig.getSettings().getUserManagementJNDI();
       // The application is registered with user management only when both the database type and
       // the JNDI name are configured.
       if ((dbType != null) && (jndiName != null)) {
          // If there is a database table, add this application (throws exception on any error)
          newConfig.setAppId(UserManagementLoggerAPI.addApplication(newConfig));
       }
     } catch (LanrenorException e) {
        throw new LanrenorException(COULD_NOT_CREATE_DB_TABLES_ERROR, e);
     }

     //Initialize the loggers, storing the return boolean which indicates whether any errors occurred
     configs.put(appName, newConfig);
     boolean errorsWithLoggers = newConfig.instantiateLoggers(situation);

     // Run all the on start application classes (if there are any) for this newConfig
     boolean errorsWithStatAppClasses = false;
     try {
        errorsWithStatAppClasses = newConfig.runOnStartAppClasses();
     } catch (LanrenorException e) {
        //There was an error running the on start application classes
        //so put the previous version back into the HashMap
        //and do not deactivate this one; the new one's loggers are destroyed
        newConfig.destroyLoggers();
        // This restores the revision that was current before this call, or leaves no entry if
        // there was none.
        if (configTemp != null) {
           configs.put(appName, configTemp);
        } else {
           configs.remove(appName);
        }
        throw e;
     }

     // The new configuration initialized correctly, so deactivate any old configuration
     if (configTemp != null) {
        // The old revision is deactivated only after the new one has fully started. Sessions
        // already pinned to it keep using it, and its cleanup waits until its instance count
        // reaches zero.
        configTemp.deactivate();
     }

     // True means the application loaded but some loggers or non-cancelling start classes failed.
     return errorsWithLoggers || errorsWithStatAppClasses;
   }

   /**
    * This method is used when an application is undeployed and deletes the mention of this
    * application in the HashMap.
    */
   protected static void destroy(String appName) {
      // Removing the entry first means no new session can resolve this revision while it is being
      // torn down.
      LanrenorServerConfiguration oldConfig = configs.remove(appName);

      if (oldConfig != null) {
         // deleted is set before deactivate, so cleanup triggered from there already sees the
         // revision as deleted.
         oldConfig.deleted = true;
         oldConfig.deactivate();
      }
   }

   /**
    * This method is used to indicate that the application revision represented by this object is no
    * longer active in the cache and should no longer be used for new calls. If no instances of it
    * remain, the revision is cleaned up.
    */
   private void deactivate() {
      // Cleared before the instance check so new calls can tell from getActive that this revision
      // is retired.
      active = false;

      // With instances still alive, nothing is cleaned up here. active stays false, so this
      // revision is only kept for the sessions already using it.
      if (instanceCounter.getInstanceCount() == 0) {
         // There are no instances of this application revision left,
         //  so call the application end application classes cleanup code.
         cleanUpApp(false);
      }
   }

   /**
    * Runs the on end application classes of this application and destroys its loggers.
    */
   private void cleanUpApp(boolean webAppDestroyed) {
      if (webAppDestroyed) {
         // Console output is printed only for web application shutdown, not for routine
         // deactivation.
         System.out.print("Unloading application '" + mAppName + "'...");
      }

      // Runs all the on end application classes for this application
      try {
         this.runOnEndAppClasses();
      } catch (Throwable t) {
         EventFactory.handleGlobalSystemError(END_APP_CLASS_GLOBAL_ERROR + mAppName
               + "'. The error was: " + t.getMessage(), t);
      }

      //Wait for there to be no active logger events before destroying all the loggers
      try {
         synchronized (loggerEventsLock) {
            // Each incrementLoggerEvents must be paired with a decrementLoggerEvents. Otherwise
            // this loop keeps waking every 30 seconds and never reaches the logger teardown.
            while (loggerEventsUsingThis > 0) {
               // The 30 second timeout only re-checks the counter. The loop exits only at zero or
               // when the thread is interrupted, and in both cases the loggers are destroyed next.
               loggerEventsLock.wait(30000);
            }
         }
      } catch (InterruptedException ie) {
         //Don't do anything
      }

      //Destroy all loggers for this application
      try {
         this.destroyLoggers();
      } catch (Throwable t) {
         EventFactory.handleGlobalSystemError(LOGGER_DESROY_GLOBAL_ERROR + mAppName
               + "'. The error was: " + t.getMessage(), t);
      }

      if (webAppDestroyed) {
         System.out.println(" Done");
      }
   }

   /**
    * Runs the on end application classes and destroys the loggers for all applications.
    */
   public static void destroyAllApps() {
      System.out.println("\n");

      Iterator<String> it = configs.keySet().iterator();

      while (it.hasNext()) {
         // Only revisions currently registered in configs are cleaned up here. Passing true prints
         // console progress.
         configs.get(it.next()).cleanUpApp(true);
      }
   }

   /**
    * This method destroys all of the loggers in an application.
    */
   public void destroyLoggers() {
      //Variables used here
      Iterator<String> it = loggers.keySet().iterator();
      String loggerInstanceName = null;

      while (it.hasNext()) {
         loggerInstanceName = it.next();
         //Destroy this logger
         (loggers.get(loggerInstanceName)).destroy(
               new LoggerApplicationAPI(this, loggerInstanceName));
      }
   }

   /**
    * This method destroys all of the global loggers.
    */
   public static void destroyGlobalLoggers() {
      //Variables used here
      Iterator<String> it = globalLoggers.keySet().iterator();
      String loggerInstanceName = null;

      while (it.hasNext()) {
         loggerInstanceName = it.next();
         //Destroy this logger
         (globalLoggers.get(loggerInstanceName)).destroy(
               new LoggerGlobalAPI(loggerInstanceName));
      }
   }

   /**
    * Used internally only and returns the HashMap for common elements.
    */
   private HashMap<String, Class<?>> getCommonElements() {
      return commonElements;
   }

   /**
    * This method makes this server configuration active in this session.
    *
    * @param session a web session into which this server configuration should be put
    */
   public void setInSession(HttpSession session) throws LanrenorException {
      if (session == null) {
         throw new LanrenorException(NULL_SESSION_ERROR);
      }

      // Put our ASC in the global session->ASC map
      instanceASCMap.put(session.getId(), this);

      // Save an instance counter in the session
      session.setAttribute("LANRENOR_SERVER_CONFIGURATION", this.instanceCounter);
   }

   /**
    * This method makes this server configuration inactive in this session and marks the session
    * as ending.
    *
    * @param session a web session from which this server configuration should be removed
    */
   public void removeFromSession(HttpSession session) {
      if (session != null) {
         String sessionId = session.getId();
         session.removeAttribute("LANRENOR_SERVER_CONFIGURATION");

         // Set the Session Ending as true.
         ControllerData data = ControllerData.get(session);
         data.setSessioninEnding(true);

         instanceASCMap.remove(sessionId);
      }
   }

   /**
    * This method adds an active session to this object.
    *
    * @param session a web session into which this server configuration should be put
    */
   public void addActiveSession(HttpSession session) throws LanrenorException {
      if (session == null) {
         throw new LanrenorException(NULL_SESSION_ERROR);
      }

      // Save an active session counter in the session
      session.setAttribute("ACTIVE_SESSION_COUNT", this.sessionCounter);
   }

   /**
    * This method removes an active session from this object, undoing addActiveSession().
    *
    * @param session a web session from which the active session counter should be removed
    */
   public void removeActiveSession(HttpSession session) {
      if (session != null) {
         session.removeAttribute("ACTIVE_SESSION_COUNT");
      }
   }

   /**
    * Returns the Server Configuration object (in the correct version) given a session.
    *
    * @param session the session in question
    */
   public static LanrenorServerConfiguration get(HttpSession session) {

      String appName = null;

      try {

         Assert.assertNotNull(NULL_SESSION_ERROR, session);
         // ASC has not been set in the session
         Assert.assertNotNull(SESSION_WITHOUT_CONFIGURATION_ERROR,
               session.getAttribute("LANRENOR_SERVER_CONFIGURATION"));

         ControllerData cd = ControllerData.get(session);

         appName = cd.getApplicationName();


         LanrenorServerConfiguration asc = instanceASCMap.get(session.getId());

         // This basically occurs only at the start of a session
         if (asc == null) {
            // On the first request of a session, the session is bound to whichever revision is
            // current at that moment.
            asc = configs.get(appName);
            // Call setInSession() to register this configuration for the session
            asc.setInSession(session);
         }

         return asc;
      } catch (LanrenorException e) {
         // The ASC isn't set up in the session yet
         return configs.get(appName);
      }
   }

   /**
    * This is called only if you have the ControllerData field of the session.
    *
    * @param cd the controller data.
    */
   public static LanrenorServerConfiguration get(ControllerData cd) {
      String sessionId = cd.getHttpSessionId();
      String appName = cd.getApplicationName();

      // Unlike get(HttpSession), this never pins the session. Without a mapping it just returns
      // the current revision.
      LanrenorServerConfiguration asc = instanceASCMap.get(sessionId);

      // This basically occurs only at the start of a session
      if (asc == null) {
         asc = configs.get(appName);
      }

      return asc;
   }

   /**
    * Returns the Server Configuration object (in the correct version) given a session ID.
    * @param id the session ID to get the properties for.
    */
   protected static LanrenorServerConfiguration getBySessionId(String id) {
      return instanceASCMap.get(id);
   }

   /*
    * Returns the current version of the Server Configuration object using an application name.
    */
   public static LanrenorServerConfiguration get(String appName) {
      return configs.get(appName);
   }

   /**
    * The number of instances uses of this Application Server Configuration.
    */
   public int getInstanceCount() {
      return this.instanceCounter.getInstanceCount();
   }

   /**
    * Method to get an application revision's current number of active sessions.
    */
   public int getActiveCallerCount() {
      return this.sessionCounter.getActiveSessionCount();
   }

   /**
    * Used to get the all version's current number of active sessions.
    *
    * @param appName this application's name whose count should be returned.
    */
   public static int getActiveCallerCountForAllRevisions(String appName) {
      int count = 0;

      // Iterating a synchronizedMap requires holding its own lock, otherwise concurrent puts and
      // removes may break the iteration.
      synchronized (instanceASCMap) {
         // Loop through all sessions, getting their associated ASC's and counting each distinct
         // ASC of the given application once
         Iterator<String> it = instanceASCMap.keySet().iterator();
         LanrenorServerConfiguration asc = null;

         // Many sessions share one revision object. Each revision's count is added only once,
         // otherwise it would be multiplied by its session count.
         HashSet<LanrenorServerConfiguration> uniqueASCs = new HashSet<LanrenorServerConfiguration>();
         while (it.hasNext()) {
            // Get the current ASC for this application version
            asc = instanceASCMap.get(it.next());

            if (appName.equals(asc.getAppName())
                 && !uniqueASCs.contains(asc)) {
               count += asc.getActiveCallerCount();
               uniqueASCs.add(asc);
            }
         }
      }

      return count;
   }

   /**
    * Returns the instance counter of this revision.
    */
   InstanceCounter getInstanceCounter() {
      return this.instanceCounter;
   }

   /**
    * Returns the CallFlow object.
    */
   public CallFlow getCallFlow() {
      return callFlow;
   }

   /**
    * Returns the Settings object.
    */
   public Settings getSettings() {
      return settings;
   }

   /**
    * Returns the corresponding element object for this revision.
    *
    * @param instanceName the instance name of the element object whose class to return
    *        (case-sensitive)
    */
   public ElementBase getElementObject(String instanceName) {
      // First attempt to find the element class under the instance name (case-sensitive)
      if (this.commonElementObjects.containsKey(instanceName)) {
         return this.commonElementObjects.get(instanceName);
      }

      // Else look through our local element instances
      if (this.localElementObjects.containsKey(instanceName)) {
         return localElementObjects.get(instanceName);
      }

      // Nothing was found, return null
      return null;
   }

   /**
    * Returns the corresponding element object for this revision.
    *
    * @param className the full class name of the element object to get (case-sensitive)
    */
   public ElementBase getSubstitutionElementObject(String className) {
      // First attempt to find the element class under the class name (case-sensitive)
      if (this.commonGenericSubstitutionObjects.containsKey(className)) {
         return this.commonGenericSubstitutionObjects.get(className);
      }

      // Else look through our local element instances
      if (this.localGenericSubstitutionObjects.containsKey(className)) {
         return localGenericSubstitutionObjects.get(className);
      }

      // Nothing was found, return null
      return null;
   }

   /**
    * Returns the class loader for the application revision.
    */
   public URLClassLoader getClassLoader() {
      return allClassLoader;
   }

   /**
    * Returns the name of the app for this revision.
    *
    * @return the name of the app of this object instance
    */
   public String getAppName() {
      return mAppName;
   }

   public Integer getAppId() {
      return mAppId;
   }

   private void setAppId(Integer aAppId) {
       mAppId = aAppId;
    }

   /**
    * This is method only flags the common ClassLoader to be reset. Common classes are reloaded only
    * at next LanrenorServerConfiguration initialization().
    */
   public static void resetCommonClassLoaderFlag() {
      // Only the flag changes here. The next deploy or update constructs a new common loader and a
      // new element class map.
      commonClassLoaderExists = false;
   }

   /**
    * Creates the URLClassLoader for common classes and loads the common element classes; does not
    * create objects.
    *
    */
   private static void createCommonClassLoader() throws LanrenorException {
      //Get the directory structure singleton for use in this method
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();

      // Create a list and store the paths of the common classes
      List<URL> list = ClassLoadUtil.getClassPaths(dirStruct.getCommonDirectory());

      // Create the URLClassLoader for common classes
      URL[] array = list.toArray(new URL[list.size()]);
      // Common classes delegate to the plugin manager's loader, so plugin classes are visible to
      // them.
      commonClassLoader = new URLClassLoader(array, 
                                             PluginManager.getInstance().getClassLoader());

      // Create the hash map to hold all the common elements
      commonElements = new HashMap<String, Class<?>>();
      //Variables used in this method
      String className = null;
      Class<?> aClass = null;

      // Load the ElementBase class to check which common classes are voice elements
      Class<?> elemBase = null;
      try {
         // The class is looked up through this class's own loader. isAssignableFrom then matches
         // only element classes whose loaders resolve ElementBase to this very class.
         elemBase = Class.forName("com.lanrenor.server.voiceElement.ElementBase",
                                  false, LanrenorServerConfiguration.class.getClassLoader());
      } catch (ClassNotFoundException ignored) {
         // Do nothing
      }

      // Get all common class names
      String[] commonClassNames = ClassLoadUtil.listAllClasses(dirStruct.getCommonDirectory());

      try {
         // Load all definitions from the list just loaded
         for (int i = 0; i < commonClassNames.length; i++) {
            className = commonClassNames[i];

            // Skip the "date" and "misc" utility classes
            if (className.equals("com.lanrenor.server.voiceElement.date.DateVoiceElementUtil")
                  || className.equals("com.lanrenor.server.voiceElement.MiscVoiceElementUtil")) {
               continue;
            }

            // Attempt to load the class and constuct a corresponding Class object
            aClass = commonClassLoader.loadClass(className);
            // Check that this class represents a voice element

            if (elemBase.isAssignableFrom(aClass) && !Modifier.isAbstract(aClass.getModifiers())) {
               commonElements.put(className, aClass);
            }
         }

         // Element used for commented out functionality
         className = "com.lanrenor.server.voiceElement.CommentedOutElement";
         // These internal elements are added whether or not they appear in the common directory
         // listing. loadClass may resolve them through the parent loaders.
         commonElements.put(className, commonClassLoader.loadClass(className));

         // Default Lanrenor Subdialog Elements
         className = "com.lanrenor.server.voiceElement.internal.DefaultSubdialogStartElement";
         commonElements.put(className, commonClassLoader.loadClass(className));
         className = "com.lanrenor.server.voiceElement.internal.DefaultSubdialogReturnElement";
         commonElements.put(className, commonClassLoader.loadClass(className));

         // Cisco Specific Lanrenor Subdialog Elements
         className = "com.lanrenor.server.voiceElement.internal.CiscoSubdialogStartElement";
         commonElements.put(className, commonClassLoader.loadClass(className));
         className = "com.lanrenor.server.voiceElement.internal.CiscoSubdialogReturnElement";
         commonElements.put(className, commonClassLoader.loadClass(className));

         // The subdialog invoke element handles "invoking" other applications and the return
         // values from those calls
         className = "com.lanrenor.server.voiceElement.internal.SubdialogInvokeElement";
         commonElements.put(className, commonClassLoader.loadClass(className));

         // The XML Decision element
         className = "com.lanrenor.server.rules.XMLDecision";
         commonElements.put(className, commonClassLoader.loadClass(className));

         // The web services element
         className = "com.lanrenor.server.webservices.WebservicesElement";
         commonElements.put(className, commonClassLoader.loadClass(className));
      } catch (Throwable c) {
         throw new LanrenorException("There was a problem loading classes from CVP_HOME\\VXMLServer/common.", c);
      }
   }

   /**
    * Loads all local classes, however it does not create the corresponding objects. This code is
    * called after localClassLoader and allClassLoader are both set to good values.
    *
    */
   @SuppressWarnings("unchecked")
   private void loadLocalClasses() throws LanrenorException {
      // Make sure that the class loader exists before entering
      Assert.assertNotNull("Class Loader allClassLoader is null!", allClassLoader);

      // Get the directory structure singleton for use in this method
      DirectoryStructure dirStruct = DirectoryStructure.getInstance();

      // List our local classes
      String[] javaAppList = ClassLoadUtil.listAllClasses(
            dirStruct.getApplicationJavaAppDirectory(mAppName));

      // Create the hash map to hold all the local elements
      localElements = new HashMap<String, Class<?>>();

      String className = null;
      Class<?> aClass = null;
      Class<?> elemBase = null;
      try {
         elemBase = Class.forName("com.lanrenor.server.voiceElement.ElementBase", false,
                                  this.getClass().getClassLoader());
      } catch (ClassNotFoundException ignored) {
         // Do nothing
      }

      try {
         // Load all definitions from the list just loaded

         for (int i = 0; i < javaAppList.length; i++) {
            className = javaAppList[i];

            // Attempt to load the class and constuct a corresponding Class object
            aClass = localClassLoader.loadClass(className);

            // Check that this class represents a voice element
            if (elemBase.isAssignableFrom(aClass) && !Modifier.isAbstract(aClass.getModifiers())) {
               localElements.put(className, aClass);
            }
         }
      } catch (Throwable c) {
         throw new LanrenorException("There was a problem loading classes local to the application "
               + mAppName + ".", c);
      }
   }

   /**
    * Returns a cached Rule by its name.
    *
    * @param ruleName the name of the rule to be retrieved.
    */
   public Rule getCachedRule(String ruleName) {
      return ruleCache.get(ruleName);
   }

   /**
    * Returns the web services configuration for the given element.
    * @param elementName the name of the web services element
    * @return the configuration, or null if there is none
    */
   public ServicesConfiguration getWebservicesConfguration(final String elementName) {
      return wsConfigs.get(elementName);
   }

   /**
    * Protected method that returns whether or not this configuration has been deleted.
    */
   protected boolean getDeleted() {
      return deleted;
   }

   /**
    * Protected method that returns whether or not this configuration is still active.
    */
   protected boolean getActive() {
      return active;
   }

   /**
    * Method of getting custom application-specific data.
    */
   public Object getApplicationData(String name) {
      // Returns null for a name that was never set.
      return applicationData.get(name);
   }

   /**
    * Method of obtaining a list of names for application-specific data.
    */ public String[] getApplicationDataNames() {
      String[] toReturn;

      // Iterating a synchronizedMap requires its own lock. The array is sized and filled under the
      // same lock, so its length matches.
      synchronized (applicationData) {
         toReturn = new String[applicationData.size()];
         Iterator<String> it = applicationData.keySet().iterator();
         int index = 0;
         String name = null;
         while (it.hasNext()) {
            name = it.next();
            toReturn[index] = name;
            index++;
         }
      }
      return toReturn;
   }

   /**
    * Method of setting custom application-specific data.
    */
   public void setApplicationData(String name, Object value) {
      applicationData.put(name, value);
   }

   /**
    * Method of removing custom application-specific data.
    */
   public void removeApplicationData(String name) {
      applicationData.remove(name);
   }

   /**
    * Method of removing all custom application-specific data.
    */
   public void removeAllApplicationData() {
      applicationData.clear();
   }

   /**
    * Method of getting custom global-specific data.
    */
   public static Object getGlobalData(String name) {
      return globalData.get(name);
   }

   /**
    * Method to get the names of all global-specific data.
    */
   public static String[] getGlobalDataNames() {
      String[] toReturn;
      // The global map is locked for the same reason, so the size and the keys are read
      // consistently.
      synchronized (globalData) {
         toReturn = new String[globalData.size()];
         Iterator<String> it = globalData.keySet().iterator();
         int index = 0;
         String name = null;
         while (it.hasNext()) {
            name = it.next();
            toReturn[index] = name;
            index++;
         }
      }
      return toReturn;
   }

   /**
    * Method of setting custom global-specific data.
    */
   public static void setGlobalData(String name, Object value) {
      globalData.put(name, value);
   }

   /**
    * Method of removing custom global-specific data.
    */
   public static void removeGlobalData(String name) {
      globalData.remove(name);
   }

   /**
    * Method of removing all custom global-specific data.
    */
   public static void removeAllGlobalData() {
      globalData.clear();
   }

   /**
    * Method for locating all application loggers routing a given event ID.
    * @param eventID the ID of the event
    * @return all ApplicationLoggerBase objects listening for this ID
    */
   @SuppressWarnings("unchecked")
   public ArrayList<ApplicationLoggerBase> getLoggersListeningFor(String eventID) {
      //Create a list to hold the loggers
      ArrayList<ApplicationLoggerBase> toReturn = new ArrayList<ApplicationLoggerBase>();

      //Variables used in this method
      Iterator<String> it = loggers.keySet().iterator();
      String loggerInstanceName = null;
      ApplicationLoggerBase aLogger = null;

      //Iterate through the loggers
      while (it.hasNext()) {
         loggerInstanceName = it.next();
         aLogger = loggers.get(loggerInstanceName);
         //Determine if the list of IDs contains the ID given
         if (aLogger.getEventsListeningFor().contains(eventID)) {
            //Add the logger to the list to be returned only if it contains the ID
            toReturn.add(aLogger);
         }
      }

      //Return the list of loggers that have this id
      return toReturn;
   }

   /**
    * Method for locating all global loggers routing a given event ID.
    * @param eventID the ID of the event
    * @return all GlobalLoggerBase objects listening for this ID
    */
   @SuppressWarnings("unchecked")
   public static ArrayList<GlobalLoggerBase> getGlobalLoggersListeningFor(String eventID) {
      //Create a list to hold the loggers
      ArrayList<GlobalLoggerBase> toReturn = new ArrayList<GlobalLoggerBase>(3);

      //Variables used here
      Iterator<String> it = globalLoggers.keySet().iterator();
      String loggerInstanceName = null;
      GlobalLoggerBase aLogger = null;

      //Iterate through the loggers
      while (it.hasNext()) {
         loggerInstanceName = it.next();
         aLogger = globalLoggers.get(loggerInstanceName);
         //Determine if the list of IDs contains the ID given
         if (aLogger.getEventsListeningFor().contains(eventID)) {
            //Add the logger to the list to be returned only if it contains the ID
            toReturn.add(aLogger);
         }
      }

      //Return the list of loggers that have this id
      return toReturn;
   }

   /**
    * Method of getting a logger based on the instance name
    * @param loggerInstanceName the instance name of the logger wanted
    * @return the ApplicationLoggerBase of this name
    */
   public ApplicationLoggerBase getLogger(String loggerInstanceName) {
      return loggers.get(loggerInstanceName);
   }

   /**
    * Method of getting a logger based on the instance name
    * @param loggerInstanceName the instance name of the logger wanted
    * @return the GlobalLoggerBase of this name
    */
   public static GlobalLoggerBase getGlobalLogger(String loggerInstanceName) {
      return globalLoggers.get(loggerInstanceName);
   }

   /**
    * Method of getting the loggers for this application.
    * @return the loggers
    */
   public HashMap<String, ApplicationLoggerBase> getLoggers() {
      // This returns the live map, not a copy.
      return loggers;
   }

   /**
    * Method of getting the global loggers for this JVM.
    * @return the global loggers
    */
   @SuppressWarnings("unchecked")
   public static HashMap<String, GlobalLoggerBase> getGlobalLoggers() {
      // The cast holds because the field was created as a HashMap. Callers receive the live map.
      return (HashMap<String, GlobalLoggerBase>) globalLoggers;
   }

   /**
    * Increments the number of events currently being routed to loggers.
    */
   public void incrementLoggerEvents() {
      synchronized (loggerEventsLock) {
         loggerEventsUsingThis++;
      }
   }

   /**
    * Decrements the number of events currently being routed to loggers.
    */
   public void decrementLoggerEvents() {
      synchronized (loggerEventsLock) {
         loggerEventsUsingThis--;
         // This wakes cleanUpApp, which is waiting for in-flight logger events to drain before
         // destroying loggers.
         if (loggerEventsUsingThis <= 0) {
            loggerEventsLock.notifyAll();
         }
      }
   }
}
