/*
 * Starts a memcached process, an in-memory MongoDB stub and a Jetty server for the webapp once per
 * class, then drives MainServlet over HTTP. The get helper carries the session cookie between
 * requests and leaves the last status in a field. JUnit makes a new instance per test, so each
 * test begins without a cookie. The tests cover a status kept in the session, HTML escaping, the
 * memcached and MongoDB rounds, login errors and the uptime helpers.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bwaldvogel.mongo.MongoServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainServletTest {

    private static Process memcached;
    private static MongoServer mongo;
    private static Server jetty;

    private String cookie;
    private int code;

    @BeforeClass
    public static void start() throws Exception {
        // Needs a memcached binary on the PATH and listens on the fixed port 11211, running as
        // root.
        memcached = new ProcessBuilder("memcached", "-u", "root", "-l", "127.0.0.1", "-p", "11211").inheritIO().start();
        // Both the MongoDB stub and memcached use fixed ports; only Jetty gets a free one.
        mongo = new MongoServer(new MongoServerStub("secret"));
        mongo.bind("127.0.0.1", 27017);
        // Port 0 lets the OS pick a free port; jetty.getURI() reports it to get().
        jetty = new Server(0);
        jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        mongo.shutdownNow();
        memcached.destroy();
    }

    private String get(String query) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(jetty.getURI() + "?" + query).openConnection();
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        code = con.getResponseCode();
        if (con.getHeaderField("Set-Cookie") != null) {
            // Only the name=value part before the first ';' is kept, so attributes such as Path
            // are not sent back.
            cookie = con.getHeaderField("Set-Cookie").split(";")[0];
        }
        // HttpURLConnection throws from getInputStream for statuses of 400 or more, so the body is
        // read from the error stream instead.
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void statusCodeIsRememberedInTheSession() throws Exception {
        get("status=404");
        assertEquals(404, code);
        get("");
        // A request without a status gets 404 because the value came from the session cookie.
        assertEquals(404, code);
        // Dropping the cookie starts a fresh session, where the non-numeric status leaves the
        // default 200.
        cookie = null;
        get("status=abc");
        assertEquals(200, code);
    }

    @Test
    public void pageShowsHostnameAndEscapedParameters() throws Exception {
        // %3Cb%3E decodes to <b>, which must come back escaped.
        String page = get("dbip=%3Cb%3E");
        assertTrue(page.contains(MainServlet.getHostname()));
        assertTrue(page.contains("DbIP = &lt;b&gt;"));
        assertFalse(page.contains("<b>,"));
    }

    @Test
    public void memcachedRound() throws Exception {
        String page = get("memip=127.0.0.1");
        assertTrue(page.contains("set status:true"));
        assertTrue(page.contains("Free Education"));
        assertTrue(page.contains("All Free Compilers"));
        assertTrue(page.contains("delete status:true"));
        assertTrue(page.contains("Memcached Statistics - {"));

        page = get("");
        // The next request has no memip, so the page shows this null-hostname message just before
        // the MongoDB section.
        assertTrue(page.contains("hostname can't be null<br/><h1> ********************************* MongoDB"));
    }

    @Test
    public void mongoRoundListsInsertedDocuments() throws Exception {
        get("dbip=127.0.0.1&passworddb=secret");
        String page = get("dbip=127.0.0.1&passworddb=secret");
        // Splitting on the pattern gives one more piece than there are matches, so subtracting one
        // counts the listed documents.
        assertEquals(2, page.split("MONGO DB - Document\\{\\{_id=\\w+, data=").length - 1);
    }

    @Test
    public void mongoLoginErrors() throws Exception {
        assertTrue(get("dbip=127.0.0.1&passworddb=wrong").contains("Error occurred: Exception authenticating"));
        assertTrue(get("dbip=127.0.0.1").contains("Error occurred:"));
    }

    @Test
    public void uptimeHelpers() throws Exception {
        // 3725 s is 1 h, 2 min and 5 s; 90060 s is 86400 + 3600 + 60, and once there are days the
        // seconds are dropped.
        assertEquals("01h 02m 05s", MainServlet.getDurationString(3725));
        assertEquals("1d 01h 01m", MainServlet.getDurationString(90060));
        assertTrue(MainServlet.getSystemUptime().matches("\\d\\dh \\d\\dm \\d\\ds|\\d+d \\d\\dh \\d\\dm"));
    }
}
