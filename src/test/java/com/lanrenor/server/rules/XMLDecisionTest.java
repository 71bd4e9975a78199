/*
 * Drives the Loop application through TestServer calls: it answers Ask with given exit states and
 * reads back the exit history that RecordAction stored. Other tests deploy a copy of Loop whose
 * Route file has been rewritten, and check the error text of each broken decision.
 */
package com.lanrenor.server.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrenor.server.TestServer;
import com.lanrenor.server.test.CallVoice;
import com.lanrenor.server.test.RecordAction;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * XML decisions through calls (home "rules": Loop = voice element Ask, whose exit states the test
 * sends, then the XML decision Route on caller activity, back to Ask until Route has been visited
 * three times, then RecordAction Done), and the deploy of broken decision files.
 */
public class XMLDecisionTest
{
	@ClassRule
	public static final TestServer server = new TestServer("rules", CallVoice.class, RecordAction.class);

	/**
	 * Each send answers the Ask prompt with one exit state. After the last one, the page must show
	 * <exit/>, which means the call ended. The returned history alternates Ask's exit with Route's
	 * exit.
	 */
	private static String exits(String... askExits) throws Exception
	{
		TestServer.Call call = server.call("Loop");
		for (String exit : askExits)
		{
			call.send("exit=" + exit);
		}
		assertTrue(call.page(), call.page().contains("<exit/>"));
		return RecordAction.DATA.get("exits");
	}

	@Test
	public void theDecisionTakesTheExitItsHistorySelects() throws Exception
	{
		// Route's three visits give with_exit, then nth_exit, then times, after which the call
		// goes to Done.
		assertEquals("a,with_exit,b,nth_exit,c,times", exits("a", "b", "c"));
		assertEquals("3", RecordAction.DATA.get("Done.asks"));
		// DATA is static, so this second call overwrites the "exits" entry of the first.
		assertEquals("c,again,c,nth_element,c,times", exits("c", "c", "c"));
	}

	/**
	 * Every use overwrites the same applications/Bad copy of Loop, replacing only data/misc/Route.
	 * The admin answer must both start with "An error occurred" and contain the expected message.
	 */
	private static void assertDeployFails(String route, String message) throws Exception
	{
		Path app = server.home().resolve("applications/Bad");
		TestServer.copy(server.home().resolve("applications/Loop"), app);
		Files.writeString(app.resolve("data/misc/Route"), route);
		String answer = server.admin("deploy_app", "Bad");
		assertTrue(answer, answer.startsWith("An error occurred") && answer.contains(message));
	}

	private static void assertActivityFails(String activity, String message) throws Exception
	{
		// The rule has only a default, so the single caller activity in substitute "s" is the only
		// thing that can make the deploy fail.
		assertDeployFails("<knowledgebase><substitute name=\"s\"><caller_activity>" + activity
				+ "</caller_activity></substitute><rule><default exit_state=\"again\"/></rule></knowledgebase>", message);
	}

	@Test
	public void aBadCallerActivityStopsTheDeploy() throws Exception
	{
		assertActivityFails("<times_visited element=\"Ask\"/>", "Invalid caller activity specified.");
		// nth_element and nth_exit_state without n give the same message. The last three activity
		// checks each lack the element or the exit_state attribute.
		assertActivityFails("<nth_element/>", "n must be specified for call activity.");
		assertActivityFails("<nth_exit_state/>", "n must be specified for call activity.");
		assertActivityFails("<times_elemvis/>", "Element is missing in call activity substitution.");
		assertActivityFails("<times_elemvis_exit exit_state=\"a\"/>", "Element is missing in call activity substitution.");
		assertActivityFails("<times_elemvis_exit element=\"Ask\"/>", "Exit state is missing in call activity substitution.");
	}

	@Test
	public void aDecisionWithoutRuleStopsTheDeploy() throws Exception
	{
		assertDeployFails("<knowledgebase/>", "The XML decision with the name 'Route' does not have a <rule> tag");
	}
}
