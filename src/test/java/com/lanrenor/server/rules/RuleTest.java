/*
 * Builds a one-condition rule as a JDOM element and checks which exit state Rule.getExitState
 * picks for each comparison operator. The same operands are read once as numbers and once as
 * strings. The result "holds" means the test was true, and "fails" means the default was taken.
 */
package com.lanrenor.server.rules;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

/**
 * A rule's tests, with plain operands: each operator on numbers and on strings.
 */
public class RuleTest
{
	/**
	 * Builds a rule with one condition (exit "holds") that wraps one test, followed by a default
	 * (exit "fails"). The call data passed is null, because these operands are literals.
	 */
	private static String exit(String left, String operator, String right, String type) throws Exception
	{
		Element rule = new Element("rule");
		rule.addContent(new Element("condition").setAttribute("exit_state", "holds").addContent(new Element("test")
				.setAttribute("left", left).setAttribute("operator", operator).setAttribute("right", right)
				.setAttribute("type", type)));
		rule.addContent(new Element("default").setAttribute("exit_state", "fails"));
		return new Rule(rule).getExitState(null);
	}

	@Test
	public void eachOperatorComparesNumbersAndStrings() throws Exception
	{
		// 9 < 10 as numbers, "9" > "10" as strings; 2 = 2.0 only as numbers
		String[] operators = { "equal", "not_equal", "less", "less_equal", "greater", "greater_equal" };
		// The expected-result arrays are index-aligned with operators. For example, at index 2
		// ("less"), 9 < 10 holds as numbers but fails as strings.
		String[] asNumbers = { "fails", "holds", "holds", "holds", "fails", "fails" };
		String[] asStrings = { "fails", "holds", "fails", "fails", "holds", "holds" };
		String[] sameNumbers = { "holds", "fails", "fails", "holds", "fails", "holds" };
		for (int i = 0; i < operators.length; i++)
		{
			assertEquals(operators[i], asNumbers[i], exit("9", operators[i], "10", "number"));
			assertEquals(operators[i], asStrings[i], exit("9", operators[i], "10", "string"));
			// As numbers, 2 equals 2.0, so equal, less_equal and greater_equal hold. Identical
			// strings give the same pattern.
			assertEquals(operators[i], sameNumbers[i], exit("2", operators[i], "2.0", "number"));
			assertEquals(operators[i], sameNumbers[i], exit("ab", operators[i], "ab", "string"));
		}
	}
}
