/*
 * Publishes the Calc SOAP provider on a JDK HttpServer bound to loopback, and finds a port with
 * nothing listening. It writes the Calc application with WSDLs naming those ports, deploys it and
 * runs a single call, all in start. answersAreStoredAsElementAndSessionData and faultsAndErrors
 * only read what that one call left in RecordAction.DATA and CallRecorder.SEEN, so they depend on
 * start and share its results. The configuration test writes extra broken copies of the
 * application under other names.
 */
package com.lanrenor.server.webservices;

import static com.lanrenor.server.TestServer.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanrenor.server.TestServer;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.test.CallRecorder;
import com.lanrenor.server.test.RecordAction;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The web service element in calls, against a calculator service published on 127.0.0.1.
 * The application Calc runs Add (document), AddRpc (rpc), Divide (declared fault), BadAdd
 * (undeclared fault) and Unreachable, then RecordAction keeps what the call stored.
 */
public class WebservicesElementTest {
   /**
    * This is a path relative to the application folder; each element has its own folder there for
    * its WSDL, next to its configuration file.
    */
   private static final String ELEMENTS = "data/application/elements/";
   @ClassRule
   public static final TestServer server = new TestServer("ws", CallRecorder.class, RecordAction.class);
   private static HttpServer http;
   /**
    * A port that was bound and released, so connections to it are refused.
    */
   private static int deadPort;

   /**
    * The calculator: add and addRpc add a and b, divide divides a by b (the declared fault
    * divideFault when b is 0); a value that is not a number is an undeclared fault. add wants
    * the HTTP user ivr, password secret.
    */
   @WebServiceProvider(serviceName = "CalcService", portName = "CalcPort", targetNamespace = "urn:calc")
   @ServiceMode(Service.Mode.MESSAGE)
   public static class Calc implements Provider<SOAPMessage> {
      /**
       * Every fault this service returns uses the SOAP 1.1 Client fault code.
       */
      private static final QName CLIENT = new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client");
      @Resource
      private WebServiceContext context;

      public SOAPMessage invoke(SOAPMessage request) {
         try {
            // The operation is the first urn:calc element in the body; its local name selects add,
            // addRpc or divide.
            Element op = child(request.getSOAPBody(), "urn:calc", null);
            String name = op.getLocalName();
            boolean rpc = name.equals("addRpc");
            // In rpc style the parts a and b are unqualified, so a null namespace is matched.
            String ns = rpc ? null : "urn:calc";
            SOAPMessage answer = MessageFactory.newInstance().createMessage();
            SOAPBody body = answer.getSOAPBody();
            // Only add checks the credentials, and it does so before reading any number.
            if (name.equals("add") && !authorized()) {
               body.addFault(CLIENT, "unauthorized");
               return answer;
            }
            int a;
            int b;
            try {
               a = Integer.parseInt(child(op, ns, "a").getTextContent());
               b = Integer.parseInt(child(op, ns, "b").getTextContent());
            } catch (NumberFormatException e) {
               // This fault has no detail, so it is not the declared fault; the element calling it
               // sees an undeclared fault.
               body.addFault(CLIENT, "not a number");
               return answer;
            }
            // b is checked for 0 only for divide, so add and addRpc with b = 0 still return a sum.
            if (name.equals("divide") && b == 0) {
               SOAPFault fault = body.addFault(CLIENT, "division by zero");
               // The divideFault detail entry makes this the fault the WSDL declares.
               fault.addDetail().addDetailEntry(new QName("urn:calc", "divideFault", "c"))
                     .addTextNode("division by zero");
               return answer;
            }
            // The response is named after the operation, for example addResponse. result is
            // qualified in document style and unqualified for addRpc. Example: a=7, b=2 gives 9
            // for add and 3 for divide (integer division).
            SOAPElement response = body.addBodyElement(new QName("urn:calc", name + "Response", "c"));
            response.addChildElement(rpc ? new QName("result") : new QName("urn:calc", "result", "c"))
                  .addTextNode(Integer.toString(name.equals("divide") ? a / b : a + b));
            return answer;
         } catch (SOAPException e) {
            // Provider.invoke cannot throw checked exceptions, so SOAP errors are rethrown
            // unchecked.
            throw new IllegalStateException(e);
         }
      }

      private boolean authorized() {
         // Header names are compared ignoring case, and each value is a list, so any one matching
         // value authorises.
         Map<?, ?> headers = (Map<?, ?>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
         // The expected header is "Basic " followed by the Base64 of "ivr:secret".
         String basic = "Basic " + Base64.getEncoder().encodeToString("ivr:secret".getBytes(StandardCharsets.UTF_8));
         return headers.entrySet().stream().anyMatch(e -> "authorization".equalsIgnoreCase((String) e.getKey())
               && ((List<?>) e.getValue()).contains(basic));
      }

      /** The first child element in the namespace with the local name (any name when null). */
      private static Element child(Node parent, String ns, String name) {
         // Only direct children are walked, skipping text nodes. Objects.equals lets a null ns
         // match an element without a namespace.
         for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && Objects.equals(ns, n.getNamespaceURI())
                  && (name == null || name.equals(n.getLocalName()))) {
               return (Element) n;
            }
         }
         // A missing element throws IllegalArgumentException, which invoke does not catch.
         throw new IllegalArgumentException("no element " + name + " in " + ns);
      }
   }

   @BeforeClass
   public static void start() throws Exception {
      // Port 0 lets the system pick a free port; writeApp reads it later from getAddress.
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      Endpoint.create(new Calc()).publish(http.createContext("/calc"));
      http.start();
      // The socket closes at the end of the try, leaving a port number with no listener, which is
      // used for Unreachable.
      try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         deadPort = closed.getLocalPort();
      }
      // The application can only be written once both ports are known, because its WSDLs contain
      // them. The one call run here produces every result the tests read.
      writeApp("Calc");
      assertHas(server.admin("deploy_app", "Calc"), "deployed.");
      server.call("Calc");
   }

   @AfterClass
   public static void stop() {
      // Stops the calculator immediately, with no wait for open exchanges.
      http.stop(0);
   }

   /**
    * Writes the application Calc under the given name into the server's home, each element's
    * WSDL carrying the service's port (Unreachable: a closed port).
    */
   private static Path writeApp(String name) throws Exception {
      // Copies the Calc template from the test resources, then writes one calc.wsdl per element
      // with "PORT" replaced. The application folder is returned so callers can break the copy.
      Path app = server.home().resolve("applications").resolve(name);
      TestServer.copy(Paths.get(WebservicesElementTest.class.getResource("/webservices/Calc").toURI()), app);
      String wsdl = new String(Files.readAllBytes(Paths.get(
            WebservicesElementTest.class.getResource("/webservices/calc.wsdl").toURI())), StandardCharsets.UTF_8);
      for (String element : new String[] {"Add", "AddRpc", "Divide", "BadAdd", "Unreachable"}) {
         // Unreachable gets the dead port; every other element points at the live service.
         int port = element.equals("Unreachable") ? deadPort : http.getAddress().getPort();
         Path dir = Files.createDirectories(app.resolve(ELEMENTS + element));
         Files.write(dir.resolve("calc.wsdl"), wsdl.replace("PORT", Integer.toString(port)).getBytes(StandardCharsets.UTF_8));
      }
      return app;
   }

   /** The java_api_error event of an element, as CallRecorder keeps it. */
   private static String error(String element) {
      // The trailing space keeps "Add" from also matching "AddRpc" lines. If there is no such
      // event, an empty string is returned.
      return CallRecorder.SEEN.stream().filter(l -> l.startsWith("java_api_error " + element + " "))
            .findFirst().orElse("");
   }

   @Test
   public void answersAreStoredAsElementAndSessionData() {
      Map<String, String> data = RecordAction.DATA;
      // The exits follow the element order: Add and AddRpc succeed, Divide takes its declared
      // fault, and BadAdd and Unreachable end in error.
      assertEquals("done,done,fault,error,error", data.get("exits"));
      assertEquals("5", data.get("Add.sum"));
      assertEquals("5", data.get("session.total"));
      assertEquals("en", data.get("session.lang"));
      assertEquals("41", data.get("AddRpc.sum"));
   }

   @Test
   public void faultsAndErrors() {
      assertHas(RecordAction.DATA.get("Divide.response_xml"), "division by zero");
      // BadAdd sends the non-number x and gets the "not a number" fault. The error event carries
      // both the request and the fault text.
      assertHas(error("BadAdd"), ">x</a>", "<faultstring>not a number</faultstring>");
      assertHas(error("Unreachable"), "ConnectException");
   }

   @Test
   public void configurationErrorsStopTheDeploy() throws Exception {
      // The deletion removes only Add's WSDL from the freshly written NoWsdl copy.
      Files.delete(writeApp("NoWsdl").resolve(ELEMENTS + "Add/calc.wsdl"));
      assertHas(server.admin("deploy_app", "NoWsdl"), ServicesConfiguration.WSDL_EXCEPTION);
      // Divide's configuration is replaced by an unclosed <web_service> tag, which cannot be
      // parsed.
      Files.write(writeApp("BadConfig").resolve(ELEMENTS + "Divide.xml"), "<web_service>".getBytes(StandardCharsets.UTF_8));
      assertHas(server.admin("deploy_app", "BadConfig"),
            "There has been an error parsing the webservices element configuration file.");
      // A failed deploy registers no configuration under the application's name.
      assertNull(LanrenorServerConfiguration.get("NoWsdl"));
      assertNull(LanrenorServerConfiguration.get("BadConfig"));
   }
}
