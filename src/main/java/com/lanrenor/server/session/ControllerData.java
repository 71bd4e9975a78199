package com.lanrenor.server.session;

import com.lanrenor.core.util.Assert;
import com.lanrenor.core.vfc.VException;
import com.lanrenor.core.vfc.VPreference;
import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.MultipleThreadException;
import com.lanrenor.server.controller.Admin;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.controller.Controller;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.controller.TimeoutManager;
import com.lanrenor.server.global.ApplicationAPI;
import com.lanrenor.server.licensing.LicenseManager;
import com.lanrenor.server.logger.ApplicationLoggerBase;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.logger.GlobalLoggerBase;
import com.lanrenor.server.session.user.CallRecord;
import com.lanrenor.server.session.user.UserAPI;
import com.lanrenor.server.session.user.UserException;
import com.lanrenor.server.voicexml.VxmlInsertElement;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.DecisionElementConfig;
import com.lanrenor.server.xml.Settings;
import com.lanrenor.server.xml.VoiceElementConfig;
import com.lanrenor.server.xml.WebservicesElementConfig;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

/**
 * This is the global data class.  The controller will load this data in for most requests and 
 * the user will have access to it with in their java applications.   When a user wants to add anything
 * to the logs, or ask the user management for data they will be using this class to do so.
 * <p>
 * This also keeps track of all the data an application needs while running, for example the original
 * ANI it came in on.  The global data will store this data for each caller in a particular app and 
 * in a session.  NOTE that the session used here is not related to a session on a web server.  It only
 * represents a session that applies to a single call.
 * <p>
 * NOTE that this data is not thread safe and should never be used by multiple threads.
 *
 */
public class ControllerData implements ElementDataTypes, Serializable, Observer
{
	/**
	 * Per-call state is kept in two places. Plain fields travel with this object and reach the
	 * session only when it is stored again under SESSION_KEY, which is why the field setters
	 * re-store it. The collections live as separate session attributes under the keys below, each
	 * created by the constructor.
	 */
	private static final long serialVersionUID = 2056679800294400786L;
	/*
	 * FINAL VARIABLES
	 */
	public static final String CALL_GUID_PARAMETER = "callid";
	public static final String CALL_ANI = "_ani";
	public static final String CALL_DNIS = "_dnis";
	
	public static final String CALL_ID_PARAMETER = "calling_application_call_id";
	public static final String APPLICATION_ORDER_PARAMETER = "calling_application_order";
	public static final String CALLING_APPLICATION_COOKIE = "calling_application_cookie";
	public static final String LOCAL_APPLICATION = "local_application";
	public static final String RESET_SUBDIALOG_JSESSION = "reset_subdialog_jsessionID";

	public static final String SOURCE_APPLICATION = "sourceApplication";
	public static final String DATA_SEPARATOR = "_===_";
	public static final String SESSION_KEY = "ControllerData";
	/**
	 * Lowercased with a fixed locale, so the key does not depend on the default locale of the JVM.
	 */
	public static final String XML_API_VERSION_SESSON_DATA_KEY = "Cisco".toLowerCase(Locale.ENGLISH)+"_xml_api_verson";
	public static final String DEFAULT_TELEPHONY_STR = "NA";
	
	private static final String NA_TELEPHONY_STR = "N/A";
	
	private static final String NULL_SESSION_ERROR = "An error occurred because the " +
				"HttpSession has been invalidated. This could have been caused by an " +
				"action element whose execution time exceeded the VoiceXML gateway's " +
				"time limit for VoiceXML page requests.";
	public static final String SESSION_TIMEOUT_ERROR1 = "A session has timed out after ";
	public static final String SESSION_TIMEOUT_ERROR2 = " minutes. This is most likely " +
			"caused by a start of call class or action element at the top of the callflow not " +
			"completing before the voice browser's fetch timeout occurred. To resolve it ensure " +
			"this class executes in a timely manner or run it in the background. Session timeouts " +
			"may also occur under high load or if there are issues with a load balancer or voice browser.";
	
	/*
	 * Keys of the attributes kept in the HttpSession:
	 */
	private static final String CURRENT_ELEMENT_SESSION_KEY = "mCurrentElement";
	private static final String CURRENT_ELEMENT_TIME_SESSION_KEY = "mCurrentElementTime";
	private static final String CURRENT_VXML_INSERT_SESSION_KEY = "mCurrentVxmlElement";
	private static final String VXML_HISTORY_SESSION_KEY = "mVoiceXMLHistory";
	private static final String ELEMENT_HISTORY_SESSION_KEY = "mElementHistory";
	private static final String EXIT_STATE_HISTORY_SESSION_KEY = "mExitStateHistory";
	private static final String ELEMENT_DATA_MAP_SESSION_KEY = "mPublicMap";
	private static final String SESSION_DATA_MAP_SESSION_KEY = "mSessionMap";
	private static final String LOADED_VOICE_CONFIG_SESSION_KEY = "mLoadedVoiceElementConfigs";
	private static final String LOADED_ACTION_CONFIG_SESSION_KEY = "mLoadedActionElementConfigs";
	private static final String LOADED_DECISION_CONFIG_SESSION_KEY = "mLoadedDecisionElementConfigs";
	private static final String LOADED_WEBSERVICES_CONFIG_SESSION_KEY = "mLoadedWebServicesElementConfigs";
	private static final String SCRATCH_DATA_SESSION_KEY = "mScratchMap";
	private static final String LOGGER_SCRATCH_DATA_SESSION_KEY = "mLoggerScratchMap";
	private static final String LOG_ELEMENT_DATA_SESSION_KEY = "mElementLog";
	private static final String ACTION_FLAGS_SESSION_KEY = "mActionFlags";
	private static final String USER_API_SESSION_KEY = "mUserAPI";
	
	
	/*
	 * Variables we are not serializing:
	 */
	private transient HttpSession mSession;
	transient HashMap<String, VoiceElementConfig> mVoiceElementConfigMap = 
		new HashMap<String, VoiceElementConfig>();
	transient HashMap<String, ActionElementConfig> mActionElementConfigMap = 
		new HashMap<String, ActionElementConfig>();
	transient HashMap<String, DecisionElementConfig> mDecisionElementConfigMap = 
		new HashMap<String, DecisionElementConfig>();
	transient HashMap<String, WebservicesElementConfig> mWebservicesElementConfigMap =
		new HashMap<String, WebservicesElementConfig>(16);
	static transient long creationCount = 0;

	/*
	 * Application settings.  They are shared with the application until a
	 * session-specific change is made, at which point they are cloned for
	 * this session.
	 */
	private Settings mSettings = null;

	/*
	 * Variables that are set when globalData is created
	 */
	String mAni, mAreaCode, mExchange, mDnis, mIIDigits, mUui, mCallGuid;
	Date mStartDate;
	
	String mCallId, mSessionId, mAppName;

	String howEnd=null;
	String httpSessionId=null;
	Integer order=null;
	Integer portsInUse=0;
	String mSrcApp;
	boolean failedOver = false;
	
	/*
	 * These are variables used for error handling.
	 */
	int mErrorCount;
	boolean mTriedDefaultErrorAudio = false;
	boolean mTriedErrorVoiceElement = false;
	boolean mFinishedErrorVoiceElement = false;
	
	boolean mInsideVoiceElement = false;
	boolean mInsideVxmlInsertElement = false;
	
	boolean appCalledAsSubdialog=false;
	
	private boolean sessionInEnding = false;
	
	private String mRequestEncoding = null;
	
	/*
	 * Set when the session has been invalidated.
	 */
	private boolean invalidated = false;
	private boolean invalidatedToReturn = false;

	private String callResult = "normal";

	Integer mAppId;
	
	private Integer mDatabaseCallID=null;
	
	
	/** 
	 * Voice Preference object to use for state that doesn't 
	 * get updated between transitions.  For example, the 
	 * vxml base for this project.
	 */
	VPreference mPref;
	/**
	 * Custom response being sent to the client.
	 */
	private transient VMain customVxmlResponse=null;
	/**
	 * The raw XML Commands string for custom vxml response.
	 */
	private String customVxmlResponseXMLAPI = null;
	
	private boolean callInsideApplication;
	
	/**
	 * Keeps track to see which logger is working on this session
	 */
	private transient HashSet<String> loggerWorkingFlag = new HashSet<String>();
	
	/**
	 * Events cached before they can be sent to the loggers.
	 */
	private ArrayList<CachedLogEvent> loggerEventCache = 
		new ArrayList<CachedLogEvent>();
	
	
	/**
	 * Thread ID that is allowed to work on the session
	 */
	private transient long mCurrentThreadID = Long.MAX_VALUE;
	

	private static final String MULTIPLE_THREAD_OWNERS_ERROR = "Another thread is currently working " +
			"on this session.  This means, the original thread took too long to complete what it was doing.  To " +
			"prevent abnormal behaviour, the original thread will exit immediately.  The call should not be " +
			"affected.";

	/**
	 * Retrieve the global data from the current session.  This will 
	 * only work if the session has already been stored within the global data.
	 * 
	 * @return The global data stored away in the session.
	 */
	public static ControllerData get(HttpSession aSession)
	{
		//If this assertion is fired, then the application must have run an action
		//that ended up invalidating the session.  A very common scenario for this
		//is if the action takes to long to return.
		Assert.assertNotNull(NULL_SESSION_ERROR,aSession);

		// Returns null when nothing has been stored under SESSION_KEY. Only a null session trips
		// the assertion.
		return (ControllerData)aSession.getAttribute(SESSION_KEY);
	}

	/**
	 * Retrieve global data from a component API object.
	 *  
	 * @param apiBase The object to get global data from.
	 * @return The global data in this value object.
	 */
	public static ControllerData get(ComponentAPI apiBase)
	{
		return apiBase.mData;
	}

	/**
	 * Create an Empty GlobalData object
	 */
	public ControllerData() {}

	
	/**
	 * Creates the ControllerData.  This will store all the information about
	 * the current calling application as well as initiate all the variables
	 * that we will be storing in the call data.
	 * 
	 * @param aSettings	The settings for this application.
	 * @param aAni		The ANI for the incoming call
	 * @param aDnis		The DNIS of the incoming call 
	 * @param aIIDigits	The II digits for the incoming call
	 * @param aUui		The UUI for the incoming call
	 * @param aAppName	The name of this application
	 * @param aSrcApp	The name of the source app
	 * @param callId	The id of the incoming call
	 * @param theOrder	What order this is
	 * @param aAppId	The app id of this application
	 */
	public ControllerData(
		Settings aSettings,
		String aAni,
		String aDnis,
		String aIIDigits,
		String aUui,
		String aAppName,
		String aSrcApp,
		String callId,
		Integer theOrder,
		Integer aAppId,
		HttpSession aSession)
	{
		mSettings	= aSettings;
		mAppId		= aAppId;
		httpSessionId=aSession.getId();
		
		try
		{
			// On VException mPref stays null. setCurrentElement checks for that; getPreference
			// returns it as it is.
			mPref = new VPreference(mSettings.getVoiceBrowser(),
					mSettings.getDefaultAudioPath());
		}
		catch(VException ve)
		{
		}
		
		//If ANI is Null or an empty string or "N/A", set it to be the singleton NA value
		if( aAni == null || aAni.compareTo("")==0 || aAni.compareTo(NA_TELEPHONY_STR)==0 ||  
				aAni.equalsIgnoreCase(DEFAULT_TELEPHONY_STR) )
		{
			mAni = DEFAULT_TELEPHONY_STR;
		}
		else
		{
			mAni = aAni;
		}
		
		// Area code and exchange are the first three and the next three characters: "4085551234"
		// gives "408" and "555". Anything shorter than 10 characters, "NA" included, gives "NA"
		// for both.
		if( !(mAni.equals("NA")) && mAni.length() >= 10 )
		{
			mAreaCode	= mAni.substring(0,3);
			mExchange	= mAni.substring(3,6);
		}
		else
		{
			mAreaCode	= "NA";
			mExchange	= mAreaCode;
		}
		// Same normalization as the ANI: null, empty, "N/A" or any casing of "NA" become "NA". The
		// II digits and UUI below follow it too.
		if( aDnis == null || aDnis.compareTo("")==0 || aDnis.compareTo(NA_TELEPHONY_STR)==0 || 
				aDnis.equalsIgnoreCase(DEFAULT_TELEPHONY_STR) )
		{
			mDnis = "NA";
		}
		else
		{
			mDnis = aDnis;
		}
		
		if( aIIDigits == null || aIIDigits.compareTo("")==0 || aIIDigits.compareTo(NA_TELEPHONY_STR)==0 ||
				aIIDigits.equalsIgnoreCase(DEFAULT_TELEPHONY_STR) )
		{
			mIIDigits = "NA";
		}
		else
		{
			mIIDigits = aIIDigits;
		}
		
		if( aUui == null || aUui.compareTo("")==0 || aUui.compareTo(NA_TELEPHONY_STR)==0 || 
				aUui.equalsIgnoreCase(DEFAULT_TELEPHONY_STR) )
		{
			mUui = "NA";
		}
		else
		{
			mUui = aUui;
		}
		mAppName= aAppName;
		mSrcApp	= aSrcApp;
		mStartDate = new Date();
		if (callId == null)
		{
			// The system IP from the license manager is preferred. The local host address is used
			// only when that is null.
			String licenseIp = LicenseManager.getInstance().getSystemIp();
			if (licenseIp == null)
			{
				try
				{
					licenseIp = InetAddress.getLocalHost().getHostAddress();
				}
				catch (UnknownHostException uhe)
				{
					licenseIp = "";
				}
			}
			licenseIp = licenseIp.replace(':', '.');
			mCallId = licenseIp + "." + mStartDate.getTime() + "." + incrementCallIdCount();
		}
		else
			mCallId	= callId;
		
		// The session id is the call id plus the application name. The example above with
		// application "Bank" gives "10.0.0.5.1700000000000.7.Bank".
		mSessionId	= mCallId + "." + mAppName;
		// A null order gives 0. A passed-in order n gives n + 1.
		if (theOrder == null)
		{
			order  = 0;
		}
		else
		{
			order  = theOrder + 1; 
		}

		// Each per-call collection gets a fresh session attribute here. The accessors below cast
		// these attributes back without null checks, so they must exist before any other method
		// runs.
		mSession = aSession;
		mSession.setAttribute(VXML_HISTORY_SESSION_KEY, "");
		mSession.setAttribute(ELEMENT_HISTORY_SESSION_KEY, new ArrayList<String>());
		mSession.setAttribute(EXIT_STATE_HISTORY_SESSION_KEY, new ArrayList<String>());
		mSession.setAttribute(ELEMENT_DATA_MAP_SESSION_KEY, new HashMap<String, ElementDataStore>());
		mSession.setAttribute(SESSION_DATA_MAP_SESSION_KEY, new HashMap<String, Object>());
		mSession.setAttribute(LOADED_VOICE_CONFIG_SESSION_KEY, new HashSet<String>());
		mSession.setAttribute(LOADED_ACTION_CONFIG_SESSION_KEY, new HashSet<String>());
		mSession.setAttribute(LOADED_DECISION_CONFIG_SESSION_KEY, new HashSet<String>());
		mSession.setAttribute(LOADED_WEBSERVICES_CONFIG_SESSION_KEY, new HashSet<String>(16));
		mSession.setAttribute(SCRATCH_DATA_SESSION_KEY, new HashMap<String, Object>());
		mSession.setAttribute(LOG_ELEMENT_DATA_SESSION_KEY, new Vector<String>());
		mSession.setAttribute(ACTION_FLAGS_SESSION_KEY, new HashMap<String, CallRecord.Flag>());
		
		LanrenorServerConfiguration asc = LanrenorServerConfiguration.get(mAppName);
		if (asc != null)
		{
			// Each configured logger gets one scratch map. A logger name without a map here yields
			// null in the logger scratch methods, where synchronizing on it throws
			// NullPointerException.
			for (String name : asc.getLoggers().keySet())
			{
				setSessionLoggerScratchData(name, new HashMap<String, Object>());
			}
		}
		
		// Stored only after every attribute above exists.
		mSession.setAttribute(SESSION_KEY, this);

		UserAPI ua = UserAPI.getInstance (mSession, aAppId);
		if (ua != null)
			aSession.setAttribute(USER_API_SESSION_KEY, UserAPI.getInstance(mSession, aAppId));
		
		// The constructing thread becomes the owner. isCurrentThreadOwner throws for every other
		// thread until setCurrentThreadID is called from that thread.
		mCurrentThreadID = Thread.currentThread().getId();
	}

	
	/**
	 * A helper method to get the element history variable from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The ArrayList containing the element history
	 */
	private ArrayList<String> getSessionElementHistory()
	{
		return (ArrayList<String>)mSession.getAttribute(ELEMENT_HISTORY_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the exit state history variable from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The ArrayList containing the exit state history
	 */
	private ArrayList<String> getSessionExitStateHistory()
	{
		return (ArrayList<String>)mSession.getAttribute(EXIT_STATE_HISTORY_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the element data map from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The map containing the element data in this session
	 */
	private HashMap<String, ElementDataStore> getSessionElementDataMap()
	{
		return (HashMap<String, ElementDataStore>)mSession.getAttribute(ELEMENT_DATA_MAP_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the loaded voice config from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The map containing the loaded voice config in this session
	 */
	private HashSet<String> getSessionLoadedVoiceConfig()
	{
		return (HashSet<String>)mSession.getAttribute(LOADED_VOICE_CONFIG_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the loaded action config from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The map containing the loaded action config in this session
	 */
	private HashSet<String> getSessionLoadedActionConfig()
	{
		return (HashSet<String>)mSession.getAttribute(LOADED_ACTION_CONFIG_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the loaded decision config from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The map containing the loaded decision config in this session
	 */
	private HashSet<String> getSessionLoadedDecisionConfig()
	{
		return (HashSet<String>)mSession.getAttribute(LOADED_DECISION_CONFIG_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the loaded web-services config from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The map containing the loaded web-services config in this session
	 */
	private HashSet<String> getSessionLoadedWebservicesConfig()
	{
		return (HashSet<String>)mSession.getAttribute(LOADED_WEBSERVICES_CONFIG_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the action scratch data map from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The map containing the action scratch data in this session
	 */
	private HashMap<String, Object> getSessionScratchData()
	{
		return (HashMap<String, Object>)mSession.getAttribute(SCRATCH_DATA_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the area to log element data from the 
	 * HttpSession object containing the stored attribute we want.
	 * 
	 * @return	The Vector containing the element data to log
	 */
	private Vector<String> getSessionLogElementData()
	{
		return (Vector<String>)mSession.getAttribute(LOG_ELEMENT_DATA_SESSION_KEY);
	}
	
	/**
	 * A helper method to get the call records action flag table from the HttpSession
	 * object containing the stored attribute we want.
	 * 
	 * @return The Map containing the action flags for call records.
	 */
	private HashMap<String, CallRecord.Flag> getSessionActionFlags() {
		return (HashMap<String, CallRecord.Flag>) 
				mSession.getAttribute(ACTION_FLAGS_SESSION_KEY);
	}
	
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getSessionLoggerScratchData(String loggerInstanceName)
	{
		// The attribute key is the prefix, the application name and the logger name run together.
		// Application "Bank" and logger "L1" give "mLoggerScratchMapBankL1".
		return (HashMap<String, Object>)mSession.getAttribute(LOGGER_SCRATCH_DATA_SESSION_KEY + mAppName + loggerInstanceName);
	}
	
	private void setSessionLoggerScratchData(String loggerInstanceName, HashMap<String, Object> loggerScratchData)
	{
		mSession.setAttribute(LOGGER_SCRATCH_DATA_SESSION_KEY + mAppName + loggerInstanceName, loggerScratchData);
	}
	
	/**
	 * Synchronized so concurrent constructors never draw the same number. The counter is static
	 * and restarts at 0 with each JVM.
	 */
	private static synchronized long incrementCallIdCount() {
		return creationCount++;
	}
	
	public String getAni() { return mAni; }
	public String getDnis() { return mDnis; }
	public String getIIDigits() { return mIIDigits; }
	public String getUui() { return mUui; }
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP")
	public Date getStartDate() { return mStartDate; }
	public String getSessionId() { return mSessionId; }
	public String getCallGuid() { return mCallGuid; }
	public void setCallGuid(String callGuid) { mCallGuid = callGuid; }
	public HttpSession getHttpSession() { return mSession; }
	
	/**
	 * Set the current HTTP Session for the global data.
	 * 
	 * @param aSession
	 */
	public void setHttpSession(HttpSession aSession) throws LanrenorException {
		this.mSession = aSession;
		// Passing null only clears the reference. httpSessionId keeps its previous value and
		// nothing is registered again.
		if (mSession != null) {
			// The timeout is read back from the "lanrenorTimeout" attribute as a decimal string,
			// the form setSessionTimeout writes. If that attribute is missing or not a number,
			// Integer.parseInt throws NumberFormatException before the license, configuration and
			// Admin restore steps run.
			httpSessionId = mSession.getId();
			
			/* If we are a failover, restart the timeout manager */
			/* and add ourselves to it.*/
			TimeoutManager.getInstance().addStamp(mSession.getId(),
					Integer.parseInt((String)mSession.getAttribute(
							"lanrenorTimeout")));
			
			// The observer added is whatever object the session holds under SESSION_KEY, looked up
			// from the session rather than taken from this.
			TimeoutManager.getInstance().addObserver(ControllerData.get(mSession));
			
			/* Restore the license ports used */
			LicenseManager.getInstance().restoreConnection(mSession);
			
			/* Set if needed for server shutdown */
			LanrenorServerConfiguration.get(mSession).setInSession(mSession);
			LanrenorServerConfiguration.get(mSession).addActiveSession(mSession);
			
			/* Restore the calls from Admin on failover*/
			Admin.restoreConnection(this);
		}
	}
	
	/**
	 * Returns the httpSession ID associated with the httpsession which originated call
	 */
	public String getHttpSessionId(){
		return httpSessionId;
	}
	 
	public String getApplicationName() { return mAppName; }
	public String getSrcAppName() { return mSrcApp; }
	
	public String getCurrentElement() { 
		return (String)mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY); 
	}
	
	public ReadOnlyList getElementHistory() {
		return new ReadOnlyList(getSessionElementHistory());
	}
	
	public ReadOnlyList getExitStateHistory() {
		return new ReadOnlyList(getSessionExitStateHistory());
	}
	
	/**
	 * Determine if an action has recorded a particular actionName by calling the
	 * <code>setActionFlag()</code> method.
	 * 
	 * @param actionName the name of the action to get the actionFlag for
	 * @return if the action to get the flag for has yet set the flag
	 */
	public boolean hasActionFlag(String actionName)  {
		HashMap<String, CallRecord.Flag> tActionFlags = getSessionActionFlags();
		return tActionFlags.containsKey(actionName);
	}
	

	
	/**
	 * Same as getAllElementData but only retrieves variables marked for logging.
	 * 
	 * @param elementName Name of the element to get all data for
	 * @return Map containing all the element data
	 */
	public Map<String, String> getAllLogableElementData(String elementName)
	{
		Map<String, String> map = new HashMap<String, String>();
		Map<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		synchronized (elementDataMap)
		{
			for (Map.Entry<String, ElementDataStore> entry: elementDataMap.entrySet())
			{
				String key = entry.getKey();
				// Matching on the name plus the separator keeps element "Menu" from picking up
				// keys of "Menu2".
				if (key.startsWith(elementName + DATA_SEPARATOR))
				{
					ElementDataStore elemData = entry.getValue();
					String variableName = key.substring((elementName + DATA_SEPARATOR).length());
					String variableValue = elemData.value;
					boolean isLogableVar = false;

					try {
						isLogableVar = isLogable(elementName, variableName);
					} catch (LanrenorException ae) {
						//Should never occur, but in case someone somehow modifies this file...
					}
					
					if (isLogableVar) {
						map.put(variableName, variableValue);
					}
				}
			}
		}
		return map;
	}
	
	
	/**
	 * Get the value of all of the variables for a particular element.
	 *
	 * @param 	elementName	The name of the element
	 *
	 * @return	Map of all the data set for an element
	 */
	public HashMap<String,String> getAllElementData(String elementName)
	{
		boolean secureLogging=false;
		return (getAllElementData(elementName,secureLogging));
	}
	
	/**
	 * Returns a map containing all the element data, including data type, for
	 * the specified element.
	 * @param elementName Which element to get the data types for
	 * @return The types of all element data for the given element
	 */
	public Map<String, ElementDataStore> getAllElementDataAndTypes(String elementName)
	{
		Map<String, ElementDataStore> map = new HashMap<String, ElementDataStore>(16);
		Map<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		synchronized (elementDataMap)
		{
			for (Map.Entry<String, ElementDataStore> entry: elementDataMap.entrySet())
			{
				String key = entry.getKey();
				// Unlike getAllElementData, the names here are trimmed and the
				// element_data_created marker is left out. The values keep their ElementDataStore
				// with type.
				if (key.startsWith(elementName + DATA_SEPARATOR)
					&&	!key.endsWith("_secureLogging"))
				{
					ElementDataStore elemData = entry.getValue();
					String name = key.substring((elementName + DATA_SEPARATOR).length()).trim();

					// The element_data_created marker is not real element data.
					if (!"element_data_created".equals(name))
						map.put(name, elemData);
				}
			}
		}
		return map;
	}

	/**
	 * Get the value of all of the variables for a particular element.
	 *
	 * @param	elementName 	The name of the element
	 * @param	secureLogging	Tells us whether the element is using secure logging
	 *
	 * @return	Map of all the data for an element
	 */
	public HashMap<String,String> getAllElementData(String elementName,boolean secureLogging)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		HashMap<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		synchronized (elementDataMap)
		{
			for (Map.Entry<String, ElementDataStore> entry: elementDataMap.entrySet())
			{
				String key = entry.getKey(); 
				// Secure mode returns only keys ending in "_secureLogging", and the returned names
				// keep that suffix. Normal mode returns every other key of the element.
				if(secureLogging==true)
				{
					if (key.startsWith(elementName + DATA_SEPARATOR) && key.endsWith("_secureLogging"))
					{
						ElementDataStore elemData = entry.getValue(); 
						map.put(key.substring((elementName + DATA_SEPARATOR).length()), elemData.value);
					}
				}
				else
				{
					if (key.startsWith(elementName + DATA_SEPARATOR)
						&&	!key.endsWith("_secureLogging"))
					{
						ElementDataStore elemData = entry.getValue();
						map.put(key.substring((elementName + DATA_SEPARATOR).length()), elemData.value);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * Retrieve the value of an elment data variable within an element.
	 * 
	 * @param	elementName	The name of the element to get data from
	 * @param	variableName	The the name of the variable to get value for
	 * 
	 * @return The value of the variable or null if it cannot be found
	 */
	public String getElementData(String elementName, String variableName)
	{
		HashMap<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		synchronized (elementDataMap)
		{
			ElementDataStore pub = elementDataMap.get(elementName + DATA_SEPARATOR + variableName);
			if (pub != null)
			{
				return pub.value;
			}
			return null;
		}
	}
	
	/**
	 * Gets the data type of the specified element data name
	 * 
	 * @param elementName Name of the element to get the data from
	 * @param variableName Name of the data within the element to get
	 * 
	 * @return One of the PD_INT, PD_STRING, PD_FLOAT, or PD_BOOLEAN data types
	 * 
	 * @throws LanrenorException if the variable does not exist
	 */
	public int getElementDataType(String elementName, String variableName) throws LanrenorException
	{
		HashMap<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		synchronized (elementDataMap)
		{
			ElementDataStore pub = elementDataMap.get(elementName + DATA_SEPARATOR + variableName);
			if (pub == null)
			{
			    throw new LanrenorException("The variable " + variableName 
			            + " does not exist in element " + elementName);
            }
            return pub.type;
        }
    }
	
	/**
	 * Get all the session data from the current session.
	 * 
	 * @return All the session data from the current session
	 */
	public HashMap<String, Object> getAllSessionData() {
		return getSessionDataMap();
	}
	
	/**
	 * Get some data from the session pool.
	 * 
	 * @param	key	the key to look up the data we want
	 * 
	 * @return	The session data that was stored with the key passed in.
	 */
	public Object getSessionData(String key) {
		HashMap<String, Object> sessionDataMap = getSessionDataMap();
		synchronized (sessionDataMap)
		{
			return sessionDataMap.get(key);
		}
	}
	
	/**
	 * Add some data to the session for this application.  How long this will
	 * persist is totally up to the application.
	 * 
	 * @param key The key to use to store this object
	 * @param data The data to store
	 */
	public void setSessionData(String key, Object data) {
		HashMap<String, Object> sessionDataMap = getSessionDataMap();
		synchronized (sessionDataMap)
		{
			// A null value removes the key, so a stored null cannot be told apart from a missing
			// entry.
			if (data == null) {
				sessionDataMap.remove(key);
			} else {
				sessionDataMap.put(key, data);
			}
			// The map is changed in place and then stored back under its key, so every change also
			// goes through setAttribute. The other session-held collections in this class follow
			// the same pattern.
			mSession.setAttribute(SESSION_DATA_MAP_SESSION_KEY, sessionDataMap);
		}
	}
	
	/**
	 * Remove all session data from the map.  Note that this is data that is put
	 * into the session in some applications, not the session data that is gone
	 * when the session for the VXML board ends
	 */
	public void removeAllSessionData() {
		HashMap<String, Object> sessionDataMap = getSessionDataMap();
		synchronized (sessionDataMap)
		{
			sessionDataMap.clear();
			mSession.setAttribute(SESSION_DATA_MAP_SESSION_KEY, sessionDataMap);
		}
	}
	
	/**
	 * Adds a name and value pair to the Logger's database.
	 *
	 *@param dataName The type of data to log
	 *@param dataValue The data value to log
	 */
	public void addToLog(String dataName, String dataValue)
	{
		addToLog(dataName, dataValue, false);
	}	
	
	/**
	 * Logs a custom data name with the specified data value.  You can
	 * have the control over whether or not to cache this event until
	 * logger initialization finishes.
	 * 
	 * @param dataName   The name of the custom data to log
	 * @param dataValue  The value for that custom data to log
	 * @param cache      Whether or not to cache the event before
	 *                   the logger has finished its initialization
	 */
	public void addToLog(String dataName, String dataValue, boolean cache)
	{
		EventFactory.handleCustomEvent(this, dataName, dataValue, cache);
	}
	/**
	 * Keeps the original time of a custom event, so it is sent later with that time instead of the
	 * time of sending.
	 */
	private static class CachedLogEvent
	{
		Calendar date;
		String name;
		String value;
		CachedLogEvent(Calendar d, String n, String v)
		{
			date = d; name = n; value = v;
		}
	}
	
	/**
	 * Caches a custom log event until it can be sent to the loggers.
	 * 
	 * @param date  When the event happened
	 * @param name  The name of the custom data to log
	 * @param value The value for that custom data to log
	 */
	public void cacheLogEvent(Calendar date, String name, String value)
	{
		loggerEventCache.add(new CachedLogEvent(date, name, value));
	}
	
	/**
	 * Sends out cached log events and empties the cache.
	 * 
	 * @return The number of events cleared
	 */
	public int purgeLogEvents()
	{
		// The count returned is the number of events present before sending.
		int size = loggerEventCache.size();
		// An empty cache returns 0 without contacting the loggers.
		if(size == 0) return size;
		// The size is read again on each pass, so events added to the cache while sending are sent
		// too before clear empties the list.
		for(int i = 0; i < loggerEventCache.size(); i++)
		{
			CachedLogEvent ev = loggerEventCache.get(i);
			EventFactory.sendEventToLoggers(this, ev.date, ev.name, ev.value);
		}
		loggerEventCache.clear();
		return size;
	}
	
	/**
	 * Write an error message to the log file.  It is logged as a warning.
	 * 
	 * @param aError to add to the log file.
	 */
	public void logError(String aError) {
		EventFactory.handleWarning(this, getCurrentElement(), aError);
	}
	
	/**
	 * Write a warning message to the log file.  This works when the log-type is
	 * set to warning or error or debug.  Note that debug is not recommended in
	 * a production environment.
	 * 
	 * @param aWarning to add to the log file in a production environment.
	 */
	public void logWarning(String aWarning) {
		EventFactory.handleWarning(this, getCurrentElement(), aWarning);
	}
		
	/**
	 * Is there a user management for this session loaded?
	 * 
	 * @return true if a user management exists
	 */
	public boolean userManagementExists()
	{
		return mSession.getAttribute(USER_API_SESSION_KEY) != null;
	}
	
	/**
	 * Get the default lanrenor directory
	 * 
	 * @return The path to the default lanrenor directory.
	 */
	public String getLanrenorHome() {
		return DirectoryStructure.getInstance().getLanrenorHome() + File.separator;
	}
	
	/**
	 * Get the application name directory
	 * 
	 * @return The path to this application's directory.
	 */
	public String getApplicationDirectory() {
		return getLanrenorHome() + "applications" + File.separator + getApplicationName() +
				File.separator;
	}
	
	/**
	 * Get the UserAPI.  Use this if you want to interact with the user
	 * data store.  If a manager isn't loaded already you will get back a Null
	 * object.
	 * 
	 * @return	The UserAPI instance for this app.
	 */
	public UserAPI getUserAPI()
	{
		return (UserAPI)mSession.getAttribute(USER_API_SESSION_KEY);
	}
	
	public boolean isSubdialog(){
		return mSettings.isSubdialog();
	}
	
	/**
	 * Gets the maintainer of the application.
	 * 
	 * @return The maintainer
	 */
	public String getMaintainer(){ return mSettings.getMaintainer(); }
	
	public void setMaintainer(String maintainer){
		ensureSessionSpecificSettings();
		mSettings.setMaintainer(maintainer);
		// A field of this object changed, so it is stored again under SESSION_KEY. Every setter of
		// a plain field below does the same.
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Get the document language for this application.
	 */
	public String getDocumentLanguage(){
		return mSettings.getDocLanguage();
	}
	/**
	 * Return true if we should use the locale property in application-config
	 * in the case where the VoiceXML gateway doesn't provide the header providing
	 * locale.
	 */
	public boolean useDefaultLanguageForNull(){
		return mSettings.useDefaultLanguageForNull();
	}
	
	/**
	 * Set the document language for this session.
	 * 
	 * @param language
	 */
	public void setDocumentLanguage(String language){
		ensureSessionSpecificSettings();
		mSettings.setDocLanguage(language);
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Gets the document encoding for this application.
	 * 
	 * @return
	 */
	public String getDocumentEncoding(){
		return mSettings.getDocEncoding();
	}
	
	/**
	 * Sets the document encoding for this session.
	 * @param encoding The encoding to use for the application.
	 */
	public void setDocumentEncoding(String encoding){
		ensureSessionSpecificSettings();
		mSettings.setDocEncoding(encoding);
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Gets the text that displays when there is an error with the application.
	 * This is the text from the application settings.
	 * 
	 * @return The error audio message
	 */
	public String getErrorAudioMessage(){ return mSettings.getErrorAudioMessage(); }
	
	/**
	 * Gets the file that displays when there is an error with the application.
	 * 
	 * @return The error audio file
	 */
	public String getErrorAudioFile(){ return mSettings.getErrorAudioFile(); }
	
	/**
	 * Gets the text that is said to the caller if the application is not answering
	 * calls at this time.
	 * 
	 * @return The suspended audio message
	 */
	public String getSuspendedAudioMessage(){ return mSettings.getSuspendedAudioMessage(); }
	
	/**
	 * Gets the file that is played to the caller if the application is not answering
	 * calls at this time.
	 * 
	 * @return The suspended audio file
	 */
	public String getSuspendedAudioFile(){ return mSettings.getSuspendedAudioFile(); }
	
	/**
	 * Gets the initial on hold audio file of the application.
	 * 
	 * @return The initial on hold audio file
	 */
	public String getInitialOnHoldAudioFile(){ return mSettings.getInitialOnHoldAudioFile(); }
	
	/**
	 * Gets the main on hold audio file of the application.
	 * 
	 * @return The main on hold audio file
	 */
	public String getMainOnHoldAudioFile(){ return mSettings.getMainOnHoldAudioFile(); }
	
	/**
	 * Gets the directory that audio files will be found in.
	 * 
	 * @return The default application audio directory
	 */
	public String getDefaultAudioPath(){ return mSettings.getDefaultAudioPath(); }
	
	/**
	 * Sets the path to the default audio directory for this session.
	 * 
	 * @param path The new path to the default application audio path
	 */
	public void setDefaultAudioPath(String path){
		ensureSessionSpecificSettings();
		mSettings.setDefaultAudioPath(path);
		try
		{
			// On VException the previous mPref is kept even though the audio path in the settings
			// has already changed.
			mPref= new VPreference(mSettings.getVoiceBrowser(), path);
		}
		catch(VException ve){}
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Gets the session timeout.
	 * 
	 * @return The session timeout.
	 */
	public int getSessionTimeout(){ return mSettings.getSessionTimeout(); }
	
	/**
	 * Sets the session timeout value to a custom value.
	 * 
	 * @param timeout
	 */
	public void setSessionTimeout(int timeout){
		ensureSessionSpecificSettings();
		mSettings.setSessionTimeout(timeout);
		// The timer is reset, and the value is also written as a string under "lanrenorTimeout",
		// the attribute setHttpSession parses to restart the timer.
		TimeoutManager.getInstance().resetStamp(httpSessionId,timeout);
		mSession.setAttribute("lanrenorTimeout",
				Integer.toString(timeout));
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Returns the cache settings set for this application.
	 * 
	 * @return One of the caching settings.
	 */
	public String getCaching(){ return mSettings.getCaching(); }
	
	/**
	 * Get the voice browser doctype for this application.
	 * 
	 * @return	The voice browser doctype
	 */
	public String getVoiceBrowser(){ return mSettings.getVoiceBrowser(); }
	
	/**
	 * Get the user management data store path
	 * 
	 * @return	The path to the user management data store
	 */
	public String getUserManagementDB(){ return mSettings.getUserManagementDB(); }
	
	/**
	 * Gets the user management JNDI name
	 * 
	 * @return	the JNDI name for the UserManagement datasource
	 */
	public String getUserManagementJNDI(){ return mSettings.getUserManagementJNDI(); }
	
	/**
	 * Get the name of the class to run at the start of a call to this application
	 * 
	 * @return	The start call class name
	 */
	public String getOnStartCallClass(){ return mSettings.getOnStartCallClass(); }
	
	/**
	 * Get the URI of the class to run at the start of a call to this application
	 * 
	 * @return	The start call URI name
	 */
	public String getOnStartCallURI() 
		{ return mSettings.getOnStartCallURI(); }
	
	/**
	 * Get if we should run the start call qualifier class in a separate thread.
	 * 
	 * @return	The boolean which indicates if we run in background
	 */
	public boolean getOnStartCallBackground() { 
		return mSettings.getOnStartCallBackground(); 
	}
	
	/**
	 * Get the name of the class to run at the end of a call to this application
	 * 
	 * @return	The end call class name
	 */
	public String getOnEndCallClass(){ return mSettings.getOnEndCallClass(); }
	
	/**
	 * Get the URI of the class to run at the end of a call to this application
	 * 
	 * @return	The end call URI name
	 */
	public String getOnEndCallURI(){ return mSettings.getOnEndCallURI(); }
	
	/**
	 * Get all the variables associated with the root document.
	 * 
	 * @return Map of all the root document variables
	 */
	public HashMap<String,String> getRootDocumentVariables()
	{
		return mSettings.getVxmlVariables();
	}
	
	/**
	 * Get all the properties associated with the root document.
	 * 
	 * @return Map of all the root document properties
	 */
	public HashMap<String,String> getRootDocumentProperties()
	{
		return mSettings.getVxmlProperties();
	}
	
	/**
	 * Get all the javascripts associated with the root document.
	 * 
	 * @return List of all the root document javascripts
	 */
	public ArrayList<String> getRootDocumentJavascripts()
	{
		return mSettings.getJavascripts();
	}

	/**
	 * Gets the application classes that should be run when the application starts.
	 * 
	 * @return	The start application class names
	 */
	public String[] getOnStartAppClasses(){ return mSettings.getOnStartAppClasses(); }
	
	/**
	 * Gets the application classes that should be run when the application ends.
	 * 
	 * @return	The end application class names
	 */
	public String[] getOnEndAppClasses(){ return mSettings.getOnEndAppClasses(); }

	/**
	 * Set the voice browser doctype for this application
	 * 
	 * @param  browser
	 */
	public void setVoiceBrowser( String browser ) throws LanrenorException
	{
		ensureSessionSpecificSettings();
		try
		{
			// The new VPreference is built before the setting changes. If VPreference rejects the
			// browser, the browser setting and mPref keep their values and the failure surfaces as
			// LanrenorException.
			mPref = new VPreference(browser, mSettings.getDefaultAudioPath());
		}
		catch(VException ve)
		{
			throw new LanrenorException(ve.getMessage(), ve);
		}
		mSettings.setVoiceBrowser(browser);
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Set a variable to be written at the root document
	 * 
	 * @param name 	The variable name
	 * @param value	The variable value
	 */
	public void addRootDocumentVariable(String name, String value)
	{
		ensureSessionSpecificSettings();
		mSettings.addVxmlVariable(name, value);
		mSession.setAttribute(SESSION_KEY, this);
	}

	/**
	 * Set a property to be written at the root document
	 * 
	 * @param name 	The property name
	 * @param value	The property value
	 */
	public void addRootDocumentProperty(String name, String value)
	{
		ensureSessionSpecificSettings();
		mSettings.addVxmlProperty(name, value);
		mSession.setAttribute(SESSION_KEY, this);
	}

	/**
	 * Set a javascript to be written at the root document
	 * 
	 * @param javascript 	The javascript to write to the root document
	 */
	public void addRootDocumentJavascript(String javascript)
	{
		ensureSessionSpecificSettings();
		mSettings.addJavascript(javascript);
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Delete the specified variable from the root document variables.
	 * 
	 * @param name Name of the variable to remove.
	 */
	public void deleteRootDocumentVariable(String name) {
		ensureSessionSpecificSettings();
		mSettings.deleteVxmlVariable(name);
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Delete all root document variables.
	 */
	public void deleteAllRootDocumentVariables() {
		ensureSessionSpecificSettings();
		mSettings.deleteAllVxmlVariables();
		mSession.setAttribute(SESSION_KEY, this);
	}

	/**
	 * Delete the specified property from the root document properties.
	 * 
	 * @param name Name of the property to remove.
	 */
	public void deleteRootDocumentProperty(String name) {
		ensureSessionSpecificSettings();
		mSettings.deleteVxmlProperty(name);
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Delete all root document properties.
	 */
	public void deleteAllRootDocumentProperties() {
		ensureSessionSpecificSettings();
		mSettings.deleteAllVxmlProperties();
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Delete the javascript at the specified index.
	 * 
	 * @param 	index	Index of the javascript to remove.
	 */
	public void deleteRootDocumentJavascript(int index) {
		ensureSessionSpecificSettings();
		mSettings.deleteJavascript(index);
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Delete all root document javascript.
	 */
	public void deleteAllRootDocumentJavascripts() {
		ensureSessionSpecificSettings();
		mSettings.deleteAllJavascripts();
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Gets the vxml file information.
	 * 
	 * @return 	VPreference object
	 */
	public VPreference getPreference(){
		return mPref;
	}
	
	/**
	 * customVxmlResponse is transient, so it is not part of a serialized copy of this object; the
	 * string form set by the other overload is.
	 */
	public void setCustomVxmlResponse(VMain customVxmlResponse){
		this.customVxmlResponse = customVxmlResponse;
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Determine how a call ended using this method.  Returns null if it has
	 * not been set.
	 * 
	 * @return How the call ended
	 */
	public String getHowCallEnded(){
		return howEnd;
	}
	
	/**
	 * Gets the value indicating the specific way in which the call ended.
	 * 
	 * @return The String object describing how the call ended.
	 */
	public String getCallResult() { 
		return callResult; 
	}
	
	/**
	 * Set an element variable value.
	 * 
	 * @param	variableName	variableName to set the value to
	 * @param	variableValue	value to set the variable to, null will remove the variable
	 */
	public void setElementData(String variableName, String variableValue ) throws LanrenorException {
	        // Defaults to PD_STRING and no logging. Because log is false, writing a variable
	        // through this method also removes an existing logging mark for it.
	        this.setElementData(variableName, variableValue, 
                    PD_STRING, false);
	}
	
	/**
	 * Set an element variable value.
	 * 
	 * @param variableName variable name to set the value to
	 * @param variableValue value to set the variable to, null will remove the variable
	 * @param variableType type of the variable.  Must be one of the PD_STRING,
	 * PD_INT, PD_FLOAT, or PD_BOOLEAN variables from ElementDataTypes 
	 * @param log whether or not to log the element data value to the logger database
	 */
	public void setElementData(String variableName, String variableValue, 
            int variableType, boolean log) throws LanrenorException {
        
            // Both checks throw before the map or the log list is touched.
            if (variableName == null)
            {
                throw new LanrenorException("The variableName parameter cannot be null " +
                                          "when setting element data.");
            }
            
            // 0 to 3 are the four element data types
            if (variableType != PD_STRING && variableType != PD_INT &&
                    variableType != PD_FLOAT && variableType != PD_BOOLEAN)
            {
                throw new LanrenorException("Invalid type for element data variable " +
                        variableName + ".  Element data type must be PD_STRING, " + 
                        "PD_INT, PD_FLOAT or PD_BOOLEAN.");
            }
		
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		// Element data keys are the element name, the separator and the variable name. Element
		// "Menu" with variable "choice" gives "Menu_===_choice". Every reader in this class splits
		// keys on that layout. With no current element set, string concatenation makes the prefix
		// "null".
		String key = tCurrentElement + DATA_SEPARATOR + variableName;
		
		Vector<String> tElementLog = getSessionLogElementData();
		HashMap<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		
		boolean changeToElementLog=true;
		
		// A null value deletes the variable from the data map and from the log list alike.
		if (variableValue == null)
		{
			synchronized (elementDataMap)
			{
				elementDataMap.remove(key);
				mSession.setAttribute(ELEMENT_DATA_MAP_SESSION_KEY, elementDataMap);
			}
			
			synchronized (tElementLog)
			{
				tElementLog.remove(key);
				
				if(changeToElementLog)
					mSession.setAttribute(LOG_ELEMENT_DATA_SESSION_KEY, tElementLog);
			}
		}
		else
		{
			ElementDataStore pub = new ElementDataStore(variableValue, variableType);
			

			synchronized (elementDataMap)
			{
				elementDataMap.put(key, pub);
				mSession.setAttribute(ELEMENT_DATA_MAP_SESSION_KEY, elementDataMap);
			}
			
			synchronized (tElementLog)
			{
				// With log false the key is taken off the log list, so writing a value again
				// without logging unmarks it.
				if (log)
				{
					// A key already in the log list is not added twice. In that case the list is
					// unchanged and is not stored back.
					if (!tElementLog.contains(key)) 
                        tElementLog.add(key);
                    else 
                        changeToElementLog=false;
                }
                else 
                    tElementLog.remove(key);
                
                if(changeToElementLog)
                    mSession.setAttribute(LOG_ELEMENT_DATA_SESSION_KEY, tElementLog);
            }
		}
    }
	
	/**
	 * Renames an element data variable to a new variable name.  This is
	 * handy if you just want to rename the element data variable without
	 * having to read its value and delete/write with a new name and the
	 * same value.
	 * 
	 * @param oldName Old element data name
	 * @param newName New element data name
	 * @throws LanrenorException if no element data is set with the oldName
	 */
	public void renameElementData( String oldName, String newName ) 
    	throws LanrenorException 
    {
		
        String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		
		HashMap<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		Vector<String> tElementLog = getSessionLogElementData();

		String oldKey = tCurrentElement + DATA_SEPARATOR + oldName;
		String newKey = tCurrentElement + DATA_SEPARATOR + newName;
		
		// Change the key and remove it from the map.
		synchronized (elementDataMap)
		{
			// Throws before any change, so a missing old name leaves both the map and the log list
			// as they were.
			if (!elementDataMap.containsKey(oldKey)) 
			{
			    throw new LanrenorException("The variable " + oldName + " does not " +
                                          "exist in element " + tCurrentElement);
            }
            // An existing variable under newName is overwritten. Renaming to the same name removes
            // and puts back the same entry.
            ElementDataStore elemData = elementDataMap.remove(oldKey);
            elementDataMap.put(newKey, elemData);
			mSession.setAttribute(ELEMENT_DATA_MAP_SESSION_KEY, elementDataMap);
		}
		
		// Make sure that if the variable was logged, then we will log the
		// new name as well.
		synchronized (tElementLog)
		{
            // Vector.remove returns whether the key was present, so the logging mark moves to the
            // new key only if the old key carried it.
            boolean log = tElementLog.remove(oldKey);
            if (log) 
            {
                tElementLog.add(newKey);
			}
            mSession.setAttribute(LOG_ELEMENT_DATA_SESSION_KEY, tElementLog);
        }
    }
	
	/**
	 * Sets an action flag for call records.
	 */
	public void setActionFlag() {
		CallRecord.Flag flag = null;
		HashMap<String, CallRecord.Flag> tActionFlags = getSessionActionFlags();
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);

		try {
			flag = new CallRecord.Flag(tCurrentElement, new Date());
		} catch (UserException ignore) {
			// No current element: no flag to raise
			return;
		}

		// Flags are keyed by element, so a second call from the same element replaces the earlier
		// flag and its date.
		tActionFlags.put(tCurrentElement, flag);
		EventFactory.handleElementFlag(this, tCurrentElement);
		mSession.setAttribute(ACTION_FLAGS_SESSION_KEY, tActionFlags);
	}
	
	/**
	 * This will invalidate the current object representing the current session 
	 * Still causes the session to drop (generate the caller hangup), but does 
	 * not run VoiceXML
	 */
	public void invalidateSession() { 
		invalidated = true; 
	}
	
	/**
	 * This will invalidate the current object representing the current session
	 * and allow or force it to immediately return to the application.  The 
	 * session is stopped immediately and control is immediately transferred to
	 * the application.
	 * 
	 * @param	ivrToContinue	Determine if we should keep processing using 			
	 * 							this application.
	 */
	public void invalidateSession(boolean ivrToContinue) {
		invalidated = true;
		invalidatedToReturn = ivrToContinue;
	}
	
	/**
	 * Get the loaded action element config mapping.
	 * 
	 * @return A mapping between an action name and the element configuration.
	 */
	public ActionElementConfig getActionElementConfig()
	{
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		// The config maps are transient and start empty after deserialization. The loaded-name
		// sets in the session are kept, so previouslyLoaded... can be true while this getter
		// returns null.
		return mActionElementConfigMap.get(tCurrentElement);
	}
	
	/**
	 * Add a loaded action element config mapping.
	 * 
	 * @param	anActionElementConfig	The action element config we're adding.
	 */
	public void setActionElementConfig(ActionElementConfig anActionElementConfig)
	{
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		
		// The config object is held only in this JVM. The session receives only the element name
		// in the loaded set.
		mActionElementConfigMap.put(tCurrentElement, anActionElementConfig);
		HashSet<String> tLoadedActionElementConfigs = getSessionLoadedActionConfig();
		tLoadedActionElementConfigs.add(tCurrentElement);
		mSession.setAttribute(LOADED_ACTION_CONFIG_SESSION_KEY, tLoadedActionElementConfigs);
	}
	
	/**
	 * Get the loaded decision element config mapping.
	 * 
	 * @return A mapping between a decision name and the element configuration.
	 */
	public DecisionElementConfig getDecisionElementConfig()
	{
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		return mDecisionElementConfigMap.get(tCurrentElement);
	}
	
	/**
	 * Add a loaded decision element config mapping.
	 * 
	 * @param	aDecisionElementConfig	The decision element config we're adding.
	 */
	public void setDecisionElementConfig(DecisionElementConfig aDecisionElementConfig)
	{
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		
		mDecisionElementConfigMap.put(tCurrentElement, aDecisionElementConfig);
		HashSet<String> tLoadedDecisionElementConfigs = getSessionLoadedDecisionConfig();
		tLoadedDecisionElementConfigs.add(tCurrentElement);
		
		mSession.setAttribute(LOADED_DECISION_CONFIG_SESSION_KEY, tLoadedDecisionElementConfigs);
	}
	
	/**
	 * Gets the loaded web-services element config mapping.
	 * 
	 * @return A mapping between a dispatch name and the element configuration.
	 */
	public WebservicesElementConfig getWebservicesElementConfig()
	{
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		return mWebservicesElementConfigMap.get(tCurrentElement);
	}
	
	/**
	 * Add a loaded web-services element config mapping.
	 * 
	 * @param	aWebservicesElementConfig	The web-services element config we're adding.
	 */
	public void setWebservicesElementConfig(WebservicesElementConfig aWebservicesElementConfig)
	{
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);

		mWebservicesElementConfigMap.put(tCurrentElement, aWebservicesElementConfig);
		HashSet<String> tLoadedWebservicesElementConfigs = getSessionLoadedWebservicesConfig();
		tLoadedWebservicesElementConfigs.add(tCurrentElement);

		mSession.setAttribute(LOADED_WEBSERVICES_CONFIG_SESSION_KEY, tLoadedWebservicesElementConfigs);
	}
		
	/**
	 * Get all of the scratch data that has been set for the current element
	 * 
	 * @return Map of all scratch data of the current element
	 */
	public HashMap<String,Object> getAllScratchData()
	{
		HashMap<String,Object> map = new HashMap<String,Object>();
		HashMap<String, Object> scratchData = getSessionScratchData();
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		
		for (Map.Entry<String, Object> entry: scratchData.entrySet())
		{
			String key = entry.getKey();
			if (key.startsWith(tCurrentElement + DATA_SEPARATOR))
			{
				map.put(key.substring((tCurrentElement + DATA_SEPARATOR).length()), entry.getValue());
			}
		}
		return map;
	}
	
	/**
	 * Get scratch data set for the current element.  Scratch data is the same
	 * as element data except that it does not have to be a string value and it
	 * is not logged.
	 * 
	 * @param aKey Key to search scratch map to find a value
	 * @return The value for the passed in value or null if it is not found
	 */
	public Object getScratchData(String aKey)
	{
		HashMap<String,Object> tScratchMap = getSessionScratchData();
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		// Scratch keys carry the current element as a prefix, so only data set while that element
		// was current is visible.
		return tScratchMap.get(tCurrentElement + DATA_SEPARATOR + aKey);
	}
	
	/**
	 * Get the VoiceXML history of the element.
	 * 
	 * @return The VoiceXML history.
	 */
	public String getVoiceXMLHistory() {
		return (String)mSession.getAttribute(VXML_HISTORY_SESSION_KEY);
	}
	
	/**
	 * Get the loaded voice element config mapping.
	 * 
	 * @return A mapping between an a voice config name and the element configuration.
	 */
	public VoiceElementConfig getVoiceElementConfig(){
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		return mVoiceElementConfigMap.get(tCurrentElement);
	}
	
	/**
	 * Add a loaded voice element config mapping.
	 * 
	 * @param	aVoiceElementConfig	The voice element config we're adding.
	 */
	public void setVoiceElementConfig(VoiceElementConfig aVoiceElementConfig){
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		
		mVoiceElementConfigMap.put(tCurrentElement, aVoiceElementConfig);
		HashSet<String> tLoadedVoiceElementConfigs = getSessionLoadedVoiceConfig();
		tLoadedVoiceElementConfigs.add(tCurrentElement);
		mSession.setAttribute(LOADED_VOICE_CONFIG_SESSION_KEY, tLoadedVoiceElementConfigs);
	}
	
	/**
	 * Sets scratch data for a specific element.  Scratch data is usually used 
	 * to share objects within a element, but it can be used anyway you wish.
	 * A null value removes the data.
	 * 
	 * @param aKey	key used to store data for later lookup
	 * @param aValue The object to store to memory
	 */
	public void setScratchData(String aKey, Object aValue){
		// A null value removes the key instead of storing null.
		if (aValue == null) { 
			removeScratchData(aKey);
		} else {
			HashMap<String,Object> scratchData = getSessionScratchData();
			String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
			scratchData.put(tCurrentElement + DATA_SEPARATOR + aKey, aValue);
			
			mSession.setAttribute(SCRATCH_DATA_SESSION_KEY, scratchData);
		}
	}
	
	/**
	 * Removes scratch data from this for a particular element.
	 * 
	 * @param 	aKey Key to remove
	 */
	public void removeScratchData(String aKey){
		HashMap<String,Object> scratchData = getSessionScratchData();
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		scratchData.remove(tCurrentElement + DATA_SEPARATOR + aKey);
		mSession.setAttribute(SCRATCH_DATA_SESSION_KEY, scratchData);
	}
	
	/**
	 * Remove all the scratch data that was set for the current element.
	 */
	@SuppressWarnings("unchecked")
	public void removeScratchData()
	{
		HashMap<String,Object> scratchData = getSessionScratchData();
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		// The keys are copied first because removing from a HashMap while iterating its key set
		// directly throws ConcurrentModificationException.
		Object[] keys = scratchData.keySet().toArray();
		String key = null;
		for(int i = 0; i < keys.length; i++)
		{
			key = (String)keys[i];
			if(key.startsWith(tCurrentElement + DATA_SEPARATOR))
			{
				scratchData.remove(key);
			}
		}
		mSession.setAttribute(SCRATCH_DATA_SESSION_KEY, scratchData);
	}
	
	/**
	 * Retrieves the 3 digit area code, portion of the callers telephone number.
	 * If the telephone number has less than 10 digits, "NA" is returned. 
	 * 
	 * @return	The callers 3 digit area code, or "NA".
	 */
	public String getAreaCode() { return mAreaCode; }
	
	/**
	 * Retrieves the 3 digit exchange code portion of the callers telephone number.
	 * If the telephone number has less than 10 digits, "NA" is returned.
	 * 
	 * @return	The callers 3 digit exchange code, or "NA".
	 */
	public String getExchange() { return mExchange; }
	
	/**
	 * Retrieves the call ID for this call.
	 * 
	 * @return	The call id associated with this call.
	 */
	public String getCallId() { return mCallId; }
	
	/**
	 * Sets the database call ID.
	 * 
	 * @param callID
	 */
	public void setDatabaseCallID(Integer callID){mDatabaseCallID=callID; 
		mSession.setAttribute(SESSION_KEY, this); };
	
	/**
	 * Gets the database call ID.
	 */
	public Integer getDatabaseCallID(){return mDatabaseCallID;};
	public void setInsideVoiceElement(boolean setting) { mInsideVoiceElement = setting; 
		mSession.setAttribute(SESSION_KEY, this);}
	public boolean isInsideVoiceElement() { return mInsideVoiceElement; }
	public void setInsideVxmlInsertElement(boolean setting) { mInsideVxmlInsertElement = setting; 
	mSession.setAttribute(SESSION_KEY, this);}
	
	public void setRequestEncoding(String requestEncoding) {
		this.mRequestEncoding = requestEncoding;
		mSession.setAttribute(SESSION_KEY, this);
	}
	public String getRequestEncoding() { return mRequestEncoding; }
	
	public boolean isInsideVxmlInsertElement() { return mInsideVxmlInsertElement; }
	
	public void setAppCalledAsSubdialog(boolean calledAsSubdialog){ appCalledAsSubdialog = calledAsSubdialog;
	mSession.setAttribute(SESSION_KEY, this);}
	
	public boolean isAppCalledAsSubdialog(){ return appCalledAsSubdialog; }
	
	/**
	 * Retrieves application element configurations for this controller object
	 * 
	 * @return	VoiceElementData object
	 */
	public VoiceElementData getVoiceElementData() { return new VoiceElementData(this); }
	
	/**
	 * Retrieves action element configurations for this controller object
	 * 
	 * @return	ActionElementData object
	 */
	public ActionElementData getActionElementData() { return new ActionElementData(this); }
	
	/**
	 * Retrieves decision element configurations for this controller object
	 * 
	 * @return	DecisionElementData object
	 */
	public DecisionElementData getDecisionElementData() { return new DecisionElementData(this); }
	
	/**
	 * Retrieves web-services element configurations for this controller object
	 * 
	 * @return WebservicesElementData object
	 */
	public WebservicesElementData getWebservicesElementData() {
		return new WebservicesElementData(this);
	}
	
	/**
	 * Retrieves the way the application works with the element.
	 * 
	 * @return	ElementAPI object
	 */
	public ElementAPI getElementAPI() { return new ElementAPI(this); }
	
	/**
	 * Retrieves the way an application action works.
	 * 
	 * @return ActionAPI object
	 */
	public ActionAPI getActionAPI() {
		return new ActionAPI(this); 
	}
	
	/**
	 * Retrieves the api for interacting with an application start method.
	 * 
	 * @return	CallStartAPI object
	 */
	public CallStartAPI getCallStartAPI() { return new CallStartAPI(this); }
	
	/**
	 * Retrieves the api for interacting with an application end method.
	 * 
	 * @return	CallEndAPI object
	 */
	public CallEndAPI getCallEndAPI() { return new CallEndAPI(this); }
	
	public boolean errorAudioMessageContainsSSML() {
		return mSettings.errorAudioMessageContainsSSML();
	}
	
	public boolean suspendedAudioMessageContainsSSML() {
		return mSettings.suspendedAudioMessageContainsSSML();
	}
	
	public void setCurrentElement(String aCurrentElement) { 
		mSession.setAttribute(CURRENT_ELEMENT_SESSION_KEY, aCurrentElement); 
		if(mPref != null){
			mPref.setElementName(aCurrentElement);
		}
	}
	
	public String getCurrentElementTime() { 
		return (String) mSession.getAttribute(CURRENT_ELEMENT_TIME_SESSION_KEY); 
	}
	
	public void setCurrentElementTime(String aCurrentElementTime) { 
		mSession.setAttribute(CURRENT_ELEMENT_TIME_SESSION_KEY, aCurrentElementTime);  
	}
	
	public void setCurrentVxmlInsertElement(VxmlInsertElement aCurrentVxmlInsertElement) { 
		mSession.setAttribute(CURRENT_VXML_INSERT_SESSION_KEY, aCurrentVxmlInsertElement);  
	}
	
	public VxmlInsertElement getCurrentVxmlInsertElement() { 
		return (VxmlInsertElement)mSession.getAttribute(CURRENT_VXML_INSERT_SESSION_KEY); 
	}
	
	public boolean triedDefaultErrorAudio() { return mTriedDefaultErrorAudio; }
	
	public void setTriedDefaultErrorAudio( boolean tried ) { mTriedDefaultErrorAudio = tried;
	mSession.setAttribute(SESSION_KEY, this);}
	
	public boolean triedErrorVoiceElement() { return mTriedErrorVoiceElement; }
	
	public void setTriedErrorVoiceElement( boolean tried ) {mTriedErrorVoiceElement = tried;
	mSession.setAttribute(SESSION_KEY, this); }
	
	public boolean finishedErrorVoiceElement() { return mFinishedErrorVoiceElement; }	
	
	public void setFinishedErrorVoiceElement( boolean finished ) { 
		mFinishedErrorVoiceElement = finished; 
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	public Integer getOrder(){ return order; }
	
	public void addToElementHistory(String aHistory) {
		ArrayList<String> tElementHistory = getSessionElementHistory();
		tElementHistory.add(aHistory);
		mSession.setAttribute(ELEMENT_HISTORY_SESSION_KEY, tElementHistory);
	}
	
	public ReadOnlyList getElementHistory(HttpSession mSession) {
		return new ReadOnlyList(getSessionElementHistory());
	}
	
	public void addToVoiceXMLHistory(String aHistory) {
		String tVoiceXMLHistory = (String)mSession.getAttribute(VXML_HISTORY_SESSION_KEY);
		// The history grows by concatenation until clearVoiceXMLHistory resets it to an empty
		// string.
		tVoiceXMLHistory = tVoiceXMLHistory + aHistory;
		mSession.setAttribute(VXML_HISTORY_SESSION_KEY, tVoiceXMLHistory);
	}
	
	public void clearVoiceXMLHistory() {
		mSession.setAttribute(VXML_HISTORY_SESSION_KEY, "");
	}
	
	public void addToExitStateHistory(String aHistory) {
		ArrayList<String> tExitStateHistory = getSessionExitStateHistory();
		tExitStateHistory.add(aHistory);
		mSession.setAttribute(EXIT_STATE_HISTORY_SESSION_KEY, tExitStateHistory);
	}
	
	public void addToExitStateHistory(String aHistory, HttpSession mSession) {
		ArrayList<String> tExitStateHistory = getSessionExitStateHistory();
		tExitStateHistory.add(aHistory);
		mSession.setAttribute(EXIT_STATE_HISTORY_SESSION_KEY, tExitStateHistory);
	}
	
	public ReadOnlyList getExitStateHistory(HttpSession mSession) {
		return new ReadOnlyList(getSessionExitStateHistory());
	}
	
	/**
	 * The live key set of the session-held map, so removing from it removes element data.
	 */
	public Set<String> getElementDataKeySet(){ return getSessionElementDataMap().keySet(); }
	
	public HashMap<String, ElementDataStore> getElementDataMap() {
		return getSessionElementDataMap();
	}
	
	public Set<String> getLogElementDataKeySet(){ 
		// A copy, so changes to the returned set do not touch the log list.
		return new HashSet<String>(getSessionLogElementData()); 
	}
	
	public static String getElementData( String elementName, String variableName, 
			Map<String, ElementDataStore> aPublicMap ) {
		ElementDataStore pub = aPublicMap.get(elementName + DATA_SEPARATOR + variableName);
		if (pub != null) {
			return pub.value;
		}
		return null;
	}
	
	
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getSessionDataMap() {
		return (HashMap<String, Object>) mSession.getAttribute(SESSION_DATA_MAP_SESSION_KEY);
	}
	
	public Set<String> getSessionDataKeySet() {
		HashMap<String, Object> sessionDataMap = getSessionDataMap();
		synchronized (sessionDataMap)
		{
			return sessionDataMap.keySet();
		}
	}
	
	public static Object getSessionData( String key, Map<String, Object> sessionMap ) {
		return sessionMap.get(key);
	}
	
	public boolean previouslyLoadedVoiceElementConfig(){
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		HashSet<String> tLoadedVoiceElementConfigs = getSessionLoadedVoiceConfig();
		return tLoadedVoiceElementConfigs.contains(tCurrentElement);
	}
	
	public void removeVoiceElementConfig(){
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		mVoiceElementConfigMap.remove(tCurrentElement);
		HashSet<String> tLoadedVoiceElementConfigs = getSessionLoadedVoiceConfig();
		tLoadedVoiceElementConfigs.remove(tCurrentElement);
		mSession.setAttribute(LOADED_VOICE_CONFIG_SESSION_KEY, tLoadedVoiceElementConfigs);
	}
	
	public boolean previouslyLoadedActionElementConfig() {
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		HashSet<String> tLoadedActionElementConfigs = getSessionLoadedActionConfig();
		return tLoadedActionElementConfigs.contains(tCurrentElement);
	}
	
	public void removeActionElementConfig(){
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		mActionElementConfigMap.remove(tCurrentElement);
		HashSet<String> tLoadedActionElementConfigs = getSessionLoadedActionConfig();
		tLoadedActionElementConfigs.remove(tCurrentElement);
		mSession.setAttribute(LOADED_ACTION_CONFIG_SESSION_KEY, tLoadedActionElementConfigs);
	}
	
	public boolean previouslyLoadedDecisionElementConfig() {
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		HashSet<String> tLoadedDecisionElementConfigs = getSessionLoadedDecisionConfig();
		return tLoadedDecisionElementConfigs.contains(tCurrentElement);
	}
	
	public boolean previouslyLoadedWebservicesElementConfig() {
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		Set<String> tLoadedWebservicesElementConfigs = getSessionLoadedWebservicesConfig();
		return tLoadedWebservicesElementConfigs.contains(tCurrentElement);		
	}
	
	public void removeDecisionElementConfig(){
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		mDecisionElementConfigMap.remove(tCurrentElement);
		HashSet<String> tLoadedDecisionElementConfigs = getSessionLoadedDecisionConfig();
		tLoadedDecisionElementConfigs.remove(tCurrentElement);
		mSession.setAttribute(LOADED_DECISION_CONFIG_SESSION_KEY, tLoadedDecisionElementConfigs);
	}
	
	public void removeWebservicesElementConfig(){
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		mWebservicesElementConfigMap.remove(tCurrentElement);
		HashSet<String> tLoadedWebservicesElementConfigs = getSessionLoadedWebservicesConfig();
		tLoadedWebservicesElementConfigs.remove(tCurrentElement);
		mSession.setAttribute(LOADED_WEBSERVICES_CONFIG_SESSION_KEY, tLoadedWebservicesElementConfigs);
	}
	
	/**
	 * Determines whether or not an element data is to be logged.  If the list of names of
	 * element data variables contains a variable, then it will be logged 
	 * when logLogData is called.
	 * 
	 * @param elementName name of the element in which elementData resides
	 * @param variableName name of the element data variable to determine if it is to be 
	 * logged
	 * @return true if the called element data variable is logable.  False otherwise.
	 * @throws LanrenorException if the variable does not exist 
	 */
	public boolean isLogable(String elementName, String variableName) throws LanrenorException {
		String key = elementName + DATA_SEPARATOR + variableName;

		HashMap<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		Vector<String> tElementLog = getSessionLogElementData();
		
		synchronized (elementDataMap)
		{
			ElementDataStore pub = elementDataMap.get(key);
			if (pub == null)
			{
				throw new LanrenorException("The variable " + variableName + " does not exist in element " + elementName);
			}
			// A variable missing from the element data throws even when its key is still in the
			// log list.
			return tElementLog.contains(key);
		}
	}
	
	/**
	 * Logs element data for a particular element.  All element data marked for
	 * logging is sent to the loggers and removed from the log list.
	 * 
	 * @param element element who's data is to be logged
	 */
	public void logLogData(String element)
	{
		Vector<String> tElementLog = getSessionLogElementData();
		HashMap<String, ElementDataStore> elementDataMap = getSessionElementDataMap();
		
		// Works on a snapshot of the log list. Keys of this element are sent to the loggers and
		// dropped from the list. All other keys are carried into a new list that replaces the old
		// one, so each marked variable is logged once per call to this method.
		Object[] keys = tElementLog.toArray();
		
		Vector<String> newElementLog = new Vector<String>();
		String theElementKey = element + DATA_SEPARATOR;
		int theElementKeyLen = theElementKey.length();
		
		ArrayList<String> elementDataNames = new ArrayList<String>();
		ArrayList<String> elementDataValues = new ArrayList<String>();
		ArrayList<Integer> elementDataTypes = new ArrayList<Integer>();
		
		for (int i = 0; i < keys.length; i++)
		{
			String currentKey = (String)keys[i];
			if (currentKey.startsWith(theElementKey))
			{
				String currentVarName = currentKey.substring(theElementKeyLen);
				ElementDataStore store = elementDataMap.get(currentKey);
				elementDataNames.add(currentVarName);
				elementDataValues.add(store.value);
				elementDataTypes.add(Integer.valueOf(store.type));
			}
			else
			{
				newElementLog.add(currentKey);
			}
		}

		// Names, values and types line up by index. When no key matches, the loggers are still
		// called, with empty lists.
		EventFactory.handleElementData(this, element, elementDataNames, elementDataValues, 
                elementDataTypes);
		mSession.setAttribute(LOG_ELEMENT_DATA_SESSION_KEY, newElementLog);
	}
	
	/**
	 * Sets the result of the call.
	 * 
	 * @param callResult : call result to set 
	 */
	public void setCallResult(String callResult) {this.callResult = callResult; 
		mSession.setAttribute(SESSION_KEY, this);}
	
	/**
	 * Use this method to set how the call ended and the call result.
	 * 
	 * @param howEnd
	 * @param callResult
	 */
	public void setHowCallEnded(String howEnd, String callResult){
		this.howEnd = howEnd;
		this.callResult = callResult;
	}

	/**
	 * The raw XML string is kept apart from the VMain object and, unlike it, is serialized.
	 */
	public void setCustomVxmlResponse(String customVxmlResponse){ 
		this.customVxmlResponseXMLAPI = customVxmlResponse;
		mSession.setAttribute(SESSION_KEY, this);}
	
	public VMain getCustomVxmlResponse(){ return customVxmlResponse; }
	
	public String getCustomVxmlResponseXMLAPI(){ return customVxmlResponseXMLAPI; }
	
	/**
	 * If the session was invalidated, this will return true, otherwise
	 * it is false.
	 */
	public boolean sessionInvalidated(){ return invalidated; }
	
	/**
	 * If an application invalidated the session, this will give a hint
	 * to getVoiceXML objects on what they should send back.
	 * 
	 * @return	TRUE if it should attempt to restart the call.	
	 */
	public boolean sessionInvalidatedToReturn(){ return invalidatedToReturn; }
	
	/**
	 * Sets the number of ports in use when the caller called this application
	 */
	public void setPortsInUseAtCallStart(){
		// Ports in use plus sessions on hold, taken at the moment of the call, not at creation.
		portsInUse = 
			LicenseManager.getInstance().getPortsInUse() +
			LicenseManager.getInstance().getOnHoldSessions();
		mSession.setAttribute(SESSION_KEY, this);
	}
	
	/**
	 * Gets the number of ports used when the caller called this app
	 */
	public Integer getPortsInUseAtCallStart(){ return portsInUse; }

	/**
	 * @return the list of action flags.
	 */
	public ArrayList<CallRecord.Flag> getActionFlagList() throws LanrenorException 
	{
		HashMap<String, CallRecord.Flag> actionFlags = getSessionActionFlags();
		return new ArrayList<CallRecord.Flag>(actionFlags.values());
	}

	/**
	 * Writes out the settings for this application
	 * 
	 * @param aNode		to write the settings in
	 * @param version	The api number
	 */
	public void settingsToXML(Element aNode, float version) {
		mSettings.toXML(aNode, version);
	}

	
	//*******************************************
	//OBSERVER FOR SESSION TIMEOUTS
	//*******************************************
	@Override
	public void update(Observable o, Object subject)
	{
		TimeoutManager.TimeObject info = (TimeoutManager.TimeObject)subject;
		if(info == null) { return; }
		
		// Every observer receives every timeout notification, so only the instance whose HTTP
		// session id matches acts on it. A null httpSessionId never matches.
		if( (this.httpSessionId!=null) && 
				(httpSessionId.equals(info.sessionID)) ) 
		{
			// Removing the stamp and the observer before invalidating stops this session from
			// being notified again. Otherwise the timeout is logged and the call is ended with a
			// "timeout" result, but only while no "isInEndingState" attribute is set.
			if(info.invalidateWhenTriggered)
			{
				TimeoutManager.getInstance().remove(httpSessionId);
				TimeoutManager.getInstance().deleteObserver(this);
				Controller.invalidateSession(mSession);
			}
			else if(mSession.getAttribute("isInEndingState")==null)
			{
				// Integer division truncates: 150000 ms gives 2 minutes in the message, and
				// anything under 60000 ms gives 0.
				long timeoutInMinutes = info.timeoutInMilliSecs/60000;

				StringBuilder sb = new StringBuilder(32);
				sb.append(SESSION_TIMEOUT_ERROR1);
				sb.append(timeoutInMinutes);
				sb.append(SESSION_TIMEOUT_ERROR2);
				EventFactory.handleWarning(this,
							getCurrentElement(),
							sb.toString()
				);
				EventFactory.handleVXMLSessionTimeout(this,
										getCurrentElement(),
										sb.toString()
								);
				Controller.onEndCall(this,"app_session_complete",
						"timeout",false);
			}
		}
	}
	
	public void setInSession(String name, Object value)
	{
		mSession.setAttribute(name, value);
	}
	

	public void removeSessionAttribute(String attribute)
	{
		mSession.removeAttribute(attribute);
	}
	
	/**
	 * Removes all element data of the current element, including its entries
	 * in the log list.
	 */
	public void removeAllElementData() {
		String tCurrentElement = (String) mSession.getAttribute(CURRENT_ELEMENT_SESSION_KEY);
		
		String strPrefixKey = tCurrentElement+DATA_SEPARATOR;
		HashMap<String,ElementDataStore> elementDataMap = getSessionElementDataMap();
		synchronized (elementDataMap)
		{
			// Deleting through the iterator is what allows removal while walking the key set
			// without ConcurrentModificationException. The log list below is handled the same way.
			Iterator<String> keyIterator=elementDataMap.keySet().iterator();
			while(keyIterator.hasNext())
			{
				String key = keyIterator.next();
				if(key.startsWith(strPrefixKey))
				{
					keyIterator.remove();
				}
			}
			mSession.setAttribute(ELEMENT_DATA_MAP_SESSION_KEY, elementDataMap);
		}

		Vector<String> tElementLog = getSessionLogElementData();
		synchronized (tElementLog)
		{
			Iterator<String> keyLogIterator=tElementLog.iterator();
			while (keyLogIterator.hasNext()) {
				String keyLog = keyLogIterator.next();
				if(keyLog.startsWith(strPrefixKey)) {
					keyLogIterator.remove();
				}
			}
			mSession.setAttribute(LOG_ELEMENT_DATA_SESSION_KEY, tElementLog);
		}		
	}
	
	/******************************** GETTERS ********************************/
	/**
	 * Get the API to work with application information.
	 * 
	 * @return ApplicationAPI object.
	 */
	public ApplicationAPI getApplicationAPI() {
		return new ApplicationAPI(this); 
	}
	
	/**
	 * Get the API to work with logging information.
	 * 
	 * @return LoggerAPI object.
	 */
	public LoggerAPI getLoggerAPI (String loggerInstanceName) {
		return new LoggerAPI(this, loggerInstanceName); 
	}
	
	public void setLoggerWorkingFlag( String loggerInstanceName )
	{
		// The set has its own lock, so adds, removes and checks from different threads do not
		// interleave.
		synchronized(loggerWorkingFlag)
		{
			loggerWorkingFlag.add(loggerInstanceName);
		}
	}
	
	public void unsetLoggerWorkingFlag( String loggerInstanceName )
	{
		synchronized(loggerWorkingFlag)
		{
			loggerWorkingFlag.remove(loggerInstanceName);
		}
	}
	public boolean isLoggerWorkingForThisSession( String loggerInstanceName )
	{
		synchronized(loggerWorkingFlag)
		{
			return loggerWorkingFlag.contains(loggerInstanceName);
		}

	}
	
	/**
	 * Returns the flag which indicates if we are before the app or inside the app.
	 * 
	 * @return
	 */
	public boolean isCallInsideApplication() {
		return callInsideApplication;
	}
	
	public void setInsideApplication(boolean insideApp) 
		{ callInsideApplication = insideApp; }

	public void setSessioninEnding(boolean sessioninEnding) {
		this.sessionInEnding  = sessioninEnding;
	}
	
	public boolean isSessionInEnding() {
		return sessionInEnding;
	}
	
	/**
	 * Used for any logger to be able to store info that will persist and be
	 * retrievable throughout the entire call, until the call is terminated.
	 * 
	 * @param loggerInstanceName The name defined for this instance.
	 * 
	 * @param variableName What to key this on
	 * 
	 * @return The value as an object if it is found
	 */
	public Object getLoggerScratchData(String loggerInstanceName, String variableName)
	{
		HashMap<String, Object> tScratchMap = getSessionLoggerScratchData(loggerInstanceName);
		synchronized(tScratchMap)
		{
			return tScratchMap.get(variableName);
		}

	}
	
	/**
	 * Gets all of the logger scratch data that was sent for the specified logger instance name
	 * 
     * @param loggerInstanceName The name defined for this instance.
	 * @return A map with all the logger scratch data
	 */
	public HashMap<String,Object> getAllLoggerScratchData(String loggerInstanceName) {
		return getSessionLoggerScratchData(loggerInstanceName);
	}
	
	/**
	 * Used for any logger to be able to store info that will persist and be
	 * retrievable throughout the entire call, until the call is terminated.
	 * 
	 * @param loggerInstanceName The name defined for this instance.
	 * 
	 * @param variableName What to key this value on
	 * 
	 * @param variableValue The variable to store for future use
	 */
	public void setLoggerScratchData(String loggerInstanceName, String variableName, Object variableValue)
	{
		// A null value removes the key instead of storing null.
		if(variableValue==null)
		{
			removeLoggerScratchData(loggerInstanceName, variableName);
		}
		else
		{
			HashMap<String,Object> tScratchMap = getSessionLoggerScratchData(loggerInstanceName);
			synchronized(tScratchMap)
			{
				tScratchMap.put(variableName, variableValue);
				setSessionLoggerScratchData(loggerInstanceName, tScratchMap);
			}
		}
	}
	
	/**
	 * Removes the key to value map stored internally by the logger.  
	 * 
	 * @param loggerInstanceName The name defined for this instance.
	 * @param variableName What to remove the value for
	 */
	public void removeLoggerScratchData(String loggerInstanceName, String variableName)
	{
		HashMap<String,Object> tScratchMap = getSessionLoggerScratchData(loggerInstanceName);
		synchronized(tScratchMap)
		{
			tScratchMap.remove(variableName);
			setSessionLoggerScratchData(loggerInstanceName, tScratchMap);
		}
	}
	/**
	 * Removes all scratch data that was set for this logger so far in the call
	 * 
	 * @param loggerInstanceName The name defined for this instance.
	 */
	public void removeAllLoggerScratchData(String  loggerInstanceName)
	{
		HashMap<String,Object> tScratchMap = getSessionLoggerScratchData(loggerInstanceName);
		synchronized(tScratchMap)
		{
			tScratchMap.clear();
			setSessionLoggerScratchData(loggerInstanceName, tScratchMap);
		}
	}
	/**
	 * Returns the instance of the specified application logger.
	 * 
	 * @param loggerInstanceName The name defined for this instance.
	 */
	public ApplicationLoggerBase getLogger(String loggerInstanceName) {
		return LanrenorServerConfiguration.get(this).
				getLogger(loggerInstanceName);
	}
	
	/**
	 * Returns the instance of the specified global logger.
	 * @param loggerInstanceName 
	 *
	 */
	public GlobalLoggerBase getGlobalLogger( String loggerInstanceName) {
		return LanrenorServerConfiguration.getGlobalLogger(loggerInstanceName);
	}
	
	/**
	 * Returns the instances of all application loggers configured for 
	 * the application.
	 */
	public HashMap<String, ApplicationLoggerBase> getLoggers() {
		return LanrenorServerConfiguration.get(this).getLoggers();
	}
	
	/**
	 * Returns the instances of all the global loggers.
	 */
	public HashMap<String, GlobalLoggerBase> getGlobalLoggers () {
		return LanrenorServerConfiguration.getGlobalLoggers();
	}
	
	/**
	 * A utility method that ensures we ain't messing up the other sessions by making sure that 
	 * the session-specific settings exist before a setting is changed.
	 */
	private void ensureSessionSpecificSettings()
	{
		Settings defaultAppSettings = LanrenorServerConfiguration.get(mSession).getSettings();
		// Identity, not equality, decides whether to clone. While mSettings is the very object the
		// application configuration hands out, it is cloned so the change stays with this call.
		// Once cloned, the test fails and later setters edit this call's copy directly. Every
		// settings setter must call this before touching mSettings.
		if (mSettings == defaultAppSettings)
		{
			Settings clonedSettings = mSettings.clone();
			mSettings = clonedSettings;
		}
	}
	
	 // After deserialization, recreate the transient element config maps
	 // and the logger working flags
	private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Only the non-transient fields are written; the collections kept as session attributes
        // are not part of this object's stream.
        out.defaultWriteObject();
    }

	/**
	 * Default deserialization neither restores transient fields nor reruns their initializers, so
	 * the config maps and logger flags are rebuilt empty here. mSession and customVxmlResponse
	 * come back null and mCurrentThreadID comes back as 0 until setHttpSession and
	 * setCurrentThreadID run.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        mVoiceElementConfigMap = new HashMap<String, VoiceElementConfig>();
        mActionElementConfigMap = new HashMap<String, ActionElementConfig>();
        mDecisionElementConfigMap = new HashMap<String, DecisionElementConfig>();
        mWebservicesElementConfigMap = new HashMap<String, WebservicesElementConfig>(16);
        loggerWorkingFlag = new HashSet<String>();
    }	
	
	/**
	 * To make sure that only one thread can work on this session at any given
	 * time.  
	 */
	public synchronized void setCurrentThreadID()
	{
		// This and isCurrentThreadOwner both lock this object, so a check never interleaves with a
		// change of owner.
		mCurrentThreadID = Thread.currentThread().getId();
	}
	
	/**
	 * Throws a MultipleThreadException if another thread owns this session.
	 * 
	 * @exception MultipleThreadException
	 */
	public synchronized void isCurrentThreadOwner()
	throws MultipleThreadException
	{
		// Thread ids are compared, and only the most recently recorded id passes.
		if(mCurrentThreadID!=Thread.currentThread().getId())
			throw new MultipleThreadException(MULTIPLE_THREAD_OWNERS_ERROR);
	}
	
}
