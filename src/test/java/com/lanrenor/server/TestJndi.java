package com.lanrenor.server;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The JNDI of the tests: bind() makes this the initial context factory of the JVM, and every
 * InitialContext then looks names up among the objects the tests bound.
 */
public class TestJndi implements InitialContextFactory {
   private static final Map<String, Object> BOUND = new ConcurrentHashMap<>();

   /**
    * Binds an object for the lookups of the server.
    *
    * @param name the full name, e.g. java:comp/env/jdbc/usermgmt
    * @param value the object found under that name
    */
   public static void bind(String name, Object value) {
      // InitialContext reads this property whenever one is built, so the server's new
      // InitialContext() uses this factory.
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestJndi.class.getName());
      BOUND.put(name, value);
   }

   @Override
   public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
      // The lazy InitialContext(true) doesn't initialize itself, so building it here doesn't call
      // this factory again.
      return new InitialContext(true) {
         @Override
         public Object lookup(String name) throws NamingException {
            Object found = BOUND.get(name);
            // A ConcurrentHashMap holds no null values, so null means the name was never bound.
            if (found == null) {
               throw new NameNotFoundException(name);
            }
            return found;
         }
      };
   }
}
