package com.lanrenor.server.licensing;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

/**
 * Counts the ports (calls) in use on this server.  There is no licence key and
 * no port limit, so no call is ever put on hold.
 */
public final class LicenseManager
{
	/** The system property that names this server's IP address. */
	private static final String SYSTEM_IP_PROPERTY = "lanrenor.system.ip";

	private static final LicenseManager INSTANCE = new LicenseManager();

	private final AtomicInteger mPortsInUse = new AtomicInteger();

	private LicenseManager()
	{
	}

	/**
	 * @return The license manager of this server
	 */
	public static LicenseManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Counts a port taken by a call.
	 */
	public void addPort()
	{
		mPortsInUse.incrementAndGet();
	}

	/**
	 * Releases the port of a call that ended.  The count never goes below 0.
	 */
	public void releasePort()
	{
		mPortsInUse.getAndUpdate(n -> n > 0 ? n - 1 : 0);
	}

	/**
	 * @return The number of ports in use
	 */
	public int getPortsInUse()
	{
		return mPortsInUse.get();
	}

	/**
	 * Gets the number of calls waiting for a port.  With no port limit no call
	 * waits, so this is always 0.
	 * 
	 * @return The number of calls on hold
	 */
	public int getOnHoldSessions()
	{
		return 0;
	}

	/**
	 * Counts the port of a call whose session was restored on this server
	 * after a failover (the port was counted on the server it came from).
	 * 
	 * @param session The restored session
	 */
	public void restoreConnection(HttpSession session)
	{
		if (session != null)
		{
			addPort();
		}
	}

	/**
	 * @return This server's IP address, from the system property
	 *         <code>lanrenor.system.ip</code>, or null if it is not set
	 */
	public String getSystemIp()
	{
		return System.getProperty(SYSTEM_IP_PROPERTY);
	}
}
