/*
 * Tests server start-up and the admin requests deploy_app, undeploy_app and update_app over HTTP
 * against one server started for the whole class. The tests share the server and the static
 * registry that LanrenorServerConfiguration.get reads, so deployed copies are undeployed within
 * their own test. The update test rewrites a file in the home, and later requests to Rev see that
 * change.
 */
package com.lanrenor.server.controller;

import static com.lanrenor.server.TestServer.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrenor.server.TestServer;
import com.lanrenor.server.test.AppRecorder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The start of the server and the admin requests, through HTTP. The home "admin" holds the
 * application Rev (a subdialog invoke of the application named in its Invoke.xml, then the end of
 * the call) and Broken (an unreadable call flow).
 */
public class AdminTest {
   /**
    * AppRecorder.ENDED is read in the update test to learn when an old revision has been ended.
    */
   @ClassRule
   public static final TestServer server = new TestServer("admin", AppRecorder.class);

   @Test
   public void startLoadsEveryApplicationAndReportsTheBrokenOne() {
      // Broken's failure must not stop the other application from loading.
      assertHas(server.startOutput(), "Loading application 'Rev'... Done",
            "*** An error occurred while loading application 'Broken'. The error was: ");
      // An application that failed to load is not registered under its name.
      assertNull(LanrenorServerConfiguration.get("Broken"));
      assertEquals(Admin.RUNNING, Admin.getApplicationStatus("Rev"));
   }

   @Test
   public void deployThenUndeploy() throws Exception {
      // A copy under a new name is deployed, so Rev itself is left unchanged.
      TestServer.copy(server.home().resolve("applications/Rev"), server.home().resolve("applications/New"));
      assertTrue(server.admin("deploy_app", "New").contains("deployed"));
      assertNotNull(LanrenorServerConfiguration.get("New"));
      assertTrue(server.call("New").page().contains("<subdialog"));

      assertTrue(server.admin("undeploy_app", "New").contains("undeployed"));
      assertNull(LanrenorServerConfiguration.get("New"));
      // After undeploy no status is kept either, not even a stopped one.
      assertNull(Admin.getApplicationStatus("New"));
   }

   @Test
   public void updateKeepsACallInProgressOnItsRevision() throws Exception {
      // The current revision is kept so the update can be checked to create a new object.
      LanrenorServerConfiguration old = LanrenorServerConfiguration.get("Rev");
      TestServer.Call first = server.call("Rev");
      // The first call is left inside its subdialog, so it is still in progress when the update
      // arrives.
      assertTrue(first.page(), first.page().contains("application=One"));

      Path invoke = server.home().resolve("applications/Rev/data/application/elements/Invoke.xml");
      // Replacing the invoked name makes the next revision invoke Two.
      Files.writeString(invoke, Files.readString(invoke).replace("One", "Two"));
      assertTrue(server.admin("update_app", "Rev").contains("updated"));
      assertNotSame(old, LanrenorServerConfiguration.get("Rev"));
      TestServer.Call second = server.call("Rev");
      assertTrue(second.page(), second.page().contains("application=Two"));

      // the old revision is cleaned up when its last call ends
      assertFalse(AppRecorder.ENDED.contains(old));
      // Submitting the subdialog's return lets Rev end the call, and the old revision goes when
      // its last call ends.
      first.send("lanrenor_return=result=ok");
      assertTrue(AppRecorder.ENDED.contains(old));
   }

   @Test
   public void badRequestsAnswerAnError() throws Exception {
      // An unknown action, a missing name and an unknown application each get an "Error" answer,
      // while deploying a missing application fails inside the deploy with a different message.
      assertTrue(server.admin("restart", "Rev").startsWith("Error"));
      assertTrue(server.admin("update_app", null).startsWith("Error"));
      assertTrue(server.admin("undeploy_app", "Missing").startsWith("Error"));
      assertTrue(server.admin("deploy_app", "Missing").startsWith("An error occurred"));
   }
}
