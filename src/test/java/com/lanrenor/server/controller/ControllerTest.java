/*
 * Runs calls through the servlet, with the test sending form parameters as the voice browser would
 * and checking both the returned pages and the ordered lines that CallRecorder adds to the static
 * list SEEN. SEEN is cleared before each test, so a test sees only the events of its own calls.
 * assertSeen checks that the expected prefixes appear in order and allows other lines between
 * them. Transfer, hotlink, hangup and timeout each end a call in a different way, and the
 * onEndCall line shows how and with what result.
 */
package com.lanrenor.server.controller;

import static com.lanrenor.server.TestServer.assertHas;
import static com.lanrenor.server.test.CallRecorder.SEEN;
import static org.junit.Assert.fail;

import com.lanrenor.server.TestServer;
import com.lanrenor.server.test.CallDecision;
import com.lanrenor.server.test.CallRecorder;
import com.lanrenor.server.test.CallVoice;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Calls through the servlet (home "calls": Flow = action Start, dynamic decision Decide, flag Mark,
 * voice element Ask, hotlink uid to Uid (a uid without a database fails), error element Sorry;
 * Other = voice element Echo, no error element; Uri = URI action and decision, on end call URI).
 */
public class ControllerTest {
   @ClassRule
   public static final TestServer server =
         new TestServer("calls", CallRecorder.class, CallVoice.class, CallDecision.class);

   @Before
   public void clear() {
      // SEEN is static and outlives each test, so clearing it keeps events from earlier calls out
      // of later checks.
      SEEN.clear();
   }

   /** Each expected line starts a line of SEEN, in this order. */
   private static void assertSeen(String... expected) {
      // at is the position just after the last match, so each expected line must be found later
      // than the one before it.
      int at = 0;
      for (String e : expected) {
         while (at < SEEN.size() && !SEEN.get(at).startsWith(e)) {
            at++;
         }
         // at++ both steps past the match and catches the case where the search ran off the end.
         // For example, with SEEN = [a, b] and the expected lines b then a, b matches at 1 and at
         // becomes 2; the search for a then finds at == 2 == size and fails.
         if (at++ == SEEN.size()) {
            fail("'" + e + "' missing in order from " + SEEN);
         }
      }
   }

   @Test
   public void aCallRunsTheFlowWithItsConfigurationsAndEnds() throws Exception {
      // Parameters after the application name go into the first request, and topic shows up in the
      // page.
      TestServer.Call call = server.call("Flow", "_ani=5551234567", "topic=sales");
      assertHas(call.page(), "xml:lang=\"de-DE\"", "<var name=\"company\" expr=\"'Acme'\"/>",
            "lanrenor_hotlink=uid\"><grammar mode=\"dtmf\"", "<item>9</item>",
            "lanrenor_event=hangup", "greeting=hello", "topic=sales", "visits=3:1", "note=quiet:0",
            "<field name=\"exit\">");
      assertHas(call.send("exit=done").page(), "<exit/>");
      assertSeen("start_call", "onStartCall", "element_enter Start", "custom Start {step=started}",
            "warning Start {message=watch out}", "element_data Start {visits=3}",
            "element_exit Decide {exit_state=ask}", "element_flag Mark", "element_exit Ask {exit_state=done}",
            "onEndCall app_session_complete normal");
   }

   @Test
   public void aHotlinkJumpsAndAFailingElementGoesToTheErrorElement() throws Exception {
      TestServer.Call call = server.call("Flow");
      // The jump leaves Ask for Uid, which only warns when it fails, and then the error element
      // runs; the bracketed list is the history of exit states.
      assertHas(call.send("lanrenor_hotlink=uid").page(), "<exit/>");
      assertSeen("element_enter Uid", "warning Uid {message=Could not set the uid",
            "element_enter Sorry", "element_flag Sorry",
            "onEndCall app_session_complete normal [done, ask, done, uid, error, done]");
   }

   @Test
   public void aTransferCarriesItsDataAndAnErrorWithoutErrorElementEndsWithTheErrorAudio()
         throws Exception {
      String page = server.call("Flow", "_ani=5551234567").send("exit=other").page();
      // The goto's next URL carries the transfer's data as query parameters.
      List<String> params = TestServer.parameters(page, "<goto next");
      // callid differs for each call, and the target application is named by server.call, so both
      // are dropped before the parameters are replayed.
      params.removeIf(p -> p.startsWith("application=") || p.startsWith("callid="));
      assertHas(params.toString(), "_ani=5551234567", "sourceApplication=Flow", "Start_note=quiet",
            "late=yes", "calling_application_order=0");
      assertSeen("onEndCall app_transfer normal");

      // Replaying the parameters as Other's first request carries Flow's data into it.
      TestServer.Call other = server.call("Other", params.toArray(new String[0]));
      assertHas(other.page(), "Start_note=quiet", "late=yes");
      // Because Other has no error element, a failing Echo ends the call with the error audio and
      // an exit.
      assertHas(other.send("fail=1").page(),
            "<audio src=\"http://localhost/audio/error.wav\">Sorry, a system error occurred.</audio>",
            "<exit/>");
      assertSeen("onEndCall app_transfer normal", "start_call", "warning Echo",
            "onEndCall app_session_complete error");
   }

   @Test
   public void aHangupAndATimeoutEndTheCall() throws Exception {
      TestServer.Call call = server.call("Flow");
      assertHas(call.send("lanrenor_event=hangup").page(), "<exit/>");
      assertSeen("onEndCall hangup normal");
      // Once the call has ended, a further request for it finds no call.
      assertHas(call.send("exit=done").page(), "There is no call in progress");

      call = server.call("Flow");
      // The text after "onStartCall " in the newest such line is the key that expire takes, which
      // ends the call by timeout without waiting.
      String start = SEEN.stream().filter(s -> s.startsWith("onStartCall")).reduce((a, b) -> b).get();
      TimeoutManager.getInstance().expire(start.substring("onStartCall ".length()));
      assertSeen("vxml_session_timeout Ask", "onEndCall app_session_complete timeout");
      assertHas(call.send("exit=done").page(), "There is no call in progress");
   }

   @Test
   public void uriElementsAndTheEndOfCallUriPostTheCallData() throws Exception {
      List<String> posted = new CopyOnWriteArrayList<String>();
      // Port 0 lets the system pick a free port, which then replaces PORT in the Uri files.
      HttpServer uris = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      uris.createContext("/", x -> {
         // Each request is recorded as its path followed by its body, so the checks can match
         // which URI received which XML.
         posted.add(x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
         // The length 5 matches the five bytes of " yes ".
         x.sendResponseHeaders(200, 5);
         x.getResponseBody().write(" yes ".getBytes(StandardCharsets.UTF_8));
         x.close();
      });
      uris.start();
      try {
         Path app = server.home().resolve("applications/Uri/data/application");
         for (Path file : new Path[] {app.resolve("callflow.xml"), app.resolve("settings.xml")}) {
            Files.writeString(file, Files.readString(file).replace("PORT",
                  Integer.toString(uris.getAddress().getPort())));
         }
         // The update reloads Uri from the rewritten files; its answer is not checked.
         server.admin("update_app", "Uri");
         assertHas(server.call("Uri").page(), "<exit/>");
         assertHas(posted.toString(), "/act <?xml", "<call application=\"Uri\" element=\"Act\" session_id=",
               "<voice_browser>default</voice_browser>", "/decide ", "element=\"Decide\"", "/end ");
      } finally {
         // The server is stopped even when an assertion fails.
         uris.stop(0);
      }
   }
}
