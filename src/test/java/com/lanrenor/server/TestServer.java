package com.lanrenor.server;

import com.lanrenor.server.controller.LanrenorServerController;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The server of the HTTP tests: a copy of a home folder of src/test/resources/homes/ and an embedded
 * Jetty on 127.0.0.1 (random port) running LanrenorServerController at /Server.
 * <p>
 * Request parameters are given as "name=value" strings (the value is URL-encoded here).
 */
public final class TestServer {
   private final Path home;
   private final Server jetty;
   private final String base;

   private TestServer(Path home, Server jetty, String base) {
      this.home = home;
      this.jetty = jetty;
      this.base = base;
   }

   /**
    * Copies the home src/test/resources/homes/&lt;home&gt;/ to a temporary folder, copies the class files
    * of the given classes (and of their nested classes) into its common/classes/, sets the system
    * property lanrenor.home and starts the server (the servlet loads the applications).
    *
    * @param home the name of the home folder under src/test/resources/homes/
    * @param commonClasses the test classes the server finds in common/classes
    * @return the running server
    * @throws Exception when the home can't be copied or the server doesn't start
    */
   public static TestServer start(String home, Class<?>... commonClasses) throws Exception {
      Path source = Paths.get(TestServer.class.getResource("/homes/" + home).toURI());
      Path target = Files.createTempDirectory("lanrenor-home-");
      copy(source, target);
      Path classes = target.resolve("common").resolve("classes");
      for (Class<?> c : commonClasses) {
         Path file = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI())
               .resolve(c.getName().replace('.', File.separatorChar) + ".class");
         Path dir = classes.resolve(c.getPackage().getName().replace('.', File.separatorChar));
         Files.createDirectories(dir);
         try (Stream<Path> files = Files.list(file.getParent())) {
            for (Path f : (Iterable<Path>) files::iterator) {
               String n = f.getFileName().toString();
               if (n.equals(c.getSimpleName() + ".class") || n.startsWith(c.getSimpleName() + "$")) {
                  Files.copy(f, dir.resolve(n), StandardCopyOption.REPLACE_EXISTING);
               }
            }
         }
      }
      System.setProperty("lanrenor.home", target.toString());

      Server jetty = new Server();
      ServerConnector connector = new ServerConnector(jetty);
      connector.setHost("127.0.0.1");
      connector.setPort(0);
      jetty.addConnector(connector);
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/");
      ServletHolder servlet = new ServletHolder(LanrenorServerController.class);
      servlet.setInitOrder(1);
      context.addServlet(servlet, "/Server");
      jetty.setHandler(context);
      jetty.start();
      return new TestServer(target, jetty, "http://127.0.0.1:" + connector.getLocalPort() + "/Server");
   }

   /**
    * Copies a folder recursively (into an existing or new folder).
    *
    * @param from the folder to copy
    * @param to where its content goes
    * @throws IOException when a file can't be copied
    */
   public static void copy(Path from, Path to) throws IOException {
      try (Stream<Path> paths = Files.walk(from)) {
         for (Path p : (Iterable<Path>) paths::iterator) {
            Path t = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
               Files.createDirectories(t);
            } else {
               Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
   }

   /**
    * @return the running copy of the home folder
    */
   public Path home() {
      return home;
   }

   /**
    * Sends an admin request.
    *
    * @param action the admin action (deploy_app, update_app, undeploy_app, update_common_classes)
    * @param application the application's name, or null
    * @return the answer's body
    * @throws Exception when the request fails
    */
   public String admin(String action, String application) throws Exception {
      Call c = new Call(base);
      return application == null ? c.send("admin=" + action).page()
            : c.send("admin=" + action, "application=" + application).page();
   }

   /**
    * Starts a new call (its own session).
    *
    * @param application the application called
    * @param nameValues other parameters of the first request, "name=value"
    * @return the call, whose page() is the first page
    * @throws Exception when the request fails
    */
   public Call call(String application, String... nameValues) throws Exception {
      String[] all = new String[nameValues.length + 2];
      all[0] = "application=" + application;
      all[1] = "callid=" + UUID.randomUUID();
      System.arraycopy(nameValues, 0, all, 2, nameValues.length);
      return new Call(base).send(all);
   }

   /**
    * Stops Jetty (the servlet's destroy runs) and deletes the home copy.
    *
    * @throws Exception when Jetty can't be stopped
    */
   public void close() throws Exception {
      jetty.stop();
      try (Stream<Path> paths = Files.walk(home)) {
         paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
   }

   /**
    * One call: the requests of a browser session, with its own session cookie.
    */
   public static final class Call {
      private final String base;
      private final HttpClient client;
      private String page;

      private Call(String base) {
         this.base = base;
         this.client = HttpClient.newBuilder()
               .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
      }

      /**
       * @return the body of the last response
       */
      public String page() {
         return page;
      }

      /**
       * Sends the next request of this call.
       *
       * @param nameValues the request's parameters, "name=value"
       * @return this call, whose page() is the answer
       * @throws Exception when the request fails
       */
      public Call send(String... nameValues) throws Exception {
         StringBuilder query = new StringBuilder();
         for (String nv : nameValues) {
            int eq = nv.indexOf('=');
            query.append(query.length() == 0 ? '?' : '&').append(nv, 0, eq + 1)
                  .append(URLEncoder.encode(nv.substring(eq + 1), StandardCharsets.UTF_8));
         }
         HttpRequest request = HttpRequest.newBuilder(URI.create(base + query)).GET().build();
         page = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
         return this;
      }
   }
}
