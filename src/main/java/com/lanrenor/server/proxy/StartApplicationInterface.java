package com.lanrenor.server.proxy;

import com.lanrenor.server.global.ApplicationStartAPI;

/**
 * Implemented by the classes settings.xml names in <code>on_start_application</code>:
 * run when the application is deployed, updated or loaded at start-up.
 */
public interface StartApplicationInterface
{
	/**
	 * Called when the application starts.
	 * 
	 * @param api The application starting
	 * @throws Exception on any error; with cancel_deploy the application is not loaded
	 */
	void onStartApplication(ApplicationStartAPI api) throws Exception;
}
