package com.lanrenor.server.proxy;

import com.lanrenor.server.global.ApplicationEndAPI;

/**
 * Implemented by the classes settings.xml names in <code>on_end_application</code>:
 * run when an application revision is no longer used.
 */
public interface EndApplicationInterface
{
	/**
	 * Called when the application revision ends.
	 * 
	 * @param api The application revision ending
	 * @throws Exception on any error (it is reported as an admin error)
	 */
	void onEndApplication(ApplicationEndAPI api) throws Exception;
}
