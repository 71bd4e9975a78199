package com.lanrenor.server.controller;

import com.lanrenor.server.logger.EventFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a timeout stamp for each call's session and tells the observers (the
 * calls' ControllerData) when one expires.  An expiry is told twice, to the
 * observers registered when it happens: first with a TimeObject whose
 * invalidateWhenTriggered is false (the call is ended), then with one whose
 * invalidateWhenTriggered is true (the session is invalidated).  Both reach
 * the same observers, even one that removes itself while ending the call.
 * The stamps run on one daemon timer thread.
 */
@SuppressWarnings("deprecation")
public class TimeoutManager extends Observable {
   private static final TimeoutManager INSTANCE = new TimeoutManager();

   private final Timer timer = new Timer("lanrenor-session-timeout", true);
   private final Map<String, TimerTask> stamps = new HashMap<String, TimerTask>();
   private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

   /**
    * What an observer is told when a stamp expires.
    */
   public static class TimeObject {
      /** The id of the HttpSession whose stamp expired. */
      public String sessionID;
      /** False: end the call; true: invalidate the session. */
      public boolean invalidateWhenTriggered;
      /** The timeout of the stamp, in milliseconds. */
      public long timeoutInMilliSecs;

      /**
       * Creates the notification of an expired stamp.
       *
       * @param sessionID the id of the HttpSession
       * @param invalidateWhenTriggered false to end the call, true to invalidate the session
       * @param timeoutInMilliSecs the timeout of the stamp, in milliseconds
       */
      public TimeObject(String sessionID, boolean invalidateWhenTriggered,
            long timeoutInMilliSecs) {
         this.sessionID = sessionID;
         this.invalidateWhenTriggered = invalidateWhenTriggered;
         this.timeoutInMilliSecs = timeoutInMilliSecs;
      }
   }

   private TimeoutManager() {
   }

   /**
    * @return the timeout manager of this server
    */
   public static TimeoutManager getInstance() {
      return INSTANCE;
   }

   /**
    * Starts the timeout of a session, replacing the one it had. A timeout of
    * 0 or less minutes only removes the one it had.
    *
    * @param id the id of the HttpSession
    * @param minutes the timeout in minutes
    */
   public void addStamp(String id, int minutes) {
      final long ms = minutes * 60000L;
      synchronized (stamps) {
         TimerTask old = stamps.remove(id);
         if (old != null) {
            old.cancel();
         }
         if (minutes <= 0) {
            return;
         }
         TimerTask task = new TimerTask() {
            @Override
            public void run() {
               expire(id, this, ms);
            }
         };
         stamps.put(id, task);
         timer.schedule(task, ms);
      }
   }

   /**
    * Restarts the timeout of a session with a new length.
    *
    * @param id the id of the HttpSession
    * @param minutes the timeout in minutes
    */
   public void resetStamp(String id, int minutes) {
      addStamp(id, minutes);
   }

   /**
    * Removes the timeout of a session.
    *
    * @param id the id of the HttpSession
    */
   public void remove(String id) {
      synchronized (stamps) {
         TimerTask old = stamps.remove(id);
         if (old != null) {
            old.cancel();
         }
      }
   }

   /**
    * Adds an observer told of every expiry.
    *
    * @param o the observer
    */
   @Override
   public synchronized void addObserver(Observer o) {
      super.addObserver(o);
      if (!observers.contains(o)) {
         observers.add(o);
      }
   }

   /**
    * Removes an observer.
    *
    * @param o the observer
    */
   @Override
   public synchronized void deleteObserver(Observer o) {
      super.deleteObserver(o);
      observers.remove(o);
   }

   /**
    * Expires the stamp of a session now: runs its timer task as the timer
    * does when the time is up (nothing happens if the session has none).
    *
    * @param id the id of the HttpSession
    */
   void expire(String id) {
      TimerTask task;
      synchronized (stamps) {
         task = stamps.get(id);
      }
      if (task != null) {
         task.run();
      }
   }

   /**
    * Tells the observers that a stamp expired, unless it was removed or
    * replaced meanwhile.
    */
   private void expire(String id, TimerTask task, long ms) {
      synchronized (stamps) {
         if (stamps.get(id) != task) {
            return;
         }
         stamps.remove(id);
      }
      Object[] targets = observers.toArray();
      tell(targets, new TimeObject(id, false, ms));
      tell(targets, new TimeObject(id, true, ms));
   }

   /**
    * Tells each observer; an observer's error does not stop the timer thread.
    */
   private void tell(Object[] targets, TimeObject info) {
      for (Object target : targets) {
         try {
            ((Observer) target).update(this, info);
         } catch (Throwable t) {
            EventFactory.handleGlobalSystemError(
                  "An error occurred while timing out the session " + info.sessionID + ".", t);
         }
      }
   }
}
