package com.lanrenor.server.controller;

import com.lanrenor.server.LanrenorException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet the container starts: it loads every application of the home folder, hands admin
 * requests to Admin and every other request (a call) to Controller, and unloads on shutdown.
 */
public class LanrenorServerController extends HttpServlet {
   private static final long serialVersionUID = 1L;

   /**
    * Loads global_config.xml and all applications of the home folder.
    *
    * @throws ServletException when the common classes or the global configuration can't be loaded
    */
   @Override
   public void init() throws ServletException {
      try {
         GlobalConfigLoader.load();
         LanrenorServerConfiguration.initializeAll();
      } catch (LanrenorException e) {
         throw new ServletException(e.getMessage(), e);
      }
   }

   /**
    * Runs the end of application classes and destroys the application and global loggers.
    */
   @Override
   public void destroy() {
      LanrenorServerConfiguration.destroyAllApps();
      LanrenorServerConfiguration.destroyGlobalLoggers();
   }

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      if (request.getParameter("admin") != null) {
         Admin.handleRequest(request, response);
      } else {
         Controller.handleRequest(request, response);
      }
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      doGet(request, response);
   }
}
