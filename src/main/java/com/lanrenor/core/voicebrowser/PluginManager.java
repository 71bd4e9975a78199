package com.lanrenor.core.voicebrowser;

/**
 * Gives access to the server's own classes: their class loader is the parent of the class loader
 * of the common classes, so the server's classes resolve in every application.
 */
public final class PluginManager {
	private static final PluginManager INSTANCE = new PluginManager();

	private PluginManager() {
	}

	/**
	 * @return the single plug-in manager
	 */
	public static PluginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the class loader of the server's own classes
	 */
	public ClassLoader getClassLoader() {
		return PluginManager.class.getClassLoader();
	}
}
