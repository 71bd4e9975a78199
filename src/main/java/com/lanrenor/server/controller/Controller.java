package com.lanrenor.server.controller;

import com.lanrenor.server.licensing.LicenseManager;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.proxy.EndCallInterface;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.user.CallRecord;
import com.lanrenor.server.session.user.UserAPI;
import com.lanrenor.server.userManagement.UserManagementLoggerAPI;

import java.util.Date;

import javax.servlet.http.HttpSession;

/**
 * Runs the calls: the end of a call and the invalidation of its session.
 */
public class Controller {
   /**
    * Session attribute set when a call starts ending; a call is ended only once.
    */
   static final String ENDING_ATTRIBUTE = "isInEndingState";

   /**
    * Ends a call: records how it ended, runs the on end call class, sends the end of call
    * event, adds the call record to the user management database when the application has
    * one, removes the session's timeout and the revision's hold on the session, and releases
    * the call's port. Errors of the on end call class and of the call record are logged as
    * warnings of the call; the call ends anyway. A call that is already ending is not ended
    * again (only the invalidation is still done when asked).
    *
    * @param cd the call
    * @param howEnd how the call ended, e.g. <code>hangup</code> or <code>app_session_complete</code>
    * @param result the result of the call, e.g. <code>normal</code> or <code>timeout</code>
    * @param invalidate true to invalidate the HttpSession at the end
    */
   public static void onEndCall(ControllerData cd, String howEnd, String result,
         boolean invalidate) {
      HttpSession session = cd.getHttpSession();
      if (!startEnding(cd, session)) {
         if (invalidate) {
            invalidateSession(session);
         }
         return;
      }

      // The revision of the call, taken before the session lets go of it
      LanrenorServerConfiguration asc = LanrenorServerConfiguration.get(cd);

      cd.setHowCallEnded(howEnd, result);
      runOnEndCallClass(cd, asc);
      EventFactory.handleEndCall(cd);
      if (cd.userManagementExists()) {
         addCallRecord(cd, asc);
      }

      TimeoutManager.getInstance().remove(cd.getHttpSessionId());
      TimeoutManager.getInstance().deleteObserver(cd);
      if (asc != null) {
         asc.removeFromSession(session);
         asc.removeActiveSession(session);
      }
      LicenseManager.getInstance().releasePort();

      if (invalidate) {
         invalidateSession(session);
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
      if (className == null || className.trim().length() == 0 || asc == null) {
         return;
      }
      try {
         Class<?> endClass = Class.forName(className.trim(), true, asc.getClassLoader());
         EndCallInterface endCall =
               (EndCallInterface) endClass.getDeclaredConstructor().newInstance();
         endCall.onEndCall(cd.getCallEndAPI());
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
}
