package com.lanrenor.server.controller;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Counts the active calls of an application revision: it is the session
 * attribute ACTIVE_SESSION_COUNT of each of them.
 */
class ActiveSessionCounter implements HttpSessionBindingListener, Serializable {
   private static final long serialVersionUID = 1L;

   final AtomicInteger count = new AtomicInteger();

   /**
    * Counts an active call.
    */
   @Override
   public void valueBound(HttpSessionBindingEvent event) {
      count.incrementAndGet();
   }

   /**
    * Uncounts a call that ended.
    */
   @Override
   public void valueUnbound(HttpSessionBindingEvent event) {
      count.decrementAndGet();
   }

   /**
    * @return the number of active calls of the revision
    */
   int getActiveSessionCount() {
      return count.get();
   }
}
