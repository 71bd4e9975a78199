package com.lanrenor.server.rules;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.APIBase;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.xml.SubstitutionConfig;
import com.lanrenor.server.xml.SubstitutionContent;
import com.lanrenor.server.xml.SubstitutionException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The rule of an XML decision: conditions tried in order, each with tests
 * that must all hold, and a default exit state. The operands of a test are
 * substitution strings; their substitutes are the <code>substitute</code>
 * elements of the decision file's knowledgebase.
 * <pre>
 * &lt;rule&gt;
 *   &lt;condition exit_state="too_many"&gt;
 *     &lt;test left="{visits}" operator="greater_equal" right="3" type="number"/&gt;
 *   &lt;/condition&gt;
 *   &lt;default exit_state="again"/&gt;
 * &lt;/rule&gt;
 * </pre>
 **/
public class Rule
{
	private static final String[] OPERATORS = { "equal", "not_equal", "less", "less_equal",
			"greater", "greater_equal" };

	private final SubstitutionConfig substitutes = new SubstitutionConfig();
	private final List<Condition> conditions = new ArrayList<Condition>();
	private final String defaultExitState;

	/**
	 * Reads a rule and the substitutes its knowledgebase defines.
	 * 
	 * @param ruleElement the <code>rule</code> element of a decision file
	 * @throws ElementException when a substitute, an operand, an operator or a
	 * type is not valid
	 */
	public Rule(Element ruleElement) throws ElementException
	{
		try
		{
			Element knowledgebase = ruleElement.getParentElement();
			if (knowledgebase != null)
			{
				// JDOM 1's DOMOutputter cannot create a DOM document on Java 9+, so
				// the knowledgebase goes to DOM through its text
				String text = new XMLOutputter().outputString(knowledgebase);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				org.w3c.dom.Document dom = factory.newDocumentBuilder().parse(
						new InputSource(new StringReader(text)));
				substitutes.parseSubstituteTags(dom.getDocumentElement());
			}
			for (Object c : ruleElement.getChildren("condition"))
			{
				Element conditionElement = (Element) c;
				Condition condition = new Condition(conditionElement.getAttributeValue("exit_state"));
				for (Object t : conditionElement.getChildren("test"))
				{
					condition.tests.add(new Test((Element) t));
				}
				conditions.add(condition);
			}
		}
		catch (SubstitutionException | ParserConfigurationException | SAXException | IOException e)
		{
			throw new ElementException(e.getMessage(), e);
		}
		Element defaultElement = ruleElement.getChild("default");
		defaultExitState = (defaultElement == null) ? null : defaultElement.getAttributeValue("exit_state");
	}

	/**
	 * Evaluates the rule for a call: the exit state of the first condition
	 * whose tests all hold, else the default one.
	 * 
	 * @param api the call's API (the substitutions are evaluated against it)
	 * @return the exit state
	 * @throws LanrenorException when an operand cannot be evaluated, a number
	 * test has an operand that is not a number, or nothing applies and there is
	 * no default
	 */
	public String getExitState(APIBase api) throws LanrenorException
	{
		for (Condition condition : conditions)
		{
			boolean holds = true;
			for (int i = 0; holds && i < condition.tests.size(); i++)
			{
				holds = condition.tests.get(i).holds(api);
			}
			if (holds)
			{
				return condition.exitState;
			}
		}
		if (defaultExitState == null)
		{
			throw new LanrenorException("No condition of the rule holds and the rule has no default exit state.");
		}
		return defaultExitState;
	}

	/**
	 * A condition: its exit state and its tests.
	 */
	private static class Condition
	{
		private final String exitState;
		private final List<Test> tests = new ArrayList<Test>();

		Condition(String exitState)
		{
			this.exitState = exitState;
		}
	}

	/**
	 * A test: two operands compared with an operator, as numbers or as strings.
	 */
	private class Test
	{
		private final SubstitutionContent left;
		private final SubstitutionContent right;
		private final String operator;
		private final boolean number;

		Test(Element test) throws ElementException, SubstitutionException
		{
			String leftText = test.getAttributeValue("left", "");
			String rightText = test.getAttributeValue("right", "");
			left = substitutes.parseSubstitution(leftText);
			right = substitutes.parseSubstitution(rightText);

			operator = test.getAttributeValue("operator");
			if (!Arrays.asList(OPERATORS).contains(operator))
			{
				throw new ElementException("The test of '" + leftText + "' and '" + rightText
						+ "' has the unknown operator '" + operator + "'.");
			}

			String type = test.getAttributeValue("type", "string");
			if (!"number".equals(type) && !"string".equals(type))
			{
				throw new ElementException("The test of '" + leftText + "' and '" + rightText
						+ "' has the unknown type '" + type + "' (number or string).");
			}
			number = "number".equals(type);
		}

		boolean holds(APIBase api) throws LanrenorException
		{
			String leftValue = evaluate(left, api);
			String rightValue = evaluate(right, api);
			int comparison;
			if (number)
			{
				comparison = Double.compare(toNumber(leftValue), toNumber(rightValue));
			}
			else
			{
				comparison = leftValue.compareTo(rightValue);
			}

			if ("equal".equals(operator))
			{
				return comparison == 0;
			}
			if ("not_equal".equals(operator))
			{
				return comparison != 0;
			}
			if ("less".equals(operator))
			{
				return comparison < 0;
			}
			if ("less_equal".equals(operator))
			{
				return comparison <= 0;
			}
			if ("greater".equals(operator))
			{
				return comparison > 0;
			}
			return comparison >= 0;
		}

		private String evaluate(SubstitutionContent content, APIBase api) throws SubstitutionException
		{
			Object value = substitutes.evaluateSubstitution(content, api);
			return (value == null) ? "" : value.toString();
		}

		private double toNumber(String value) throws LanrenorException
		{
			try
			{
				return Double.parseDouble(value.trim());
			}
			catch (NumberFormatException e)
			{
				throw new LanrenorException("The value '" + value + "' of a number test is not a number.", e);
			}
		}
	}
}
