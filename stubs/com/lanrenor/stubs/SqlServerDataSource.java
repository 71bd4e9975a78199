package com.lanrenor.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in for a Microsoft SQL Server DataSource, for the tests only (SQL Server cannot run here):
 * an in-memory H2 database in MSSQLServer mode. Every statement goes on to H2 unchanged, except
 * SQL Server's <code>@@IDENTITY</code>, which H2 lacks and which is rewritten to
 * <code>SCOPE_IDENTITY()</code> (the identity generated last on the same connection).
 */
public final class SqlServerDataSource
{
	private SqlServerDataSource()
	{
	}

	/**
	 * @param name the name of the in-memory database (kept while the JVM runs)
	 * @return a DataSource whose connections are those of the stand-in
	 */
	public static DataSource create(String name)
	{
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
		return wrap(h2, DataSource.class);
	}

	// A proxy of the DataSource, connection or statement: SQL text arguments are rewritten, the
	// connections and statements the call returns are wrapped too.
	private static <T> T wrap(Object target, Class<T> type)
	{
		InvocationHandler h = (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String)
			{
				args[0] = ((String) args[0]).replace("@@IDENTITY", "SCOPE_IDENTITY()");
			}
			try
			{
				Object result = method.invoke(target, args);
				return result instanceof Connection || result instanceof Statement
					? wrap(result, method.getReturnType()) : result;
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
	}
}
