/*
 * Starts the whole Spring application on a free port, with an in-memory HSQLDB and a local SMTP
 * listener on a second port, then calls the buy-now resource directly with a multipart request for
 * tenant t1. It checks the HTTP answer, the licence plan left in the database and the mail
 * received. The test thread and the SMTP thread share only the thread-safe list of received lines.
 * Order matters: the context must be running, the service URL read from it and handed to
 * ConnectorsUtil, and the trial licence inserted before the request is handled.
 */
package com.obvefen.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.UserFactory;
import com.obvefen.ObvefenApplication;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.config.ObvefenApplicationContextInitializer;
import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The program started with its default obvefen.freshbooks.service.url: a buy-now POST goes over
 * HTTP to the billing stand-in (FreshbooksStandIn), is refused, and is answered 422 with the
 * client-creation error; the staff mail (to a fake SMTP server here) reports the failure.
 */
public class CloudBuyNowStandInTest {

    @Test
    public void buyNowReportsTheRefusalOfTheBillingStandIn() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // application can bind that same port itself.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A copy-on-write list because the SMTP thread appends lines while the test thread reads
        // them in the final assertion.
        List<String> mail = new CopyOnWriteArrayList<>();
        try (ServerSocket smtp = new ServerSocket(0)) {
            Thread t = new Thread(() -> fakeSmtp(smtp, mail));
            // A daemon thread, so the endless accept loop cannot keep the JVM alive; closing the
            // SMTP socket when its try block ends makes accept throw and the loop return.
            t.setDaemon(true);
            t.start();
            // as ObvefenApplication.main and its configure() start it
            SpringApplicationBuilder builder = new SpringApplicationBuilder(ObvefenApplication.class)
                    .profiles(ObvefenApplication.EMBEDDED_PROFILE).initializers(new ObvefenApplicationContextInitializer())
                    .properties("spring.config.name:obvefen");
            // arguments outrank obvefen.properties
            String[] args = { "--server.port=" + port, "--spring.datasource.url=jdbc:hsqldb:mem:buynow-test",
                    "--spring.mail.host=localhost", "--spring.mail.port=" + smtp.getLocalPort() };
            // The context is closed before the SMTP socket, so mail sent during shutdown still
            // finds a listener.
            try (ConfigurableApplicationContext ctx = builder.run(args)) {
                // what ApplicationContainer.configure does with the setting (it runs only once the
                // configuration check passes, which needs an insight server)
                String url = ctx.getEnvironment().getProperty("obvefen.freshbooks.service.url");
                // The default URL follows server.port, so the billing call made during the request
                // goes back into this same running application.
                assertEquals("http://localhost:" + port + "/obvefen/freshbooks", url);
                ConnectorsUtil.setFreshbooksServiceUri(url);
                // A trial licence that expires one day (86,400,000 ms) from now; its plan "Trial"
                // is checked again after the refused upgrade to prove nothing changed.
                LicenseDBUtil.insertSaaSLicense("t1", "admin", "admin@example.com", null,
                        new Date(System.currentTimeMillis() + 86400000L), "FLOWS", "Trial", 5, 5, 5, 5, true);
                Tenant tenant = UserFactory.eINSTANCE.createTenant();
                tenant.setId("t1");
                tenant.setAdminUserId("admin");

                String xml = "<form><Tenant>t1</Tenant><FirstName>Ann</FirstName><LastName>Lee</LastName>"
                        + "<Email>ann@example.com</Email><ClientName>Ann Lee</ClientName><SetupUnitCost>100</SetupUnitCost>"
                        + "<BillingEmail>billing@example.com</BillingEmail><SaaSPlan>Basic</SaaSPlan></form>";
                // Multipart layout: the part opens with "--XyZ", its headers end with an empty
                // CRLF line, and "--XyZ--" closes the body; the boundary must match the one in the
                // content type set below.
                String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"buynow.xml\"\r\n"
                        + "Content-Type: text/xml\r\n\r\n" + xml + "\r\n--XyZ--\r\n";
                MockHttpServletRequest request = new MockHttpServletRequest("POST", "/obvefen/web/tn/t1/billing/buynow");
                request.setContentType("multipart/form-data; boundary=XyZ");
                request.setContent(body.getBytes(StandardCharsets.UTF_8));
                request.setAttribute("com.galranex.forms.user.Tenant", tenant);
                MockHttpServletResponse response = new MockHttpServletResponse();
                // The holder is cleared in finally so that a failing handle call does not leave it
                // set for code that runs later.
                HttpClientHolder.set(new HttpClientHolder());
                try {
                    new CloudBuyNowResource().handle("", request, response);
                } finally {
                    HttpClientHolder.set(null);
                }

                assertEquals(422, response.getStatus());
                assertEquals("Internal Error: Unable to create Client. The license was not upgraded.",
                        response.getContentAsString().trim());
                assertEquals("Trial", LicenseDBUtil.getSaaSUserInfo("t1", "admin").plan);
                // Each received line is stored whole, so the subject header must match exactly,
                // including the tenant id.
                assertTrue(mail.toString(), mail.contains("Subject: [ERROR] Failure upgrading cloud tenant t1"));
            }
        }
    }

    /** Accepts every SMTP command and keeps the lines it is sent. */
    private static void fakeSmtp(ServerSocket server, List<String> lines) {
        // Serves one connection after another; any IOException, including the one raised when the
        // server socket is closed, ends the thread.
        while (true) {
            try (Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                // The greeting goes out first because an SMTP client waits for it before sending
                // any command.
                out.print("220 test\r\n");
                out.flush();
                boolean data = false;
                for (String line; (line = in.readLine()) != null;) {
                    lines.add(line);
                    String cmd = line.toUpperCase();
                    // Inside DATA, lines get no reply until the lone "." that ends the message
                    // (250); outside it, DATA gets 354, QUIT 221 and anything else 250. Example:
                    // "DATA" gives 354, "Subject: x" nothing, "." gives 250.
                    String reply = data ? (line.equals(".") ? "250 ok" : null)
                            : cmd.startsWith("DATA") ? "354 go on" : cmd.startsWith("QUIT") ? "221 bye" : "250 ok";
                    // Uses the old value of data, so the mode flips only after the reply for this
                    // line was chosen.
                    data = data ? !line.equals(".") : cmd.startsWith("DATA");
                    if (reply != null) {
                        out.print(reply + "\r\n");
                        out.flush();
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }
}
