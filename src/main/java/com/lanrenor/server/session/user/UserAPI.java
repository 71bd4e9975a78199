package com.lanrenor.server.session.user;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.userManagement.UserManagementLoggerAPI;
import com.lanrenor.server.xml.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpSession;

/**
 * This class acts as a convenient API to keep track of the user's
 * information.  It provides methods to make queries to the underlying user
 * management database and caches information about the user currently being
 * worked on.
 *
 * One user at a time may be loaded into the UserAPI with setUid().  When
 * another user is loaded, the data of the previously loaded user is saved to
 * the database first.
 *
 * To work with the user management database for a specific application, use
 * the constructor that takes an application name parameter.
 */
public class UserAPI implements Serializable
{
	// The HttpSession from which this UserAPI was created
	private transient HttpSession session = null;

	// The name of the LanrenorApp this UserAPI is being used with
	private String appName = null;

	// The app id of the LanrenorApp this UserAPI is being used with
	private Integer appId = null;

	// This will store the user currently being worked on.  It is kept so that
	// all modified data can be saved when another user is selected.
	private User currentUser = null;

	/**
	 * Creates a new UserAPI object from an HttpSession, if the application in
	 * the session uses a user management database.
	 *
	 * @param aSession an HttpSession to work with
	 * @param anAppId the id of the application
	 * @return a new instance of a UserAPI or null if there is no user management
	 * database for the app specified in the session.
	 */
	public static UserAPI getInstance ( HttpSession aSession, Integer anAppId )
	{
		ControllerData data = ControllerData.get ( aSession );
		String dbType = data.getUserManagementDB();
		String jndiName = data.getUserManagementJNDI();

		// Only create a UserAPI if this app has a user management database
		// configured.
		if ( dbType != null && jndiName != null )
		{
			return new UserAPI ( aSession, anAppId );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Creates a new UserAPI object from an HttpSession.  The application name
	 * is only taken from the session if the application uses a user
	 * management database.
	 *
	 * @param aSession an HttpSession to work with
	 * @param anAppId the id of the application
	 */
	public UserAPI ( HttpSession aSession, Integer anAppId )
	{
		session = aSession;

		ControllerData data = ControllerData.get ( aSession );
		appId = anAppId;
		String dbType = data.getUserManagementDB();
		String jndiName = data.getUserManagementJNDI();

		// Remember the app name only if this app has a user management
		// database configured.
		if ( dbType != null && jndiName != null )
		{
			appName = data.getApplicationName();
		}
	}

	/**
	 * Creates a new UserAPI object from an application name.  This constructor
	 * should be used to work with the user management data of that
	 * application.
	 *
	 * @param anAppName the name of the application
	 * @throws UserException There was a problem creating this UserAPI.  The
	 * message will provide details of what the problem was.
	 */
	public UserAPI ( String anAppName ) throws UserException
	{
		// Make sure the app name corresponds to a valid app
		DirectoryStructure ds = DirectoryStructure.getInstance();
		UserException u = null;
		if ( !ds.isValidAppName ( anAppName ) )
		{
			try { u = new UserException (
				"Could not use the UserAPI because an invalid " +
				"application name was specified: " + anAppName,
				5 ); }
			catch ( LanrenorException ignore ){}
			throw u;
		}

		LanrenorServerConfiguration config = LanrenorServerConfiguration.get ( anAppName );
		appId = config.getAppId();
		Settings settings = config.getSettings();

		// Now check to see if the application uses a user management database
		String dbType = settings.getUserManagementDB();
		String jndiName = settings.getUserManagementJNDI();

		if ( dbType == null || jndiName == null )
		{
			// The app name is OK, but there is no user management database.
			try { u = new UserException (
				"Could not use the UserAPI because the application specified does " +
				"not use a user management database: " + anAppName,
				14 ); }
			catch ( LanrenorException ignore ){}
			throw u;
		}

		// Everything checks out OK, so save this app name
		appName = anAppName;
	}

	/**
	 * Sets the HttpSession used to access the database.  This needs to be
	 * called if the session is recreated while the UserAPI is still in use.
	 * Null can be passed to drop the reference, in which case the application
	 * name is used instead.
	 *
	 * @param aSession the session to use when accessing the db
	 */
	public void setSession ( HttpSession aSession )
	{
		session = aSession;
	}

	/**
	 * Add a new user to the database.  The user ID assigned by the database is
	 * set on the user afterwards.
	 *
	 * @param aUser The user to add to the database
	 * @throws UserException There was a problem adding the user.  The
	 * message will provide details of what the problem was.
	 */
	public void addUser ( User aUser ) throws UserException
	{
		// Make sure that a top-level user was specified
		UserException ue = null;
		if ( aUser == null )
		{
			try { ue = new UserException (
				"Could not use the UserAPI because no User was specified, " +
				"or an invalid user ID was specified.",
				4 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		// Add the user to the database and fill out the UID
		int uid = 0;
		try
		{
			if ( session != null )
			{
				uid = UserManagementLoggerAPI.addUser (
					LanrenorServerConfiguration.get ( session ), aUser );
			}
			else
			{
				uid = UserManagementLoggerAPI.addUser (
					LanrenorServerConfiguration.get ( appName ), aUser );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}
		aUser.setUid ( new Integer(uid) );
	}

	/**
	 * Returns the user with the given user ID.  If that user is the one
	 * currently loaded into the UserAPI, the cached object is returned instead
	 * of reading the database.
	 *
	 * @param uid The user ID of the user to retrieve
	 * @throws UserException There was a problem accessing the database.  The
	 * message will provide details of what the problem was.
	 */
	public User getUser ( int uid ) throws UserException
	{
		User toReturn = null;

		if ( currentUser != null &&
			currentUser.getUid().intValue() == uid )
		{
			toReturn = currentUser;
		}
		else
		{
			try
			{
				if ( session != null )
				{
					toReturn = UserManagementLoggerAPI.getUser (
						LanrenorServerConfiguration.get(session), uid );
				}
				else
				{
					toReturn = UserManagementLoggerAPI.getUser (
						LanrenorServerConfiguration.get(appName), uid );
				}
			}
			catch ( LanrenorException e )
			{
				String msg =
					"An exception occurred while trying to access the user " +
					"management database for application " + appName;
				String rootMsg = e.getMessage();
				if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

				UserException ue = null;
				try { ue = new UserException ( msg, 1 ); }
				catch ( LanrenorException ignore ){}
				throw ue;
			}
		}
		return toReturn;
	}

	/**
	 * Retrieves users by parameters specified by a UserQuery.  If the user
	 * currently loaded into the UserAPI is among the results, the loaded
	 * object is returned in its place.
	 *
	 * @param aQuery the UserQuery object to run against the database
	 * @throws UserException There was a problem running the query.  The
	 * message will provide details of what the problem was.
	 */
	public ArrayList getUsers ( UserQuery aQuery ) throws UserException
	{
		ArrayList toReturn = null;

		// Make sure that a UserQuery was specified
		if ( aQuery == null )
		{
			UserException ue = null;
			try { ue = new UserException ( "The query object was invalid or null.",
				15 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		try
		{
			if ( session != null )
			{
				toReturn = UserManagementLoggerAPI.getUsers (
					LanrenorServerConfiguration.get(session), aQuery );
			}
			else
			{
				toReturn = UserManagementLoggerAPI.getUsers (
					LanrenorServerConfiguration.get(appName), aQuery );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			UserException ue = null;
			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		// If this UserAPI has a user being worked on, replace that user in the
		// returned list with the object held by the UserAPI.
		if ( currentUser != null && toReturn != null )
		{
			int currentUid = currentUser.getUid();
			User aUser = null;
			for ( int i=0; i<toReturn.size(); i++ )
			{
				aUser = (User)toReturn.get ( i );
				if ( aUser.getUid().intValue() == currentUid )
				{
					toReturn.set ( i, currentUser );
					return toReturn;
				}
			}
		}

		return toReturn;
	}

	/**
	 * Returns how many users are found in the database that match the parameters
	 * specified by a UserQuery.
	 *
	 * @param aQuery the UserQuery object to run against the database
	 * @throws UserException There was a problem running the query.  The
	 * message will provide details of what the problem was.
	 */
	public int getNumUsers ( UserQuery aQuery ) throws UserException
	{
		int numUsers = 0;

		// Make sure that a UserQuery was specified
		if ( aQuery == null )
		{
			UserException ue = null;
			try { ue = new UserException ( "The query object was invalid or null.",
				15 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		try
		{
			// Save the user being worked on first, so that the count reflects
			// its current data.
			if ( currentUser != null )
			{
				loadUserIntoDatabase ( currentUser );
			}

			if ( session != null )
			{
				numUsers = UserManagementLoggerAPI.getNumUsers (
					LanrenorServerConfiguration.get ( session ), aQuery );
			}
			else
			{
				numUsers = UserManagementLoggerAPI.getNumUsers (
					LanrenorServerConfiguration.get ( appName ), aQuery );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			UserException ue = null;
			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		return numUsers;
	}

	/**
	 * Updates the database with information from a User.  The User must have
	 * its user ID set to a value that already exists in the database.  If it
	 * is the user currently loaded into the UserAPI, it replaces the loaded
	 * user instead of being written right away.
	 *
	 * @param aUser The user to update into the database
	 * @throws UserException There was a problem updating the user.  The
	 * message will provide details of what the problem was
	 */
	public void updateUser ( User aUser ) throws UserException
	{
		// Make sure that a top-level user was specified
		UserException ue = null;
		if ( aUser == null )
		{
			try { ue = new UserException (
				"Could not use the UserAPI because no User was specified, " +
				"or an invalid user ID was specified.",
				4 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		// Make sure that the user ID is valid, i.e. that it actually exists
		Integer theUid = aUser.getUid();
		if ( theUid == null )
		{
			try { ue = new UserException (
				"Cannot update a user that has not been added yet.  Call " +
				"addUser(User) to add this user to the database.",
				4 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}
		int theUidIntValue = theUid.intValue();

		User foundUser = getUser ( theUidIntValue );
		if ( foundUser == null )
		{
			try { ue = new UserException (
				"Cannot update a user that has an invalid user ID.  This " +
				"user has probably been deleted from the database.  Call " +
				"addUser(User) to add this user to the database.",
				4 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		// Substitute aUser for currentUser, if they have the same uid.  If uid's
		// don't match, just go to the database to update.
		if ( currentUser != null &&
			currentUser.getUid().intValue() == aUser.getUid().intValue() )
		{
			currentUser = aUser;
		}
		else
		{
			loadUserIntoDatabase ( aUser );
		}
	}

	/**
	 * This method loads information from the User into the database, using the
	 * user ID set on the User.  If a row in the database matching this user ID
	 * does not exist, no new row will be created, and a UserException will be
	 * thrown.
	 *
	 * @param aUser the user to load into the database
	 */
	private void loadUserIntoDatabase ( User aUser ) throws UserException
	{
		UserException ue = null;

		// Update the user into the database
		int numRowsUpdated;
		try
		{
			Date modifiedDate = new Date();
			if ( session != null )
			{
				numRowsUpdated = UserManagementLoggerAPI.updateUser (
					LanrenorServerConfiguration.get(session), aUser, modifiedDate );
			}
			else
			{
				numRowsUpdated = UserManagementLoggerAPI.updateUser (
					LanrenorServerConfiguration.get(appName), aUser, modifiedDate );
			}
			aUser.setModifiedDate ( modifiedDate );
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		if ( numRowsUpdated < 1 )
		{
			// If no rows were updated, this is probably because a uid was found
			// that didn't exist in the table.
			try { ue = new UserException (
				"The command to update the user management database was invalid " +
				"because the User parameter contained a uid that was not found " +
				"in the database.  The invalid uid was " + aUser.getUid().intValue(),
				4 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}
	}

	/**
	 * Deletes a top-level user from the database, using the uid specified.  If
	 * it is the user currently loaded into the UserAPI, that user is unloaded.
	 *
	 * @param aUid The unique user ID value of the user
	 */
	public void deleteUser ( int aUid ) throws UserException
	{
		// If this UserAPI has a current user, and the current user's uid
		// matches the uid to delete, set the current user to null so
		// no more modifications can be made to that user.
		if ( currentUser != null &&
			currentUser.getUid().intValue() == aUid )
		{
			currentUser = null;
		}

		// Delete this user
		int numRowsDeleted;
		try
		{
			if ( session != null )
			{
				numRowsDeleted = UserManagementLoggerAPI.deleteUser (
					LanrenorServerConfiguration.get(session), aUid );
			}
			else
			{
				numRowsDeleted = UserManagementLoggerAPI.deleteUser (
					LanrenorServerConfiguration.get(appName), aUid );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			UserException ue = null;
			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		if ( numRowsDeleted < 1 )
		{
			// If no rows were deleted, this is probably because a uid was found
			// that didn't exist in the table.
			UserException ue = null;
			try { ue = new UserException (
				"The command to delete a user from the user management database " +
				"was invalid because the uid parameter was not found in the " +
				"database.  The invalid uid was " + aUid,
				4 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}
	}

	public void setUid ( Integer uid ) throws UserException
	{
		// Don't do anything if the currently loaded uid is the same as the
		// one being requested.  Otherwise, update the database with the currently
		// loaded user if it's set.
		if ( currentUser != null )
		{
			if ( uid != null && uid.intValue() == currentUser.getUid().intValue() )
			{
				return;
			}
			else
			{
				loadUserIntoDatabase ( currentUser );
			}
		}

		// Now that that's all taken care of, set the user management data.
		if ( uid != null )
		{
			currentUser = getUser ( uid );

			if ( currentUser == null )
			{
				UserException ue = null;
				try { ue = new UserException (
					"Could not use the UserAPI because no User was specified, " +
					"or an invalid user ID was specified.",
					4 ); }
				catch ( LanrenorException ignore ){}
				throw ue;
			}
		}
		else
		{
			currentUser = null;
		}
	}

	public Integer getUid()
	{
		if ( currentUser != null )
		{
			return currentUser.getUid();
		}
		else
		{
			return null;
		}
	}

	public User getCurrentUser() {
		if ( currentUser != null )
		{
			return currentUser;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Looks up the user associated with an ANI.  Returns null if no ANI is
	 * given.
	 *
	 * @param ani The value to search for
	 * @return A UserByAni object for that ANI
	 */
	public UserByAni getUserByAni ( String ani ) throws UserException
	{
		UserByAni u = null;
		if ( ani == null )
		{
			return null;
		}

		try
		{
			if ( session != null )
			{
				u = UserManagementLoggerAPI.getUserByAni (
					LanrenorServerConfiguration.get(session), ani );
			}
			else
			{
				u = UserManagementLoggerAPI.getUserByAni (
					LanrenorServerConfiguration.get(appName), ani );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			UserException ue = null;
			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		return u;
	}

	/**
	 * Searches the call history with the query and returns the most recent
	 * matching call record.
	 *
	 * @param query the query that will be run against the database
	 */
	public CallRecord getLastCallRecord ( CallRecordQuery query ) throws UserException
	{
		CallRecord record = null;

		// Make sure that a query was specified
		if ( query == null )
		{
			UserException ue = null;
			try
			{
				ue = new UserException (
					"The query object was invalid or null.",
					15 );
			}
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		try
		{
			if ( session != null )
			{
				record = UserManagementLoggerAPI.getLastCallRecord (
					LanrenorServerConfiguration.get(session), query );
			}
			else
			{
				record = UserManagementLoggerAPI.getLastCallRecord (
					LanrenorServerConfiguration.get(appName), query );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			UserException ue = null;
			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		return record;
	}

	/**
	 * Searches the call history with the query and returns the oldest
	 * matching call record.
	 *
	 * @param query the query that will be run against the database
	 */
	public CallRecord getFirstCallRecord ( CallRecordQuery query ) throws UserException
	{
		CallRecord record = null;

		// Make sure that a query was specified
		if ( query == null )
		{
			UserException ue = null;
			try
			{
				ue = new UserException (
					"The query object was invalid or null.",
					15 );
			}
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		try
		{
			if ( session != null )
			{
				record = UserManagementLoggerAPI.getFirstCallRecord (
					LanrenorServerConfiguration.get(session), query );
			}
			else
			{
				record = UserManagementLoggerAPI.getFirstCallRecord (
					LanrenorServerConfiguration.get(appName), query );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			UserException ue = null;
			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		return record;
	}

	/**
	 * Returns the number of call records that match the query.
	 *
	 * @param query the query that will be run against the database
	 */
	public int getNumCallRecords ( CallRecordQuery query ) throws UserException
	{
		int numRecords = 0;

		// Make sure that a query was specified
		if ( query == null )
		{
			UserException ue = null;
			try
			{
				ue = new UserException (
					"The query object was invalid or null.",
					15 );
			}
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		try
		{
			if ( session != null )
			{
				numRecords = UserManagementLoggerAPI.getNumCallRecords (
					LanrenorServerConfiguration.get(session), query );
			}
			else
			{
				numRecords = UserManagementLoggerAPI.getNumCallRecords (
					LanrenorServerConfiguration.get(appName), query );
			}
		}
		catch ( LanrenorException e )
		{
			String msg =
				"An exception occurred while trying to access the user " +
				"management database for application " + appName;
			String rootMsg = e.getMessage();
			if ( rootMsg != null ) msg += ".  The exception was: " + rootMsg;

			UserException ue = null;
			try { ue = new UserException ( msg, 1 ); }
			catch ( LanrenorException ignore ){}
			throw ue;
		}

		return numRecords;
	}

	/**
	 * Returns the id of the application this UserAPI works with.
	 */
	public Integer getApplicationId()
	{
		return appId;
	}
}
