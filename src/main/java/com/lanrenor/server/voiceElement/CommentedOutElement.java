package com.lanrenor.server.voiceElement;

import com.lanrenor.server.session.ActionElementData;

/**
 * Stands for an element that is commented out of the call flow: it does
 * nothing and exits with "done".
 **/
public class CommentedOutElement extends ActionElementBase implements LanrenorElement
{
	/**
	 * Does nothing.
	 */
	public void doAction(String name, ActionElementData data)
	{
	}
}
