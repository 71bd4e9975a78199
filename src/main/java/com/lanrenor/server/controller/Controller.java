package com.lanrenor.server.controller;

import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.licensing.LicenseManager;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.proxy.EndCallInterface;
import com.lanrenor.server.proxy.StartCallInterface;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.ElementAPI;
import com.lanrenor.server.session.user.CallRecord;
import com.lanrenor.server.session.user.UserAPI;
import com.lanrenor.server.userManagement.UserManagementLoggerAPI;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.DecisionElementBase;
import com.lanrenor.server.voiceElement.ElementBase;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.voiceElement.WebservicesElementBase;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.LanrenorErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs the calls: answers each request of a voice browser with a VoiceXML
 * page, runs the application's call flow from element to element, and ends the calls and
 * invalidates their sessions.
 */
public class Controller {
   /**
    * Session attribute: the parameters of the call's first request that are not call parameters
    * (a HashMap of names to values); each is also session data of the call.
    */
   public static final String CALL_PARAMETERS = "lanrenor_call_parameters";

   /**
    * Session attribute set when a call starts ending; a call is ended only once.
    */
   private static final String ENDING_ATTRIBUTE = "isInEndingState";

   private static final String TIMEOUT_ATTRIBUTE = "lanrenorTimeout";
   private static final String APPLICATION = "application";
   private static final String IIDIGITS = "_iidigits";
   private static final String UUI = "_uui";
   private static final String EVENT = "lanrenor_event";
   private static final String HOTLINK = "lanrenor_hotlink";
   private static final String HOTEVENT = "lanrenor_hotevent";
   private static final String INSERT = "lanrenor_insert";
   private static final String DONE = "done";
   private static final String COMPLETE = "app_session_complete";
   private static final String NORMAL = "normal";
   private static final String HANGUP = "hangup";
   private static final String DEFAULT_ENCODING = "UTF-8";
   private static final float XML_API_VERSION = 1.0f;
   /**
    * These names are not session data. transfer sends the same names to the next application.
    */
   private static final List<String> CALL_PARAMETER_NAMES = Arrays.asList(APPLICATION,
         ControllerData.CALL_GUID_PARAMETER, ControllerData.CALL_ANI, ControllerData.CALL_DNIS,
         IIDIGITS, UUI, ControllerData.CALL_ID_PARAMETER,
         ControllerData.APPLICATION_ORDER_PARAMETER, ControllerData.SOURCE_APPLICATION,
         ControllerData.LOCAL_APPLICATION, ControllerData.CALLING_APPLICATION_COOKIE);

   private final ControllerData cd;
   private final LanrenorServerConfiguration asc;
   private final CallFlow callFlow;
   private final String submit;
   private VMain vxml;

   /**
    * The work on one request of a call.
    */
   private Controller(ControllerData cd, LanrenorServerConfiguration asc, String submit) {
      this.cd = cd;
      this.asc = asc;
      this.callFlow = asc.getCallFlow();
      this.submit = submit;
   }

   /**
    * Answers a request of a voice browser (every request without <code>admin</code>) with a
    * VoiceXML page: a new call when the request has <code>application</code>, else the next
    * request of the session's call.
    *
    * @param request the request
    * @param response the response, a VoiceXML document
    * @throws IOException when the page can't be written
    */
   public static void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      Map<String, String> params = new HashMap<String, String>();
      for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
         // Only the first value of a repeated parameter is kept.
         params.put(p.getKey(), p.getValue()[0]);
      }
      HttpSession session = request.getSession(false);
      ControllerData cd = session == null ? null : ControllerData.get(session);
      String page;
      if (params.containsKey(APPLICATION)) {
         String appName = params.get(APPLICATION);
         LanrenorServerConfiguration asc = LanrenorServerConfiguration.get(appName);
         ControllerData caller = null;
         // The request counts as a subdialog of the session's call only when it carries the local
         // application flag and the cookie it names is this session's id.
         if (cd != null && asc != null && params.containsKey(ControllerData.LOCAL_APPLICATION)
               && session.getId().equals(params.get(ControllerData.CALLING_APPLICATION_COOKIE))) {
            // The session's call invokes this application as a subdialog: it waits
            caller = cd;
         } else {
            // The session still holds another call (and the calls that invoked it): they are over
            while (cd != null) {
               // The ending invalidates the session or restores a parked caller into it. The
               // following getSession(true) then creates a new session if needed.
               onEndCall(cd, COMPLETE, NORMAL, true);
               ControllerData next = callOf(session);
               // If the call could not be ended (its ControllerData has no session), the session
               // still returns the same call, so the loop stops here rather than spinning. After a
               // parked caller is restored, the loop ends that caller too.
               cd = next == cd ? null : next;
            }
         }
         // A call is started below only if the application exists; cd stays null on failure, so
         // the page gets the default encoding.
         cd = null;
         if (asc == null) {
            page = messagePage("The application " + appName + " is not available.");
         } else {
            try {
               cd = startCall(request.getSession(true), asc, params, caller);
               // encodeURL adds the session id to the submit URL when the browser sends no cookie.
               page = new Controller(cd, asc, response.encodeURL("Server")).runFlow(
                     asc.getCallFlow().getFirstElement(), null, Collections.<String, String>emptyMap());
            } catch (LanrenorException | RuntimeException e) {
               page = messagePage("The call could not be started: " + e.getMessage());
            }
         }
      } else if (cd == null) {
         page = messagePage("There is no call in progress.");
      } else {
         page = continueCall(cd, session, response.encodeURL("Server"), params);
      }
      String encoding = cd == null || cd.getDocumentEncoding() == null ? DEFAULT_ENCODING
            : cd.getDocumentEncoding();
      response.setContentType("text/xml");
      // The character encoding has to be set before getWriter is called, or the writer keeps the
      // container's default encoding and the XML declaration no longer matches the bytes.
      response.setCharacterEncoding(encoding);
      response.getWriter().write(page);
   }

   /**
    * Starts a call: its ControllerData in the session, the revision's hold on the session, the
    * timeout, the port, the other parameters as session data, the start of call event and the
    * on start call class or URI. A call that invokes it as a subdialog is parked first.
    *
    * @param caller the session's call that invokes this one as a subdialog, or null
    */
   private static ControllerData startCall(HttpSession session, LanrenorServerConfiguration asc,
         Map<String, String> params, ControllerData caller) throws LanrenorException {
      String order = params.get(ControllerData.APPLICATION_ORDER_PARAMETER);
      // Integer.valueOf throws NumberFormatException for a non-numeric order. handleRequest
      // catches that as a RuntimeException and answers with a message page.
      Integer theOrder = order == null ? null : Integer.valueOf(order);
      if (caller != null) {
         // Parking moves every attribute present in the session, so it has to run before the new
         // call writes any of its own. The order is parsed first, so that a non-numeric order
         // fails before the caller is parked.
         park(caller, session);
      }
      ControllerData cd = new ControllerData(asc.getSettings(), params.get(ControllerData.CALL_ANI),
            params.get(ControllerData.CALL_DNIS), params.get(IIDIGITS), params.get(UUI),
            asc.getAppName(), params.get(ControllerData.SOURCE_APPLICATION),
            params.get(ControllerData.CALL_ID_PARAMETER), theOrder, asc.getAppId(), session);
      cd.setCallGuid(params.get(ControllerData.CALL_GUID_PARAMETER));
      cd.setAppCalledAsSubdialog(params.containsKey(ControllerData.LOCAL_APPLICATION));
      asc.setInSession(session);
      asc.addActiveSession(session);
      // This is stored as a string of the timeout's minutes.
      session.setAttribute(TIMEOUT_ATTRIBUTE, Integer.toString(cd.getSessionTimeout()));
      stamp(cd, session);
      TimeoutManager.getInstance().addObserver(cd);
      LicenseManager.getInstance().addPort();
      cd.setPortsInUseAtCallStart();

      // The call parameters are removed, and the rest become session data. For example,
      // "application=A&lang=en" leaves {lang=en}.
      HashMap<String, String> others = new HashMap<String, String>(params);
      others.keySet().removeAll(CALL_PARAMETER_NAMES);
      for (Map.Entry<String, String> p : others.entrySet()) {
         cd.setSessionData(p.getKey(), p.getValue());
      }
      session.setAttribute(CALL_PARAMETERS, others);

      EventFactory.handleStartCall(cd);
      runOnStartCall(cd, asc);
      return cd;
   }

   /**
    * Parks a call that invokes another application of this server as a subdialog: the called
    * application runs in the same session (the voice browser sends the same cookie), so the
    * call's session attributes move into one holder attribute until the called one ends, and its
    * timeout stops.
    */
   private static void park(ControllerData caller, HttpSession session) {
      // The caller's timeout stops while it waits, so a long subdialog cannot end it.
      TimeoutManager.getInstance().remove(session.getId());
      TimeoutManager.getInstance().deleteObserver(caller);
      ParkedCall parked = new ParkedCall(LanrenorServerConfiguration.get(caller));
      for (String name : Collections.list(session.getAttributeNames())) {
         parked.put(name, session.getAttribute(name));
      }
      // Bound before the attributes leave, so the revision's counters never drop
      session.setAttribute(ControllerData.RESET_SUBDIALOG_JSESSION, parked);
      // The keys are copied from the parked map rather than from the session's live enumeration.
      // An older holder is skipped here because the setAttribute above has already replaced it; it
      // stays nested inside the new holder, which is how restoreParked finds it again.
      for (String name : parked.keySet()) {
         if (!name.equals(ControllerData.RESET_SUBDIALOG_JSESSION)) {
            session.removeAttribute(name);
         }
      }
   }

   /**
    * Resets the session to the call parked in it, once the application it invoked as a
    * subdialog has ended: its attributes, the revision's hold on the session and its timeout.
    *
    * @return the call restored, or null if the session holds none
    */
   private static ControllerData restoreParked(HttpSession session) {
      ParkedCall parked;
      try {
         // getAttribute throws IllegalStateException on an invalidated session.
         parked = (ParkedCall) session.getAttribute(ControllerData.RESET_SUBDIALOG_JSESSION);
      } catch (IllegalStateException invalidated) {
         return null;
      }
      if (parked == null) {
         return null;
      }
      // This also drops the ended call's ending marker, so the restored caller can still be ended
      // later.
      for (String name : Collections.list(session.getAttributeNames())) {
         if (!name.equals(ControllerData.RESET_SUBDIALOG_JSESSION)) {
            session.removeAttribute(name);
         }
      }
      for (Map.Entry<String, Object> attribute : parked.entrySet()) {
         if (!attribute.getKey().equals(ControllerData.RESET_SUBDIALOG_JSESSION)) {
            session.setAttribute(attribute.getKey(), attribute.getValue());
         }
      }
      // The holder of a call the restored one was parked with (nested subdialogs), else none
      session.setAttribute(ControllerData.RESET_SUBDIALOG_JSESSION,
            parked.get(ControllerData.RESET_SUBDIALOG_JSESSION));
      // This is the caller from the attributes just restored.
      ControllerData caller = ControllerData.get(session);
      // The revision is not kept when the session moved to another server: the current one
      LanrenorServerConfiguration asc = parked.asc != null ? parked.asc
            : LanrenorServerConfiguration.get(caller.getApplicationName());
      try {
         asc.setInSession(session);
         asc.addActiveSession(session);
      } catch (LanrenorException e) {
         // Only thrown for a null session
         throw new IllegalStateException(e);
      }
      // The caller's timeout starts again from now.
      stamp(caller, session);
      TimeoutManager.getInstance().addObserver(caller);
      return caller;
   }

   /**
    * The call a session holds.
    *
    * @return the call, or null if there is none or the session was invalidated
    */
   private static ControllerData callOf(HttpSession session) {
      try {
         return ControllerData.get(session);
      } catch (IllegalStateException invalidated) {
         return null;
      }
   }

   /**
    * (Re)starts the timeout of a call; the container keeps the session a minute longer, so that
    * the timeout ends the call before the session expires.
    */
   private static void stamp(ControllerData cd, HttpSession session) {
      TimeoutManager.getInstance().resetStamp(session.getId(), cd.getSessionTimeout());
      // The timeout is in minutes. A timeout of 5 gives the session 360 seconds.
      session.setMaxInactiveInterval((cd.getSessionTimeout() + 1) * 60);
   }

   /**
    * Runs the on start call class (in its own thread when the settings say background) and
    * posts to the on start call URI.
    */
   private static void runOnStartCall(final ControllerData cd, LanrenorServerConfiguration asc) {
      final String className = cd.getOnStartCallClass();
      if (className != null) {
         final ClassLoader loader = asc.getClassLoader();
         Runnable start = new Runnable() {
            public void run() {
               try {
                  ((StartCallInterface) newInstance(className, loader)).onStartCall(
                        cd.getCallStartAPI());
               } catch (Throwable t) {
                  EventFactory.handleWarning(cd, null, "The on start call class " + className
                        + " failed: " + t);
               }
            }
         };
         if (cd.getOnStartCallBackground()) {
            // The first page does not wait for a background class; the on start call URI may be
            // posted while it still runs.
            new Thread(start, "lanrenor-start-call").start();
         } else {
            start.run();
         }
      }
      postCallUri(cd, cd.getOnStartCallURI(), "on start call");
   }

   /**
    * Answers the next request of a call: hangup, hotlink, hotevent, the return from a VoiceXML
    * insert, or the answer to the waiting voice element.
    */
   private static String continueCall(ControllerData cd, HttpSession session, String submit,
         Map<String, String> params) {
      try {
         if (cd.getHttpSession() == null) {
            // A session restored after a failover
            cd.setHttpSession(session);
         }
      } catch (LanrenorException e) {
         return messagePage("The call could not be restored.");
      }
      // Each request restarts the call's timeout.
      stamp(cd, session);
      return new Controller(cd, LanrenorServerConfiguration.get(cd), submit).next(params);
   }

   /**
    * The next request of the call, with the session's call and revision.
    */
   private String next(Map<String, String> params) {
      try {
         // A hangup is checked before everything else, because the disconnect catch of every page
         // submits it.
         if (HANGUP.equals(params.get(EVENT))) {
            leaveElement(HANGUP);
            return end("", HANGUP, NORMAL);
         }
         String link = params.get(HOTLINK);
         if (link != null) {
            // The result is ignored. For an unknown hotlink this call throws, which reaches error
            // before the element is left.
            callFlow.doesHotlinkThrowEvent(link); // an unknown hotlink is an error
            leaveElement(link);
            return follow(callFlow.getNextApplication(link, CallFlow.HOTLINK),
                  callFlow.getNextElement(link, CallFlow.HOTLINK));
         }
         String event = params.get(HOTEVENT);
         if (event != null) {
            // For an unknown hotevent this lookup throws before the call leaves its element.
            String className = callFlow.getHoteventClassName(event);
            leaveElement(event);
            if (className != null) {
               runHoteventClass(event, className);
            }
            return follow(callFlow.getNextApplication(event, CallFlow.HOTEVENT),
                  callFlow.getNextElement(event, CallFlow.HOTEVENT));
         }
         if (cd.isInsideVxmlInsertElement()) {
            cd.setInsideVxmlInsertElement(false);
            for (Map.Entry<String, String> p : params.entrySet()) {
               String name = p.getKey();
               // Every parameter of the request becomes element data of the insert. A name such as
               // "lanrenor_insert.amount" is stored as "amount"; a name without the prefix keeps
               // its name.
               cd.setElementData(name.startsWith(INSERT + ".")
                     ? name.substring(INSERT.length() + 1) : name, p.getValue());
            }
            // The insert always leaves with the exit state done.
            return runFlow(cd.getCurrentElement(), DONE, params);
         }
         // The voice element the call waits in gets the answer; it is not entered again.
         if (cd.isInsideVoiceElement()) {
            return runFlow(cd.getCurrentElement(), null, params);
         }
         throw new LanrenorException("The call is not waiting for an answer of the voice browser.");
      } catch (LanrenorException | RuntimeException e) {
         return error(cd.getCurrentElement(), e);
      }
   }

   /**
    * Runs a hotevent's class like an action: a class extending ActionElementBase.
    */
   private void runHoteventClass(String event, String className) throws LanrenorException {
      ActionElementBase action;
      try {
         action = (ActionElementBase) newInstance(className, asc.getClassLoader());
      } catch (ReflectiveOperationException e) {
         throw new LanrenorException("The class " + className + " of the hotevent '" + event
               + "' could not be created: " + e, e);
      }
      action.init(callFlow, DirectoryStructure.getInstance(), asc.getAppName(),
            new LanrenorErrorHandler(asc.getAppName()), cd.getDocumentLanguage());
      // The action sees the hotevent's name as the current element.
      cd.setCurrentElement(event);
      action.runAction(event, cd);
   }

   /**
    * Runs the call flow from an element until a page is ready: enters the element and runs it
    * (exitState null; a waiting voice element is continued instead of entered), or leaves it with
    * the given exit state, then follows the call flow.
    *
    * @return the page
    */
   private String runFlow(String element, String exitState, Map<String, String> request) {
      try {
         if (exitState == null) {
            // A voice element that is continued is not entered again, so it is not added to the
            // element history a second time.
            if (cd.isInsideVoiceElement()) {
               cd.setInsideVoiceElement(false);
            } else {
               cd.setCurrentElement(element);
               EventFactory.handleElementEnter(cd, element);
               cd.addToElementHistory(element);
            }
            // A null exit state means the element wrote to the page and waits for the voice
            // browser.
            exitState = runElement(element, request);
            if (exitState == null) {
               // Waiting for the voice browser
               if (!cd.isInsideVxmlInsertElement()) {
                  cd.setInsideVoiceElement(true);
               }
               return render();
            }
         }
         // Each exit state is added right after its element, so the two histories stay the same
         // length.
         cd.addToExitStateHistory(exitState);
         EventFactory.handleElementExit(cd, element, exitState);
         // An element that invalidated the session ends the call before the call flow is checked.
         if (cd.sessionInvalidated()) {
            return end("", COMPLETE, NORMAL);
         }
         if (!callFlow.isValidCallFlowBranch(element, exitState)) {
            throw new LanrenorException("The element '" + element + "' has no exit state '"
                  + exitState + "' in the call flow.");
         }
         // Each element that completes without waiting nests another runFlow call through follow,
         // so the stack grows with the run of elements before the next page.
         return follow(callFlow.getNextApplication(element, exitState),
               callFlow.getNextElement(element, exitState));
      } catch (LanrenorException | RuntimeException e) {
         return error(element, e);
      }
   }

   /**
    * Goes to the next application, else the next element, else ends the call.
    */
   private String follow(CallFlow.NextApp app, String next) throws LanrenorException {
      if (app != null) {
         return transfer(app);
      }
      // Without a next application or element, the call ends normally.
      if (next == null) {
         return end("", COMPLETE, NORMAL);
      }
      return runFlow(next, null, Collections.<String, String>emptyMap());
   }

   /**
    * Runs an element.
    *
    * @return its exit state, or null when the page waits for the voice browser
    */
   private String runElement(String name, Map<String, String> request)
         throws LanrenorException {
      ElementAPI api = cd.getElementAPI();
      switch (callFlow.getType(name)) {
         case CallFlow.VOICE_ELEMENT:
            return ((VoiceElementBase) element(name, callFlow.getVoiceElementClass(name)))
                  .runVoice(name, this::page, request, cd);
         case CallFlow.ACTION:
            int type = callFlow.getActionType(name);
            // A flag action records the flag and always leaves with done.
            if (type == CallFlow.Action.FLAG) {
               cd.setActionFlag();
               return DONE;
            }
            String action = callFlow.getActionSource(name, api);
            if (type == CallFlow.ElementConfiguration.URI) {
               // The answer of a URI action is ignored; only a failed post or a status other than
               // 200 is an error.
               postCallData(cd, action, name);
               return DONE;
            }
            return ((ActionElementBase) element(name, action)).runAction(name, cd);
         case CallFlow.DECISION:
            String decision = callFlow.getDecisionSource(name, api);
            if (callFlow.getDecisionType(name) == CallFlow.ElementConfiguration.URI) {
               // The answer's body, trimmed, is the exit state. For example, "yes\n" becomes
               // "yes".
               return postCallData(cd, decision, name).trim();
            }
            return ((DecisionElementBase) element(name, decision)).runDecision(name, cd);
         case CallFlow.WEBSERVICES:
            return ((WebservicesElementBase) element(name, callFlow.getWebservicesSource(name, api)))
                  .runWebservices(name, cd);
         default:
            return insert(name);
      }
   }

   /**
    * The element object of an element instance, else the one of its class.
    */
   private ElementBase element(String name, String source) throws LanrenorException {
      // An element instance's own object takes precedence over the object of its class.
      ElementBase element = asc.getElementObject(name);
      if (element == null && source != null) {
         element = asc.getSubstitutionElementObject(source);
      }
      if (element == null) {
         throw new LanrenorException("The class " + source + " of the element '" + name
               + "' was not found.");
      }
      return element;
   }

   /**
    * A VoiceXML insert: a subdialog with the listed element and session data as parameters; the
    * values it returns come with the next request.
    */
   private String insert(String name) throws LanrenorException {
      CallFlow.VxmlInsert insert = callFlow.getVxmlInsert(name);
      String src = callFlow.getVxmlSrc(name, cd.getElementAPI());
      StringBuilder item = new StringBuilder("<subdialog name=\"" + INSERT + "\" src=\""
            + VMain.escape(src) + "\">");
      for (Map.Entry<String, String> p : data(insert.getElementData(), insert.getSessionData())
            .entrySet()) {
         item.append("<param name=\"").append(VMain.escape(p.getKey())).append("\" value=\"")
               .append(VMain.escape(p.getValue())).append("\"/>");
      }
      item.append("<filled><submit next=\"").append(VMain.escape(submit))
            .append("\" namelist=\"" + INSERT + "\"/></filled></subdialog>");
      page().add(item.toString());
      // Null tells runFlow that the page waits for the voice browser.
      cd.setInsideVxmlInsertElement(true);
      return null;
   }

   /**
    * The listed element data (named element_variable) and session data that have a value.
    */
   private Map<String, String> data(Map<String, HashSet<String>> elementData,
         Set<String> sessionData) {
      Map<String, String> data = new LinkedHashMap<String, String>();
      for (Map.Entry<String, HashSet<String>> element : elementData.entrySet()) {
         for (String variable : element.getValue()) {
            String value = cd.getElementData(element.getKey(), variable);
            if (value != null) {
               // An element "Menu" with the variable "value" gives the parameter "Menu_value".
               // Session data of the same name, added later, replaces it.
               data.put(element.getKey() + "_" + variable, value);
            }
         }
      }
      for (String name : sessionData) {
         Object value = cd.getSessionData(name);
         if (value != null) {
            data.put(name, value.toString());
         }
      }
      return data;
   }

   /**
    * Transfers the call to the next application: a page that starts a call there with this
    * call's parameters and the listed data; this call ends.
    */
   private String transfer(CallFlow.NextApp app) throws LanrenorException {
      Map<String, String> params = new LinkedHashMap<String, String>();
      params.put(APPLICATION, app.getAppName(cd.getElementAPI()));
      params.put(ControllerData.CALL_GUID_PARAMETER, cd.getCallGuid());
      params.put(ControllerData.CALL_ANI, cd.getAni());
      params.put(ControllerData.CALL_DNIS, cd.getDnis());
      params.put(IIDIGITS, cd.getIIDigits());
      params.put(UUI, cd.getUui());
      params.put(ControllerData.CALL_ID_PARAMETER, cd.getCallId());
      params.put(ControllerData.APPLICATION_ORDER_PARAMETER, String.valueOf(cd.getOrder()));
      params.put(ControllerData.SOURCE_APPLICATION, cd.getApplicationName());
      // Listed data named like a call parameter replaces that call parameter.
      params.putAll(data(app.getElementData(), app.getSessionData()));
      StringBuilder url = new StringBuilder();
      for (Map.Entry<String, String> p : params.entrySet()) {
         // Parameters without a value are left out.
         if (p.getValue() != null) {
            // This builds, for example, "Server?application=B&lang=en".
            url.append(url.length() == 0 ? "Server?" : "&").append(encode(p.getKey())).append('=')
                  .append(encode(p.getValue()));
         }
      }
      // The goto starts the next application's call in a new request; this call ends with
      // app_transfer.
      return end("<goto next=\"" + VMain.escape(url.toString()) + "\"/>", "app_transfer",
            NORMAL);
   }

   /**
    * Handles an error of the call flow: the error element of the call flow (once), else the error
    * audio, which ends the call.
    */
   private String error(String element, Throwable e) {
      EventFactory.handleWarning(cd, element, e.getMessage() == null ? e.toString() : e.getMessage());
      leaveElement("error");
      // This drops whatever the failing element had written, so the error page starts fresh with
      // the document items.
      vxml = null;
      String errorElement = callFlow.getErrorElement();
      // The error element runs at most once per call. A second error goes to the error audio, so
      // an error element that fails cannot loop.
      if (errorElement != null && !cd.triedErrorVoiceElement()) {
         cd.setTriedErrorVoiceElement(true);
         return runFlow(errorElement, null, Collections.<String, String>emptyMap());
      }
      // A message marked as SSML is inserted unescaped; any other message is escaped as text.
      String message = cd.getErrorAudioMessage() == null ? "" : cd.errorAudioMessageContainsSSML()
            ? cd.getErrorAudioMessage() : VMain.escape(cd.getErrorAudioMessage());
      if (cd.getErrorAudioFile() != null) {
         String path = cd.getDefaultAudioPath() == null ? "" : cd.getDefaultAudioPath();
         // The message goes inside the audio element, so it is spoken when the file cannot be
         // played.
         message = "<audio src=\"" + VMain.escape(path + cd.getErrorAudioFile()) + "\">" + message
               + "</audio>";
      }
      return end("<prompt>" + message + "</prompt>", COMPLETE, "error");
   }

   /**
    * Leaves the element the call is in (hotlink, hotevent, hangup, error): an element entered
    * without an exit state gets the given one in the exit state history, so that it stays paired
    * with the element history; a voice element or VoiceXML insert the call waits in is left.
    */
   private void leaveElement(String exitState) {
      // An element left by a hotlink, hotevent, hangup or error has no exit state yet. This pairs
      // it with one, so the histories stay aligned.
      if (cd.getExitStateHistory().size() < cd.getElementHistory().size()) {
         cd.addToExitStateHistory(exitState);
      }
      if (cd.isInsideVoiceElement()) {
         cd.removeVoiceElementConfig();
         cd.setInsideVoiceElement(false);
      }
      if (cd.isInsideVxmlInsertElement()) {
         cd.setInsideVxmlInsertElement(false);
      }
   }

   /**
    * The last page of the call: the given VoiceXML, then exit (return in a subdialog
    * application or one called as a subdialog); the call ends.
    */
   private String end(String last, String howEnd, String result) {
      // An application run as a subdialog, or called as one, has to return to its caller; any
      // other application exits.
      page().add("<block>" + last + (cd.isSubdialog() || cd.isAppCalledAsSubdialog() ? "<return/>"
            : "<exit/>") + "</block>");
      // The page is rendered before onEndCall, which can invalidate the session or reset it to a
      // parked caller.
      String page = render();
      onEndCall(cd, howEnd, result, true);
      return page;
   }

   /**
    * The page to send: the custom VoiceXML response of the call if one was set (it is cleared),
    * else the page built.
    */
   private String render() {
      VMain custom = cd.getCustomVxmlResponse();
      if (custom != null) {
         // The custom response is cleared, so it is sent only once. The cast selects the overload.
         cd.setCustomVxmlResponse((VMain) null);
         return custom.toString();
      }
      String customXml = cd.getCustomVxmlResponseXMLAPI();
      if (customXml != null) {
         cd.setCustomVxmlResponse((String) null);
         return customXml;
      }
      return page().toString();
   }

   /**
    * The page of this request; it is made when an element first writes to it (so that it has the
    * settings the elements before gave) with the root document's variables, properties and
    * scripts, the hotlinks, the hotevents and the disconnect catch.
    */
   private VMain page() {
      if (vxml != null) {
         return vxml;
      }
      // The encoding and language are taken when the page is first made, so settings an element
      // changes later do not apply to this page.
      vxml = new VMain(submit, cd.getDocumentEncoding(), cd.getDocumentLanguage());
      for (Map.Entry<String, String> v : cd.getRootDocumentVariables().entrySet()) {
         vxml.addVariable(v.getKey(), v.getValue());
      }
      for (Map.Entry<String, String> p : cd.getRootDocumentProperties().entrySet()) {
         vxml.addProperty(p.getKey(), p.getValue());
      }
      for (String script : cd.getRootDocumentJavascripts()) {
         vxml.addScript(script);
      }
      try {
         for (String link : callFlow.getAllHotlinkNames()) {
            vxml.addDocumentItem(link(link));
         }
         for (String event : callFlow.getAllHoteventNames()) {
            vxml.addDocumentItem("<catch event=\"" + VMain.escape(callFlow.getHoteventEvent(event))
                  + "\"><submit next=\"" + url(HOTEVENT, event) + "\"/></catch>");
         }
      } catch (LanrenorException e) {
         // Only thrown for names the call flow does not have
         throw new IllegalStateException(e);
      }
      // A disconnect submits the hangup event, which ends the call on the next request.
      vxml.addDocumentItem("<catch event=\"connection.disconnect telephone.disconnect\"><submit next=\""
            + url(EVENT, HANGUP) + "\"/></catch>");
      return vxml;
   }

   /**
    * A hotlink: a link to the next request (or one that throws an event) with its grammars.
    */
   private String link(String name) throws LanrenorException {
      StringBuilder link = new StringBuilder("<link ");
      // A hotlink either throws its event in the browser or submits to the server, never both.
      if (callFlow.doesHotlinkThrowEvent(name)) {
         link.append("event=\"").append(VMain.escape(callFlow.getHotlinkEvent(name)));
      } else {
         link.append("next=\"").append(url(HOTLINK, name));
      }
      link.append("\">");
      grammar(link, "voice", callFlow.getSpeechExternalGrammar(name),
            callFlow.getSpeechInlineGrammar(name));
      grammar(link, "dtmf", callFlow.getKeypadExternalGrammar(name),
            callFlow.getKeypadInlineGrammar(name));
      return link.append("</link>").toString();
   }

   private static void grammar(StringBuilder link, String mode, String src, String[] items) {
      if (src != null) {
         link.append("<grammar mode=\"" + mode + "\" src=\"" + VMain.escape(src) + "\"/>");
      }
      // The inline items form one rule. For example, {"help", "agent"} gives one one-of with two
      // items.
      if (items.length > 0) {
         link.append("<grammar mode=\"" + mode + "\" version=\"1.0\" root=\"r\"><rule id=\"r\"><one-of>");
         for (String item : items) {
            link.append("<item>").append(VMain.escape(item)).append("</item>");
         }
         link.append("</one-of></rule></grammar>");
      }
   }

   /**
    * The submit URL with one parameter, escaped for an attribute.
    */
   private String url(String name, String value) {
      // The value is URL-encoded first; the whole URL is then escaped for the attribute. For
      // example, "a&b" becomes "a%26b" in the query.
      return VMain.escape(submit + "?" + name + "=" + encode(value));
   }

   private static String encode(String value) {
      // Spaces become "+".
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }

   /**
    * A page that speaks a message and exits (no call).
    */
   private static String messagePage(String message) {
      // There is no call, so the default encoding applies.
      VMain page = new VMain("Server", DEFAULT_ENCODING, null);
      page.add("<block><prompt>" + VMain.escape(message) + "</prompt><exit/></block>");
      return page.toString();
   }

   /**
    * Posts the call's data to a URI (a URI action or decision, a dynamic URI configuration, the
    * on start and on end call URIs): <code>&lt;call application=".." element=".."
    * session_id=".."&gt;</code> with the call's settings inside.
    *
    * @param cd the call
    * @param uri the URI
    * @param element the element posting (null for the start and end of the call)
    * @return the answer's body
    * @throws LanrenorException when the post fails or the answer is not HTTP 200
    */
   public static String postCallData(ControllerData cd, String uri, String element)
         throws LanrenorException {
      try {
         Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element call = document.createElement("call");
         call.setAttribute("application", cd.getApplicationName());
         if (element != null) {
            call.setAttribute("element", element);
         }
         call.setAttribute("session_id", cd.getSessionId());
         document.appendChild(call);
         cd.settingsToXML(call, XML_API_VERSION);

         HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
         try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The default Transformer output encoding is UTF-8, which matches this header.
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
               TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                     new StreamResult(out));
            }
            int status = connection.getResponseCode();
            // Only 200 is accepted; any other status, including other 2xx codes, fails.
            if (status != HttpURLConnection.HTTP_OK) {
               throw new LanrenorException("The URI " + uri + " answered with the HTTP status "
                     + status + ".");
            }
            try (InputStream in = connection.getInputStream()) {
               // The body is read as UTF-8 whatever charset the answer declares.
               return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
         } finally {
            // The connection is closed even when the status check throws.
            connection.disconnect();
         }
      } catch (IOException | ParserConfigurationException | TransformerException e) {
         throw new LanrenorException("The call data could not be posted to the URI " + uri + ": "
               + e, e);
      }
   }

   /**
    * Posts the call's data to the on start or on end call URI, if there is one.
    */
   private static void postCallUri(ControllerData cd, String uri, String what) {
      if (uri == null) {
         return;
      }
      try {
         postCallData(cd, uri, null);
      } catch (LanrenorException e) {
         // A failed post is only a warning; the call goes on.
         EventFactory.handleWarning(cd, cd.getCurrentElement(), "The " + what + " URI failed: "
               + e.getMessage());
      }
   }

   /**
    * Creates an object of a user's class.
    */
   private static Object newInstance(String className, ClassLoader loader)
         throws ReflectiveOperationException {
      // The class is initialized and needs a no-argument constructor this class can reach; spaces
      // around the name are ignored.
      return Class.forName(className.trim(), true, loader).getDeclaredConstructor().newInstance();
   }

   /**
    * Ends a call: records how it ended, runs the on end call class and posts to the on end call
    * URI, sends the end of call
    * event, adds the call record to the user management database when the application has
    * one, removes the session's timeout and the revision's hold on the session, and releases
    * the call's port. Errors of the on end call class and of the call record are logged as
    * warnings of the call; the call ends anyway. A call that is already ending is not ended
    * again (only the invalidation is still done when asked). When the call was invoked as a
    * subdialog by the call parked in its session, the session is reset to that call instead of
    * being invalidated; after a hangup or a timeout that call ends too.
    *
    * @param cd the call
    * @param howEnd how the call ended, e.g. <code>hangup</code> or <code>app_session_complete</code>
    * @param result the result of the call, e.g. <code>normal</code> or <code>timeout</code>
    * @param invalidate true to invalidate the HttpSession at the end
    */
   public static void onEndCall(ControllerData cd, String howEnd, String result,
         boolean invalidate) {
      HttpSession session = cd.getHttpSession();
      // A call already ending gets no second end-of-call event or port release; only the
      // invalidation that was asked for still happens.
      if (!startEnding(cd, session)) {
         if (invalidate) {
            invalidateSession(session);
         }
         return;
      }

      // The revision of the call, taken before the session lets go of it
      LanrenorServerConfiguration asc = LanrenorServerConfiguration.get(cd);

      // This is set first so that the on end call class and URI can see how the call ended.
      cd.setHowCallEnded(howEnd, result);
      runOnEndCallClass(cd, asc);
      postCallUri(cd, cd.getOnEndCallURI(), "on end call");
      EventFactory.handleEndCall(cd);
      if (cd.userManagementExists()) {
         addCallRecord(cd, asc);
      }

      // The timeout is removed by the call's session id, not the session object.
      TimeoutManager.getInstance().remove(cd.getHttpSessionId());
      TimeoutManager.getInstance().deleteObserver(cd);
      if (asc != null) {
         asc.removeFromSession(session);
         asc.removeActiveSession(session);
      }
      // Every call started with addPort releases its port here exactly once.
      LicenseManager.getInstance().releasePort();

      // This runs after the revision has let go of the ended call's session. A parked caller gets
      // the session back; only when there is none is the session invalidated.
      ControllerData caller = restoreParked(session);
      if (caller == null) {
         if (invalidate) {
            invalidateSession(session);
         }
      } else if (HANGUP.equals(howEnd) || "timeout".equals(result)) {
         // The voice browser is gone
         onEndCall(caller, howEnd, result, invalidate);
      }
   }

   /**
    * Invalidates a call's session (nothing happens if it already is).
    *
    * @param session the session
    */
   public static void invalidateSession(HttpSession session) {
      if (session == null) {
         return;
      }
      try {
         session.invalidate();
      } catch (IllegalStateException alreadyInvalidated) {
         // Nothing left to do
      }
   }

   /**
    * Marks a call as ending.
    *
    * @return false if the call is already ending or its session is gone
    */
   private static boolean startEnding(ControllerData cd, HttpSession session) {
      if (session == null) {
         return false;
      }
      // Synchronizing on the call stops a timeout and a request from both starting to end it. The
      // session attribute still marks the call as ending when the call object comes from another
      // copy of the session.
      synchronized (cd) {
         try {
            if (cd.isSessionInEnding() || session.getAttribute(ENDING_ATTRIBUTE) != null) {
               return false;
            }
            session.setAttribute(ENDING_ATTRIBUTE, Boolean.TRUE);
            return true;
         } catch (IllegalStateException invalidated) {
            return false;
         }
      }
   }

   /**
    * Runs the on end call class of the application, if it has one.
    */
   private static void runOnEndCallClass(ControllerData cd, LanrenorServerConfiguration asc) {
      String className = cd.getOnEndCallClass();
      // Without a revision there is no class loader, so the class is skipped.
      if (className == null || asc == null) {
         return;
      }
      try {
         ((EndCallInterface) newInstance(className, asc.getClassLoader())).onEndCall(
               cd.getCallEndAPI());
      } catch (Throwable t) {
         EventFactory.handleWarning(cd, cd.getCurrentElement(), "The on end call class "
               + className + " failed: " + t);
      }
   }

   /**
    * Adds the record of the call to the user management database and keeps its id in the call.
    */
   private static void addCallRecord(ControllerData cd, LanrenorServerConfiguration asc) {
      try {
         UserAPI userApi = cd.getUserAPI();
         // The call's end date is the time the record is made.
         CallRecord record = new CallRecord(cd.getSrcAppName(), userApi.getApplicationId(),
               cd.getAni(), cd.getDnis(), cd.getUui(), cd.getIIDigits(), cd.getAreaCode(),
               cd.getExchange(), userApi.getUid(), cd.getStartDate(), new Date(),
               cd.getActionFlagList());
         cd.setDatabaseCallID(UserManagementLoggerAPI.addCallRecord(asc, record));
      } catch (Exception e) {
         EventFactory.handleWarning(cd, cd.getCurrentElement(),
               "The call record could not be added to the user management database: "
               + e.getMessage());
      }
   }

   /**
    * The session attributes of a call parked while the application it invoked as a subdialog
    * runs in its session (the attribute ControllerData.RESET_SUBDIALOG_JSESSION). The session's
    * binding events reach the attributes it holds, so the revision's counters go on counting the
    * parked call.
    */
   private static final class ParkedCall extends HashMap<String, Object>
         implements HttpSessionBindingListener {
      private static final long serialVersionUID = 1L;

      /** The revision of the parked call (not serialized). */
      private final transient LanrenorServerConfiguration asc;

      ParkedCall(LanrenorServerConfiguration asc) {
         // This is null after the session is deserialized; restoreParked then takes the current
         // revision.
         this.asc = asc;
      }

      @Override
      public void valueBound(HttpSessionBindingEvent event) {
         // The binding events are forwarded to the parked attributes, so listeners among them see
         // the holder bound or unbound as if they were still in the session.
         for (Object value : values()) {
            if (value instanceof HttpSessionBindingListener) {
               ((HttpSessionBindingListener) value).valueBound(event);
            }
         }
      }

      @Override
      public void valueUnbound(HttpSessionBindingEvent event) {
         for (Object value : values()) {
            if (value instanceof HttpSessionBindingListener) {
               ((HttpSessionBindingListener) value).valueUnbound(event);
            }
         }
      }
   }
}
