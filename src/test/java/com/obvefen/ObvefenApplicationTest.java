/*
 * Boots the whole program in-process with the same builder setup ObvefenApplication uses and the
 * embedded profile, then checks it from two sides. Over JDBC, the test checks that the data source
 * points at the in-memory HSQLDB URL given and that the schema changelog created QRTZ_LOCKS. Over
 * HTTP, it checks that the heartbeat servlet answers 200 with its status line.
 */
package com.obvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StreamUtils;

/**
 * Starts the program as ObvefenApplication.main does (its configure(): obvefen.properties, the
 * context initializer, the embedded profile), on a free port and an in-memory HSQLDB: Liquibase
 * has made the schema and the heartbeat servlet answers at /obvefen/heartbeat.
 */
public class ObvefenApplicationTest {

    @Test
    public void startsOnHsqldbAndAnswersTheHeartbeat() throws Exception {
        SpringApplicationBuilder builder = new ObvefenApplication().configure(
                new SpringApplicationBuilder().profiles(ObvefenApplication.EMBEDDED_PROFILE))
                ;
        // Command-line arguments win over obvefen.properties: port 0 lets the container pick a
        // free port, and the insight directory lands under target. Try-with-resources closes the
        // context, which stops the server.
        try (ConfigurableApplicationContext ctx = builder.run("--server.port=0",
                "--spring.datasource.url=jdbc:hsqldb:mem:obvefen-test", "--obvefen.insight.dir=target/insight-start")) {
            try (Connection cn = ctx.getBean(DataSource.class).getConnection()) {
                assertEquals("jdbc:hsqldb:mem:obvefen-test", cn.getMetaData().getURL());
                try (ResultSet rs = cn.getMetaData().getTables(null, null, "QRTZ_LOCKS", null)) {
                    assertTrue("the Liquibase changelog was not applied", rs.next());
                }
            }
            // With port 0 requested, the real port is known only after start, so it is read from
            // the running container.
            int port = ((EmbeddedWebApplicationContext) ctx).getEmbeddedServletContainer().getPort();
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/obvefen/heartbeat").openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertEquals("obvefen 7.3.0.rDEV up and running ...", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
            }
        }
    }
}
