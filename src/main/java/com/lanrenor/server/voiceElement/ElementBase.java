package com.lanrenor.server.voiceElement;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.ElementAPI;
import com.lanrenor.server.session.user.UserAPI;
import com.lanrenor.server.session.user.UserException;
import com.lanrenor.server.xml.LanrenorErrorHandler;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.ElementConfig;
import com.lanrenor.server.xml.ElementConfigException;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

/**
 * Base class of the voice elements. Holds the shared error messages and the
 * helpers that copy values from an element configuration into the controller
 * data.
 **/
public abstract class ElementBase
{
    public static final String NEW_LINE = System.getProperty("line.separator");
    
    /**
    * The key under which an element's last exit state is kept.
    **/  
    public static final String EXIT_STATE_KEY = "ElementBase Exit State";
 
    static final String CONSOLE_SEE_LOG_MSG_1      = "Please see the error log for application '";
    static final String CONSOLE_SEE_LOG_MSG_2      = "' for more details about this error.";
    
    static final String MORE_DETAILS_MSG           = "This error was caused by: ";    
    
    static final String COULD_NOT_OPEN_XML_FILE_ERROR = "There was a problem " 
            + "finding or opening the element configuration file ";
    
    static final String COULD_NOT_PARSE_XML_FILE_ERROR = "There was a problem " 
            + "parsing the element configuration file ";  
    
    static final String NULL_SESSION_ERROR =  "The system cannot continue because " 
            + "the session has timed out."; 
    
    static final String XML_DECISION_ELEMENT_EXCEPTION = "There was an error "
            + "evaluating the XML decision '"; 
    
    static final String LANRENOR_ELEMENT_EXCEPTION = "A built-in element " +
            "encountered an exception of type ";
    
    static final String CUSTOM_ELEMENT_EXCEPTION = "A custom element encountered " +
            "an exception.";
        
    static final String DYNAMIC_CONFIG_CLASS_ERROR_PART1 
            = "There was an error trying to obtain the dynamic configuration for " +
            "the element "; 
    
    static final String DYNAMIC_CONFIG_CLASS_ERROR_PART2 = " from the Java class ";
    
    static final String DYNAMIC_CONFIG_CLASS_ERROR_PART3_NOT_FOUND 
            = " because this class could not be found.";
    
    static final String DYNAMIC_CONFIG_CLASS_ERROR_PART3_INSTANTIATION
            = " because there was a problem instantiating it.";
    
    static final String DYNAMIC_CONFIG_CLASS_ERROR_PART3_ACCESS
            = "because there was an problem accessing it.";
            
    static final String COULD_NOT_INSTANTIATE_CLASS_ERROR =
            "There was a problem instantiating the dynamic configuration class ";
    
    static final String NULL_DYNAMIC_CONFIGURATION_EXCEPTION 
              =  "The dynamic configuration cannot return a null element configuration.";   
     
    static final String BAD_DYNAMIC_CONFIG_SUBSTITUTION_NO_BASE_CONFIG 
            = "The element was given no configuration because the path for " + 
            "the dynamic configuration class or URI contained a substitution " +
            "value that evaluated to '' and no base configuration was set.";
    
    static final String NULL_STATIC_CONFIGURATION_EXCEPTION =  "The static ement " +
            "configuration cannot be null.";
    
    HashMap configurations;
    HashMap staticConfigObjects;
    HashMap staticConfigsAsStrings;
    
 // Lanrenor Classes and directory
    protected static DirectoryStructure directory;
    

    /**
     * Returns the name of the element.
     * @return the name
     */
    public abstract String getElementName();
    
    /**
     * Returns the description of the element.
     * @return the description
     */
    public abstract String getDescription();
    
    
    /**
     * Returns a string representation of the display folder this belongs to
     */
    public abstract String getDisplayFolderName();
    
    
    /**
     * Returns the Settings that are available to configure the element
     * @return the settings
     */
    public abstract Setting[] getSettings() throws ElementException;
    
    
    /**
     * Returns the ExitStates that the element can take.
     * <BR><BR>
     * Different degrees of exceptions should use different names. e.g.: minor,
     * error, fatal as opposed to error1, error2, error3.
     * @return the exit states.
     */
    public abstract ExitState[] getExitStates() throws ElementException;
    
    /**
     * Returns the element data.
     * @return the element data.
     */
    public abstract ElementData[] getElementData() throws ElementException;
    
    /**
    * Initializes the element.
    * @param callFlow   
    *                   The CallFlow for the element.
    **/
    public abstract void init(CallFlow callFlow, DirectoryStructure ds,
                              String appName, LanrenorErrorHandler errorHandler, String modulePath) throws LanrenorException; 
       
    
    abstract ElementConfig determineConfig(String configPath, HttpSession session)
    throws LanrenorException;
    
    
    void storeConfigElementData(ElementConfig config,  ControllerData cd, boolean whenToExecute) 
    throws LanrenorException
    {
      String[] elementVarNames = config.getElementDataNames();  
      for(int i = 0; i < elementVarNames.length; i++)
      {
       // determine if this variable should be evaluated when it occurs or 
       // when explicity asked for
        String aName = elementVarNames[i];
        if(config.whenIsElementDataEvaluated(aName) == whenToExecute)
        {
          boolean log;
          if(config.getElementDataLog(aName))
          {
            log = true;
          }
          else
          {
            log = false;
          }
         
          cd.setElementData(aName, 
                            config.getElementDataValue(aName, cd.getElementAPI()), 
                            config.getElementDataType(aName), 
                            log);
        }
      }
    }
    
    
    /**
     * Store data from the configuration into the session for other elements to
     * use.
     * @param config the active config
     * @param cd the controller data to set the session data on
     * @param whenToExecute a flag indicating whether this should or 
     * should not execute data that is to be evaluated explicitly.
     */
    void storeConfigSessionData(ElementConfig config, ControllerData cd, boolean whenToExecute) 
    throws ElementConfigException
    {
      String[] sessionVarNames = config.getSessionDataNames();  
      for(int i = 0; i < sessionVarNames.length; i++)
      {
       // determine if this variable should be evaluated when it occurs or 
       // when explicity asked for
        String aName = sessionVarNames[i];
        if(config.whenIsSessionDataEvaluated(aName) == whenToExecute)
        {
          cd.setSessionData(aName, config.getSessionDataValue(aName, cd.getElementAPI()));
        }
      }
    }
    
    
    /**
     * Store the log data from the element configuration into the log.
     * @param config
     * @throws ElementConfigException
     */ 
    void storeConfigCustomData(ElementConfig config, ControllerData cd, boolean whenToExecute) 
    throws ElementConfigException
    {
      String[] customDataNames = config.getCustomLogDataNames();  
      for(int i = 0; i < customDataNames.length; i++)
      {
       // determine if this variable should be evaluated when it occurs or 
       // when explicity asked for
        String aName = customDataNames[i];
        if(config.whenIsCustomLogDataEvaluated(aName) == whenToExecute)
        {
          cd.addToLog(aName, config.getCustomLogDataValue(aName, cd.getElementAPI()));
        }
      }
    }
    
    
    /**
     * Sets the uid
     * @param config the activeConfig
     * @param cd the controller data whose user the uid is set on
     * @throws UserException There was an error setting the uid
     * @throws ElementConfigException THere was an error extracting the uid
     */
    void storeConfigUid(ElementConfig config, ControllerData cd) 
    throws UserException, ElementConfigException
    {  
      Integer configUID = config.getUID(cd.getElementAPI());
      if(configUID != null)
      {
        UserAPI userAPI = cd.getUserAPI();
        if(null == userAPI)
        {
          UserException u = null;
          try
          {
            u = new UserException("Could not set the uid because " + cd.getApplicationName() 
                  + " does not use a user management database.", 
                  14);
          }
          catch(LanrenorException ignore){}
          throw u;
        }
        userAPI.setUid(configUID);
      }
    }
    

    /**
     * Stores these settings to the controller data
     * @param config the active configuration
     * @param cd the controller data
     * @throws ElementConfigException
     */
    void storeConfigAppSettings(ElementConfig config, ControllerData cd) throws ElementConfigException
    {
      if(config.isSessionInvalidated())
      {
        cd.invalidateSession();
      }
      
      ElementAPI elementAPI = cd.getElementAPI();
       
      String value = config.getDefaultAudioPath(elementAPI);
      if(value != null)
      {
        cd.setDefaultAudioPath(value);
      }
      
      value = config.getDocumentEncoding(elementAPI);
      if(value != null)
      {
        cd.setDocumentEncoding(value);
      }
      
      value = config.getDocumentLanguage(elementAPI);
      if(value != null)
      {
        cd.setDocumentLanguage(value);
      }
      
      value = config.getMaintainer(elementAPI);
      if(value != null)
      {
        cd.setMaintainer(value);
      }
       
      String timeoutAsString = config.getSessionTimeout(elementAPI);
      if(timeoutAsString != null)
      {
        int timeout;
        try
        {
          timeout = Integer.parseInt(timeoutAsString);
        }
        catch(NumberFormatException e)
        {
          throw new ElementConfigException("Could not set the timeout because " + 
              "the value did not evaluate to an integer. The value passed was \"" + 
                timeoutAsString + "\".");
        }
        cd.setSessionTimeout(timeout);
      }  
    }
    
    
    /**
     * Adds the warnings to the log of the server.
     * @param config The active config
     * @param cd The controller data
     * @throws ElementConfigException
     */
    void storeWarnings(ElementConfig config, ControllerData cd) throws ElementConfigException
    {
      String[] warnings = config.getWarningsToLog(cd.getElementAPI());
      if(warnings != null)
      {
        for(int i = 0; i < warnings.length; i++)
        {
          cd.logWarning(warnings[i]);
        }
      }
    }
 }
