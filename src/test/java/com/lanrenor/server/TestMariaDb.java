package com.lanrenor.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * A MariaDB server of the tests (Debian's mariadb-server): a fresh data folder in a temporary
 * folder, mariadbd on 127.0.0.1 and a free port, stopped and deleted by close().
 */
public final class TestMariaDb implements AutoCloseable {
   private final Path dir;
   private final Process server;
   private final int port;

   private TestMariaDb(Path dir, Process server, int port) {
      this.dir = dir;
      this.server = server;
      this.port = port;
   }

   /**
    * Creates the data folder, starts mariadbd, waits until it answers and creates a database.
    *
    * @param database the database to create
    * @return the running server
    * @throws Exception when MariaDB can't be installed or started
    */
   public static TestMariaDb start(String database) throws Exception {
      Path dir = Files.createTempDirectory("mariadb-");
      // The clients reach this server through a socket inside its own data folder, not through a
      // socket of another server.
      String socket = "--socket=" + dir.resolve("s.sock");
      run("mariadb-install-db", "--no-defaults", "--user=root", "--datadir=" + dir,
            "--auth-root-authentication-method=normal");
      int port;
      // Port 0 asks the system for a free loopback port. It is closed again so that mariadbd can
      // bind it.
      try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         port = free.getLocalPort();
      }
      Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--user=root",
            "--datadir=" + dir, socket, "--bind-address=127.0.0.1", "--port=" + port)
            .redirectErrorStream(true).redirectOutput(dir.resolve("mariadbd.log").toFile()).start();
      TestMariaDb db = new TestMariaDb(dir, server, port);
      // Kills mariadbd if the JVM exits before close() runs.
      Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
      // Pings every 100 ms. It gives up after 300 tries (about 30 s), or as soon as mariadbd has
      // exited.
      for (int i = 0; exec("mariadb-admin", "--no-defaults", "-uroot", socket, "ping") != 0; i++) {
         if (i == 300 || !server.isAlive()) {
            // close() stops the process and deletes the data folder before the failure is thrown.
            db.close();
            throw new IllegalStateException("mariadbd did not start");
         }
         Thread.sleep(100);
      }
      run("mariadb", "--no-defaults", "-uroot", socket, "-e", "CREATE DATABASE " + database);
      return db;
   }

   /**
    * @param database a database of this server
    * @return a DataSource connecting to it as root over TCP
    * @throws Exception when the URL is refused
    */
   public DataSource dataSource(String database) throws Exception {
      return new MariaDbDataSource("jdbc:mariadb://127.0.0.1:" + port + "/" + database + "?user=root");
   }

   /**
    * Stops mariadbd and deletes its data folder.
    */
   @Override
   public void close() throws Exception {
      server.destroy();
      // destroy() asks for a normal shutdown. A server still running after 30 s is killed, and
      // that is awaited before the folder is deleted.
      if (!server.waitFor(30, TimeUnit.SECONDS)) {
         server.destroyForcibly().waitFor();
      }
      TestServer.delete(dir);
   }

   private static void run(String... command) throws Exception {
      if (exec(command) != 0) {
         throw new IllegalStateException("failed: " + String.join(" ", command));
      }
   }

   private static int exec(String... command) throws Exception {
      return new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
   }
}
