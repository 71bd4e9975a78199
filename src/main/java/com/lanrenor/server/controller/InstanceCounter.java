package com.lanrenor.server.controller;

import javax.servlet.http.HttpSessionBindingEvent;

/**
 * Counts the sessions that use an application revision: it is the session
 * attribute LANRENOR_SERVER_CONFIGURATION of each of them.  When the last
 * session of a revision that is no longer active leaves, the revision's end
 * of application classes run and its loggers are destroyed.
 */
class InstanceCounter extends ActiveSessionCounter {
   private static final long serialVersionUID = 1L;

   /**
    * Uncounts a session; cleans up an inactive revision when it was the last.
    */
   @Override
   public void valueUnbound(HttpSessionBindingEvent event) {
      if (count.decrementAndGet() == 0) {
         LanrenorServerConfiguration asc =
               LanrenorServerConfiguration.getBySessionId(event.getSession().getId());
         if (asc != null && !asc.getActive()) {
            asc.runOnEndAppClasses();
            asc.destroyLoggers();
         }
      }
   }

   /**
    * @return the number of sessions using the revision
    */
   int getInstanceCount() {
      return count.get();
   }
}
