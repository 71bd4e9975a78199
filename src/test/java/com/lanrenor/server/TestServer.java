package com.lanrenor.server;

import static org.junit.Assert.assertTrue;

import com.lanrenor.server.controller.LanrenorServerController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.rules.ExternalResource;

/**
 * The server of the HTTP tests (a JUnit class rule, or started and closed by the test): a copy of a
 * home folder of src/test/resources/homes/ and an embedded Jetty on 127.0.0.1 (random port) running
 * LanrenorServerController at /Server.
 * <p>
 * Request parameters are given as "name=value" strings (the value is URL-encoded here).
 */
public final class TestServer extends ExternalResource {
   private final String homeName;
   private final Class<?>[] commonClasses;
   private Path home;
   private Server jetty;
   private String base;
   private String startOutput;

   /**
    * @param home the name of the home folder under src/test/resources/homes/
    * @param commonClasses the test classes the server finds in common/classes
    */
   public TestServer(String home, Class<?>... commonClasses) {
      this.homeName = home;
      this.commonClasses = commonClasses;
   }

   /**
    * Copies the home to a temporary folder, copies the class files of the common classes (and of
    * their nested classes) into its common/classes/, sets the system property lanrenor.home and
    * starts the server (the servlet loads the applications), keeping what it prints.
    *
    * @throws Exception when the home can't be copied or the server doesn't start
    */
   @Override
   public void before() throws Exception {
      home = Files.createTempDirectory("lanrenor-home-");
      // Paths.get needs the resources on disk as plain files, not inside a jar.
      copy(Paths.get(TestServer.class.getResource("/homes/" + homeName).toURI()), home);
      Path classes = home.resolve("common").resolve("classes");
      for (Class<?> c : commonClasses) {
         // The .class file lies under the root the class was loaded from (its code source), in the
         // folders of its package.
         Path file = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI())
               .resolve(c.getName().replace('.', File.separatorChar) + ".class");
         Path dir = classes.resolve(c.getPackage().getName().replace('.', File.separatorChar));
         Files.createDirectories(dir);
         // Nested and anonymous classes are separate files named after the outer class and '$', so
         // those are copied too.
         try (Stream<Path> files = Files.list(file.getParent())) {
            for (Path f : (Iterable<Path>) files::iterator) {
               String n = f.getFileName().toString();
               if (n.equals(c.getSimpleName() + ".class") || n.startsWith(c.getSimpleName() + "$")) {
                  Files.copy(f, dir.resolve(n), StandardCopyOption.REPLACE_EXISTING);
               }
            }
         }
      }
      // This must be set before jetty.start(), because the servlet loads the applications while
      // Jetty starts.
      System.setProperty("lanrenor.home", home.toString());

      jetty = new Server();
      ServerConnector connector = new ServerConnector(jetty);
      connector.setHost("127.0.0.1");
      // Port 0 lets Jetty pick a free port. The connector reports it after start().
      connector.setPort(0);
      jetty.addConnector(connector);
      // SESSIONS gives each call an HTTP session, kept by the Call's cookie.
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/");
      ServletHolder servlet = new ServletHolder(LanrenorServerController.class);
      // A positive init order makes Jetty initialize the servlet inside start(). So the
      // applications are loaded, and their messages captured, before start() returns.
      servlet.setInitOrder(1);
      context.addServlet(servlet, "/Server");
      jetty.setHandler(context);
      // System.out is swapped only while Jetty starts. The finally restores it even when start
      // fails, and the captured text is printed again so it still shows in the test log.
      PrintStream out = System.out;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
      try {
         jetty.start();
      } finally {
         System.setOut(out);
      }
      startOutput = captured.toString(StandardCharsets.UTF_8);
      out.print(startOutput);
      base = "http://127.0.0.1:" + connector.getLocalPort() + "/Server";
   }

   /**
    * Stops Jetty (the servlet's destroy runs) and deletes the home copy.
    */
   @Override
   public void after() {
      try {
         jetty.stop();
         delete(home);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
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
            // The relative path goes in as a string, so it resolves even when 'from' and 'to'
            // belong to different file systems.
            Path t = to.resolve(from.relativize(p).toString());
            // Files.walk gives a folder before its content, so every parent folder exists before
            // its files are copied.
            if (Files.isDirectory(p)) {
               Files.createDirectories(t);
            } else {
               Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
   }

   /**
    * Deletes a folder and all it holds.
    *
    * @param dir the folder
    * @throws IOException when it can't be listed
    */
   public static void delete(Path dir) throws IOException {
      try (Stream<Path> paths = Files.walk(dir)) {
         // Reverse order puts everything in a folder before the folder itself, so each folder is
         // empty when deleted. File.delete() returns false instead of throwing, so an entry that
         // can't be deleted is silently left.
         paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
   }

   /**
    * Asserts that a text holds each of the parts.
    *
    * @param text the text, e.g. a page
    * @param parts what it must contain
    */
   public static void assertHas(String text, String... parts) {
      for (String part : parts) {
         assertTrue(part + " missing from " + text, text.contains(part));
      }
   }

   /**
    * The parameters of the first URL <code>Server?...</code> of a page that follows the given text.
    *
    * @param page the page
    * @param before the text before <code>="Server?</code>, e.g. <code>&lt;goto next</code>
    * @return the parameters, "name=value" (decoded)
    */
   public static List<String> parameters(String page, String before) {
      // The URL runs to the next double quote. The page writes '&' between parameters as '&amp;',
      // hence the split.
      Matcher url = Pattern.compile(Pattern.quote(before) + "=\"Server\\?([^\"]*)\"").matcher(page);
      assertTrue(page, url.find());
      List<String> params = new ArrayList<String>();
      for (String p : url.group(1).split("&amp;")) {
         params.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
      }
      return params;
   }

   /**
    * @return what the server printed while it started
    */
   public String startOutput() {
      return startOutput;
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
      // Each admin request uses a new Call, so it carries no session of a call.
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
      // A random callid gives every call of the tests its own id.
      all[1] = "callid=" + UUID.randomUUID();
      System.arraycopy(nameValues, 0, all, 2, nameValues.length);
      return new Call(base).send(all);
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
         // Each Call has its own cookie store. Its session cookie goes back with its later
         // requests and is never shared with another Call.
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
            // Only the text after the first '=' is encoded. For example,
            // "lanrenor_return=r1=back&r2=x" is sent as lanrenor_return=r1%3Dback%26r2%3Dx.
            // Without '=', eq is -1 and the whole string is encoded as the parameter.
            int eq = nv.indexOf('=');
            query.append(query.length() == 0 ? '?' : '&').append(nv, 0, eq + 1)
                  .append(URLEncoder.encode(nv.substring(eq + 1), StandardCharsets.UTF_8));
         }
         HttpRequest request = HttpRequest.newBuilder(URI.create(base + query)).GET().build();
         // The body is kept whatever the status code.
         page = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
         return this;
      }
   }
}
