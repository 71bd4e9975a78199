package com.lanrenor.server.proxy;

import com.lanrenor.server.session.CallEndAPI;

/**
 * Implemented by the class settings.xml names in <code>on_end_call</code>:
 * run when a call ends.
 */
public interface EndCallInterface
{
	/**
	 * Called when a call ends.
	 * 
	 * @param api The call ending
	 * @throws Exception on any error (it is logged as a warning of the call)
	 */
	void onEndCall(CallEndAPI api) throws Exception;
}
