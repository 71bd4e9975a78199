package com.lanrenor.server.proxy;

import com.lanrenor.server.session.CallStartAPI;

/**
 * Implemented by the class settings.xml names in <code>on_start_call</code>:
 * run when a call enters the application.
 */
public interface StartCallInterface
{
	/**
	 * Called when a call starts.
	 * 
	 * @param api The call starting
	 * @throws Exception on any error
	 */
	void onStartCall(CallStartAPI api) throws Exception;
}
