/*
 * Tests loggers and the classes run at an application's start and end, against one server started
 * for the whole class. EventLogger writes to a file under the application's logs folder, which
 * events reads back. GlobalRecorder.SEEN and AppRecorder.STARTED and ENDED are static lists that
 * keep what happened at server start, so tests can check start-up events. Deploy and undeploy are
 * run on copies or on the failing Cancel, so Log stays deployed for the other tests.
 */
package com.lanrenor.server.logger;

import static com.lanrenor.server.TestServer.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrenor.server.TestServer;
import com.lanrenor.server.controller.Admin;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.test.AppRecorder;
import com.lanrenor.server.test.EventLogger;
import com.lanrenor.server.test.GlobalRecorder;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Loggers and start/end of application classes through the server. Home "loggers": global loggers
 * Global (GlobalRecorder) and Lost (no such class); Log = logger Events (EventLogger, its ids in
 * events.txt), logger Missing (no such class), AppRecorder as start (without cancel_deploy) and end
 * class, flow Start (element data, custom data, a warning) then flag Mark; Cancel = AppRecorder as
 * start with cancel_deploy.
 */
public class LoggerTest {
   /**
    * The class rule starts the server once, so start-up results stay available to every test.
    */
   @ClassRule
   public static final TestServer server =
         new TestServer("loggers", EventLogger.class, GlobalRecorder.class, AppRecorder.class);

   /** The lines EventLogger wrote in the logs folder of its instance Events of an application. */
   private static List<String> events(String app) throws Exception {
      // The whole file is read each time, so it also holds lines from start-up and from earlier
      // calls.
      return Files.readAllLines(server.home().resolve("applications/" + app + "/logs/Events/events.log"));
   }

   @Test
   public void anApplicationLoggerGetsOnlyTheEventsItListensForInOrderWithTheirData() throws Exception {
      server.call("Log", "_ani=5551234567");
      // Only lines starting with # are kept, and every expected line has that form.
      List<String> call = events("Log").stream().filter(l -> l.startsWith("#")).collect(Collectors.toList());
      // Each prefix stops before data that varies, such as the rest of the call data and the
      // duration.
      String[] expected = {"#1 start_call null {ani=5551234567, ", "#2 element_enter Start {}",
         "#3 custom Start {step=started}", "#4 element_data Start {visits=3}",
         "#5 element_exit Start {exit_state=done}", "#6 element_enter Mark {}",
         "#7 element_exit Mark {exit_state=done}",
         "#8 end_call null {how=app_session_complete, result=normal, duration="};
      // Checking the count first makes any extra event fail; Start's warning is not among the
      // expected events.
      assertEquals(call.toString(), expected.length, call.size());
      for (int i = 0; i < expected.length; i++) {
         assertTrue(call.get(i), call.get(i).startsWith(expected[i]));
      }
   }

   @Test
   public void aMissingLoggerClassAndAFailingStartClassAreReportedAndTheApplicationLoads() throws Exception {
      assertHas(server.startOutput(), "Loading application 'Log'... Done",
            "*** WARNING - Errors were encountered attempting to initialize loggers");
      // Logger errors give their own status instead of RUNNING.
      assertEquals(Admin.RUNNING_WITH_LOGGER_ERRORS, Admin.getApplicationStatus("Log"));
      // Both load problems are logged as admin_error events through the application's own logger.
      assertHas(events("Log").toString(), "admin_error {type=6, result=success_with_error, "
            + "message=There was a problem locating the logger class com.lanrenor.server.test.NoSuchLogger",
            "admin_error {type=6, result=failure, message=Could not create an instance of on start "
            + "application class com.lanrenor.server.test.AppRecorder. This error has not affected");
   }

   @Test
   public void aGlobalLoggerGetsTheServerStartAndAnApplicationsError() throws Exception {
      // The first recorded line comes from init, before any event.
      assertEquals("init true true", GlobalRecorder.SEEN.get(0));
      assertHas(GlobalRecorder.SEEN.toString(), "global_admin_action {type=5, result=success}",
            "global_system_error {message=An error occurred while loading application 'Cancel'., exception=");
      // The missing global logger is reported in the home's startup_errors.log.
      assertHas(Files.readString(server.home().resolve("logs/startup_errors.log")),
            "There was a problem locating the logger class com.lanrenor.server.test.NoSuchGlobalLogger");
   }

   @Test
   public void aStartClassWithCancelDeployStopsTheDeploy() throws Exception {
      // Cancel already failed to load at server start.
      assertNull(LanrenorServerConfiguration.get("Cancel"));
      assertHas(server.admin("deploy_app", "Cancel"), "An error occurred during deploy_app",
            "AppRecorder. This error has canceled the deploy");
      assertNull(LanrenorServerConfiguration.get("Cancel"));
      // The start class ran once at server start and once for this deploy.
      assertEquals(2, AppRecorder.STARTED.stream().filter("Cancel"::equals).count());
   }

   @Test
   public void undeployRunsTheEndClassesThenDestroysTheLoggers() throws Exception {
      // The copy is deployed so that undeploy leaves Log running.
      TestServer.copy(server.home().resolve("applications/Log"), server.home().resolve("applications/Ended"));
      assertHas(server.admin("deploy_app", "Ended"), "deployed");
      // The configuration is kept before undeploy, to check that the end class got this same
      // object.
      LanrenorServerConfiguration ended = LanrenorServerConfiguration.get("Ended");
      assertHas(server.admin("undeploy_app", "Ended"), "undeployed");
      assertTrue(AppRecorder.ENDED.contains(ended));
      List<String> lines = events("Ended");
      // destroy as the last line shows the logger received nothing after it was destroyed.
      assertEquals("destroy", lines.get(lines.size() - 1));
   }
}
