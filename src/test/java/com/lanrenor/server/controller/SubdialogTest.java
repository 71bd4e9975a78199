package com.lanrenor.server.controller;

import static com.lanrenor.server.TestServer.assertHas;
import static com.lanrenor.server.test.CallRecorder.SEEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrenor.server.TestServer;
import com.lanrenor.server.licensing.LicenseManager;
import com.lanrenor.server.test.CallRecorder;
import com.lanrenor.server.test.CallVoice;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The subdialog elements through the servlet, the test playing the voice browser (home "subdialog":
 * Main = invoke of Sub with p1 and p2, then the voice element Show; Sub = default subdialog start,
 * voice element Echo, default subdialog return of r1 and r2; Cisco = the same with the Cisco
 * elements, a subdialog application; Mid = invoke of Main, then Show). CallVoice says the session data and Start's element data.
 */
public class SubdialogTest {
   @ClassRule
   public static final TestServer server = new TestServer("subdialog", CallRecorder.class, CallVoice.class);

   @Before
   public void clear() {
      SEEN.clear();
   }

   /** Asks for the page's subdialog src (relative to /Server) with the caller's cookie. */
   private static TestServer.Call followSubdialog(TestServer.Call call) throws Exception {
      // The src URL goes to the same servlet. Sending its parameters on the caller's Call keeps
      // the session cookie, as a voice browser would.
      return call.send(TestServer.parameters(call.page(), "<subdialog name=\"lanrenor_sub\" src")
            .toArray(new String[0]));
   }

   /** The counts of an application's current revision: sessions, calls. */
   private static String counts(String app) {
      LanrenorServerConfiguration asc = LanrenorServerConfiguration.get(app);
      // Counts of the current revision only. An application with no revision loaded throws here.
      return asc.getInstanceCount() + " " + asc.getActiveCallerCount();
   }

   /** SEEN has these lines, each starting with the given text (the exit state history follows). */
   private static void assertEnds(String... starts) {
      assertEquals(SEEN.toString(), starts.length, SEEN.size());
      for (int i = 0; i < starts.length; i++) {
         assertTrue(SEEN.toString(), SEEN.get(i).startsWith(starts[i]));
      }
   }

   @Test
   public void anApplicationInvokesAnotherAsASubdialogInItsSession() throws Exception {
      int ports = LicenseManager.getInstance().getPortsInUse();
      TestServer.Call call = server.call("Main");
      followSubdialog(call);
      // p1 and p2 reach Sub as session data. The page writes '&' as '&amp;'.
      assertHas(call.page(), "session {p1=one, p2=two &amp; more} p1=one:0 p2=two &amp; more:0");
      // During the subdialog, each application has one session and one caller.
      assertEquals("1 1", counts("Main"));
      assertEquals("1 1", counts("Sub"));

      // the return page, then the browser submits what the subdialog returned
      String page = call.send("exit=done").page();
      assertHas(page, "<block><var name=\"r1\" expr=\"'back'\"/><var name=\"r2\" expr=\"'it\\'s 2'\"/>"
            + "<return namelist=\"r1 r2\"/></block>");
      // Sub's counts drop to 0 as soon as it answers its return page, before the browser submits
      // the result.
      assertEquals("0 0", counts("Sub"));
      // What follows lanrenor_return= is a query string of its own. "it's 2" is encoded here, and
      // the whole value once more by send().
      call.send("lanrenor_return=r1=back&r2=" + URLEncoder.encode("it's 2", StandardCharsets.UTF_8));
      assertHas(call.page(), "r1=back:0", "r2=it's 2:0");
      assertHas(call.send("exit=done").page(), "<exit/>");
      // Sub's call ends first, at its return, then Main's.
      assertEnds("onEndCall app_session_complete normal [done, done, done]",
            "onEndCall app_session_complete normal [done, done]");
      assertEquals("0 0", counts("Main"));
      // The ports in use are back to their value before the call.
      assertEquals(ports, LicenseManager.getInstance().getPortsInUse());
   }

   @Test
   public void aCalledApplicationThatInvokesAThirdReturnsToItsOwnCaller() throws Exception {
      // Mid invokes Main, and Main invokes Sub: two subdialog hops on the same Call.
      TestServer.Call call = followSubdialog(followSubdialog(server.call("Mid")));
      call.send("exit=done");
      assertHas(call.send("lanrenor_return=r1=back").page(), "r1=back:0");
      // Main is a called application here, so it ends with <return/> to Mid instead of <exit/>.
      assertHas(call.send("exit=done").page(), "<return/>");
      assertHas(call.send("lanrenor_return=m=main").page(), "m=main:0");
      assertHas(call.send("exit=done").page(), "<exit/>");
      // One end line each for Sub, Main and Mid.
      assertEquals(SEEN.toString(), 3, SEEN.size());
      assertEquals("0 0", counts("Mid"));
      assertEquals("0 0", counts("Main"));
   }

   @Test
   public void aHangupOrATimeoutInTheCalledApplicationEndsBothCalls() throws Exception {
      TestServer.Call call = followSubdialog(server.call("Main"));
      // A hangup in Sub answers a <return/> and ends both calls with hangup.
      assertHas(call.send("lanrenor_event=hangup").page(), "<return/>");
      assertEnds("onEndCall hangup normal [done, hangup]", "onEndCall hangup normal");
      assertHas(call.send("exit=done").page(), "There is no call in progress");

      SEEN.clear();
      call = server.call("Main");
      // The caller's session id is taken from the calling_application_cookie parameter of the
      // first page.
      String session = call.page().replaceAll("(?s).*calling_application_cookie=([^&\"]*).*", "$1");
      followSubdialog(call);
      TimeoutManager.getInstance().expire(session);
      assertEnds("onEndCall app_session_complete timeout", "onEndCall app_session_complete timeout");
      assertHas(call.send("exit=done").page(), "There is no call in progress");
      assertEquals("0 0", counts("Main"));
      assertEquals("0 0", counts("Sub"));
   }

   @Test
   public void theCiscoElementsTakeFromExtVxmlAndReturnToExtVxml() throws Exception {
      // Only FromExtVXML0 to FromExtVXML3 become data. other must not.
      TestServer.Call call = server.call("Cisco", "FromExtVXML0=a", "FromExtVXML1=b",
            "FromExtVXML2=c", "FromExtVXML3=d", "other=x");
      assertHas(call.page(), "FromExtVXML0=a:0", "FromExtVXML1=b:0", "FromExtVXML2=c:0",
            "FromExtVXML3=d:0");
      assertFalse(call.page(), call.page().contains("other=x:0"));
      assertHas(call.send("exit=done").page(), "<block><var name=\"ToExtVXML0\" expr=\"'A'\"/>"
            + "<var name=\"ToExtVXML1\" expr=\"'B'\"/><var name=\"ToExtVXML2\" expr=\"'C'\"/>"
            + "<var name=\"ToExtVXML3\" expr=\"'D'\"/>"
            + "<return namelist=\"ToExtVXML0 ToExtVXML1 ToExtVXML2 ToExtVXML3\"/></block>",
            "<block><return/></block>");
   }
}
