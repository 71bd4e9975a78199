/*
 * Runs every test once for each database type, against the application that has the same name as
 * the type. One MariaDB, the JNDI bindings and one server are static and shared by both runs. The
 * order in start() matters: the database is started and both DataSources are bound before the
 * server starts, since deploying looks them up. The tests cover deploy, user add, get, update and
 * delete through UserAPI, user queries, the in-memory current user, error codes, and the call
 * records written by flagged calls. Because the database persists across tests, the queries limit
 * themselves by time ranges or by phone numbers unique to each test.
 */
package com.lanrenor.server.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanrenor.server.TestJndi;
import com.lanrenor.server.TestMariaDb;
import com.lanrenor.server.TestServer;
import com.lanrenor.server.session.user.CallRecord;
import com.lanrenor.server.session.user.CallRecordQuery;
import com.lanrenor.server.session.user.Query.TimeRange;
import com.lanrenor.server.session.user.User;
import com.lanrenor.server.session.user.UserAPI;
import com.lanrenor.server.session.user.UserException;
import com.lanrenor.server.session.user.UserQuery;
import com.lanrenor.server.userManagement.UserManagementLoggerAPI;
import com.lanrenor.stubs.SqlServerDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The user management database on MariaDB (type mysql) and on the SQL Server stand-in. The server
 * runs the home homes/usermgmt: an application named after each type (DataSource
 * java:comp/env/jdbc/TYPE) and "nodb", without a database; their call flow raises the flag "Paid".
 */
@RunWith(Parameterized.class)
public class UserManagementTest {
   /**
    * Static, so both parameter runs use the same database.
    */
   private static TestMariaDb mariaDb;
   /**
    * This is not a class rule, so its start can be placed after the JNDI bindings.
    */
   private static final TestServer server = new TestServer("usermgmt");

   /**
    * app is both the application name and the last part of the DataSource's JNDI name.
    */
   @Parameter
   public String app;

   @Parameters(name = "{0}")
   public static Object[] databases() {
      // "{0}" names each run after its value.
      return new Object[] { "mysql", "sqlserver" };
   }

   @BeforeClass
   public static void start() throws Exception {
      mariaDb = TestMariaDb.start("lanrenor");
      TestJndi.bind("java:comp/env/jdbc/mysql", mariaDb.dataSource("lanrenor"));
      TestJndi.bind("java:comp/env/jdbc/sqlserver", SqlServerDataSource.create("lanrenor"));
      // The server starts only after both names are bound, because deploy needs the DataSource.
      server.before();
   }

   @AfterClass
   public static void stop() throws Exception {
      // The server stops before the database it uses is closed.
      server.after();
      mariaDb.close();
   }

   private static User user(String name, String... phones) throws UserException {
      // Only the name and the phone numbers are set; the tests read getUid after addUser, which
      // fills it.
      return new User(null, null, null, name, null, null, null, null, null, null, phones);
   }

   @Test
   public void deployCreatesTablesAndRegistersTheApplicationOnce() throws Exception {
      // the server's start-up deployed the application; deploy it again
      Integer id = LanrenorServerConfiguration.get(app).getAppId();
      assertNotNull(id);
      // A repeated deploy must reuse the stored app_id rather than register the application again.
      LanrenorServerConfiguration.initialize(app, LanrenorServerConfiguration.APP_DEPLOY);
      assertEquals(id, LanrenorServerConfiguration.get(app).getAppId());
      DataSource ds = (DataSource) new javax.naming.InitialContext().lookup("java:comp/env/jdbc/" + app);
      try (Connection c = ds.getConnection()) {
         ResultSet r = c.createStatement().executeQuery(
               "SELECT app_id FROM applications WHERE application_name = '" + app + "'");
         r.next();
         assertEquals(id.intValue(), r.getInt(1));
         // A second registration would leave a second row for the same name.
         assertFalse(r.next());
         for (String table : new String[] { "users", "user_phone", "sessions", "flags" }) {
            // The query fails if deploy did not create the table; the rows are not read.
            c.createStatement().executeQuery("SELECT * FROM " + table).close();
         }
      }
   }

   @Test
   public void addGetUpdateDeleteUsers() throws Exception {
      UserAPI api = new UserAPI(app);
      User u = user("Ann", "15550100001", "15550100002");
      api.addUser(u);
      User found = api.getUser(u.getUid());
      assertEquals("Ann", found.getName());
      // The phone numbers come back in the order they were added.
      assertEquals(Arrays.asList("15550100001", "15550100002"), found.getPhoneNumbers());
      found.setName("Anna");
      found.deletePhoneNumber("15550100001");
      found.addPhoneNumber("15550100003");
      api.updateUser(found);
      found = api.getUser(u.getUid());
      assertEquals("Anna", found.getName());
      assertEquals(Arrays.asList("15550100002", "15550100003"), found.getPhoneNumbers());
      api.deleteUser(u.getUid());
      // A deleted uid gives null rather than an exception.
      assertNull(api.getUser(u.getUid()));
   }

   @Test
   public void queriesCountsAndUserByAni() throws Exception {
      // The 5 ms gap between before and start separates the two ranges: the range from start
      // excludes users from earlier tests, and the range up to before excludes these two users.
      Date before = new Date();
      Thread.sleep(5);
      Date start = new Date();
      UserAPI api = new UserAPI(app);
      User a = user("A", "15550200001", "15550200009");
      User b = user("B", "15550200002", "15550200009");
      api.addUser(a);
      api.addUser(b);
      UserQuery q = new UserQuery();
      q.setCreationTimeRangeConstraint(new TimeRange(start, null));
      assertEquals(2, api.getNumUsers(q));
      q.addPhoneNumberConstraint("15550200009");
      assertEquals(2, api.getUsers(q).size());
      // Phone constraints narrow the query together, so only B, which has both numbers, matches.
      q.addPhoneNumberConstraint("15550200002");
      assertEquals(b.getUid(), ((User) api.getUsers(q).get(0)).getUid());
      assertEquals(1, api.getNumUsers(q));
      q = new UserQuery();
      q.setModifiedTimeRangeConstraint(new TimeRange(null, before));
      q.addPhoneNumberConstraint("15550200009");
      // Both users were modified after before, so none match.
      assertEquals(0, api.getNumUsers(q));
      List<User> byAni = api.getUserByAni("15550200002").getUsers();
      assertEquals(1, byAni.size());
      assertEquals(b.getUid(), byAni.get(0).getUid());
      q = new UserQuery();
      q.setUidConstraint(a.getUid());
      assertEquals("A", ((User) api.getUsers(q).get(0)).getName());
      assertEquals(1, api.getNumUsers(q));
   }

   @Test
   public void currentUserRules() throws Exception {
      UserAPI api = new UserAPI(app);
      // A second UserAPI always reads from the database, which shows what the first one holds only
      // in memory.
      UserAPI other = new UserAPI(app);
      User a = user("A", "15550300001");
      User b = user("B", "15550300002");
      api.addUser(a);
      api.addUser(b);
      api.setUid(a.getUid());
      api.getCurrentUser().setName("A2");
      // The current user is the same object that getUser returns for its uid.
      assertSame(api.getCurrentUser(), api.getUser(a.getUid()));
      // The name change is not written yet, so a fresh read still sees A.
      assertEquals("A", other.getUser(a.getUid()).getName());
      // Moving to another uid writes the previous current user's pending change.
      api.setUid(b.getUid());
      assertEquals("A2", other.getUser(a.getUid()).getName());
      User b2 = other.getUser(b.getUid());
      b2.setName("B2");
      // Updating the current uid makes the passed object the current user without writing it yet.
      api.updateUser(b2);
      assertSame(b2, api.getCurrentUser());
      assertEquals("B", other.getUser(b.getUid()).getName());
      // Clearing the uid writes the pending change of b2.
      api.setUid(null);
      assertEquals("B2", other.getUser(b.getUid()).getName());

      User unknown = user("X");
      // Code 4 covers a null user, an unknown user and an unknown uid; code 14 is an application
      // without a database; code 5 is an unknown application.
      assertRejected(4, () -> api.addUser(null));
      assertRejected(4, () -> api.updateUser(null));
      assertRejected(4, () -> api.updateUser(unknown));
      assertRejected(4, () -> api.setUid(Integer.MAX_VALUE));
      assertRejected(4, () -> api.deleteUser(Integer.MAX_VALUE));
      assertRejected(14, () -> new UserAPI("nodb"));
      assertRejected(5, () -> new UserAPI("nosuchapp"));
   }

   @Test
   public void aCallWithAFlagWritesItsCallRecord() throws Exception {
      Date start = new Date();
      // Each call runs the flow that raises Paid and so writes one record; only the second call
      // has the ani used below.
      server.call(app, "_ani=15550400002");
      server.call(app, "_ani=15550400001", "_dnis=8005550000");
      UserAPI api = new UserAPI(app);
      CallRecordQuery q = new CallRecordQuery();
      q.setCallStartTimeRangeConstraint(new TimeRange(start, null));
      q.addFlagNameConstraint("Paid");
      assertEquals(2, api.getNumCallRecords(q));
      q.setAniConstraint("15550400001");
      assertEquals(1, api.getNumCallRecords(q));
      CallRecord last = api.getLastCallRecord(q);
      assertEquals("15550400001", last.getAni());
      assertEquals("8005550000", last.getDnis());
      assertEquals(api.getApplicationId().intValue(), last.getAppId());
      assertEquals("Paid", last.getFlags().get(0).getName());
      // Only one record matches, so the first and the last record are the same.
      assertEquals(last.getStartTime(), api.getFirstCallRecord(q).getStartTime());
      // Each flag name must be present on a record, and no record has Other.
      q.addFlagNameConstraint("Other");
      assertEquals(0, api.getNumCallRecords(q));
      assertNull(api.getFirstCallRecord(q));
   }

   @Test
   public void flaggedCallsWithTheSameStartTimeAreAllCounted() throws Exception {
      LanrenorServerConfiguration config = LanrenorServerConfiguration.get(app);
      // A fixed time far before the other tests, shared by both records and their flags, gives the
      // two records the same start time.
      Date t = new Date(1000000000000L);
      for (int i = 0; i < 2; i++) {
         ArrayList<CallRecord.Flag> flags = new ArrayList<>(Arrays.asList(new CallRecord.Flag("Paid", t)));
         // The records are written directly, with no call, and with the remaining fields left
         // null.
         UserManagementLoggerAPI.addCallRecord(config, new CallRecord(null, config.getAppId(),
               "15550500001", null, null, null, null, null, null, t, t, flags));
      }
      CallRecordQuery q = new CallRecordQuery();
      q.setAniConstraint("15550500001");
      q.addFlagNameConstraint("Paid");
      // Both records count even though their start times are equal.
      assertEquals(2, new UserAPI(app).getNumCallRecords(q));
   }

   /**
    * Lets a lambda throw the checked UserException, which Runnable does not allow.
    */
   private interface UserCall {
      void run() throws UserException;
   }

   /**
    * The test passes only on a UserException with this code; an AssertionError from fail or any
    * other exception passes through the catch.
    */
   private static void assertRejected(int code, UserCall call) {
      try {
         call.run();
         fail("no UserException");
      } catch (UserException e) {
         assertEquals(code, e.getCode());
      }
   }
}
