/*
 * Renders an HTML diagnostic page that tests a Memcached server and a MongoDB server, whose
 * addresses and database password come from request parameters. Each GET first settles the HTTP
 * status, taking it from a status parameter or from the session where an earlier request stored
 * it. It then writes the host name, the escaped parameters and the result of each store in turn.
 * The Memcached and MongoDB sections catch their own failures, so one failing server does not stop
 * the other; anything else ends the page with an error heading. Static helpers run shell commands
 * and format a count of seconds.
 */
import com.mongodb.Block;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.spy.memcached.MemcachedClient;

import org.bson.Document;

public class MainServlet extends HttpServlet {


    /**
     * Serves as both the request parameter name and the session attribute key, which lets a status
     * chosen once stick for later requests in the same session.
     */
    private static final String STATUS_CODE = "status";


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        Integer statusCode = HttpServletResponse.SC_OK;

        // Passing true creates a session when none exists, so the status can always be stored.
        final HttpSession session = req.getSession(true);

        resp.setContentType("text/html;charset=utf-8");

        if (req.getParameter(STATUS_CODE) != null) {
            try {
                // A parseable value such as status=503 replaces the default and is remembered; an
                // unparseable one leaves 200 for this response and keeps any stored value.
                statusCode = Integer.valueOf(req.getParameter(STATUS_CODE));
                session.setAttribute(STATUS_CODE, statusCode);
            } catch (NumberFormatException e) {
            }
        } else if (session.getAttribute(STATUS_CODE) != null) {
            // With no status parameter, reuses the value a previous request saved.
            statusCode = (Integer) session.getAttribute(STATUS_CODE);
        } else {
            session.setAttribute(STATUS_CODE, statusCode);
        }

        PrintWriter out = resp.getWriter();
        // Set before any body text is written, so it applies to this response.
        resp.setStatus(statusCode);
        try {
            out.write("<html>");
            out.write("<body>");
            out.write("<div style=\"text-align: center;\">");
            out.write("<br/>");
            out.write("<h1>\"Jelastic Test Runner\"</h1>");
            out.write("<h1>\"Memcached and MongoDB test\"</h1>");
            out.write("<br/>");
            out.write("<br/>");
            // getHostname runs a shell command; if that throws, the outer catch replaces the rest
            // of the page with an error heading.
            out.write("<span><b><font color = \"blue\" size = 20>" + getHostname() + "</font></b></span>");
            out.write("<br/>");
            out.write("<br/>");
            out.write("<h1>PARAMS:</h1>");

            out.write("<pre>");
            String MemIP = req.getParameter("memip");
            String DbIP = req.getParameter("dbip");


            String PasswordDb = req.getParameter("passworddb");

            // Values are escaped because they come straight from the request; absent parameters
            // print as null.
            out.write("MemIP = "+ escapeHtml(MemIP)+",DbIP = "+escapeHtml(DbIP)+",PasswordDb = "+escapeHtml(PasswordDb));
            out.write("<br/>");
            out.write("<br/>");

//**************************************Memcached******************************************
            out.write("<h1> ********************************* Memcached ********************************* </h1>");
            out.write("<br/>");
            try{
                // Connects on the standard Memcached port 11211; a null or unreachable memip
                // throws and is reported by the section's own catch.
                MemcachedClient mcc = new MemcachedClient(new InetSocketAddress(MemIP, 11211));
                out.write("Connection to server sucessful.");
                // Expiry is 900 seconds; get() on the future blocks until the server answers, so
                // the printed status is the real outcome.
                Future fo = mcc.set("tutorialspoint", 900, "Free Education");
                out.write("<br/>");
                out.write("set status:" + fo.get());
                out.write("<br/>");
                out.write("tutorialspoint value in cache - " + mcc.get("tutorialspoint"));
                out.write("<br/>");

                // add stores only when the key is absent, so on a repeat run within the expiry it
                // reports false.
                fo = mcc.add("tutorialspoint1", 900, "memcached111111111");
                out.write("tutorialspoint value in cache - " + mcc.get("tutorialspoint1"));
                out.write("<br/>");
                out.write("add status:" + fo.get());


                fo = mcc.add("codingground", 900, "All Free Compilers");
                out.write("<br/>");
                out.write("add status:" + fo.get());
                out.write("<br/>");
                out.write("codingground value in cache - " + mcc.get("codingground"));
                out.write("<br/>");

                fo = mcc.delete("tutorialspoint");
                // The future is overwritten, so the printed delete status is that of the second
                // key only.
                fo = mcc.delete("codingground");
                out.write("delete status:" + fo.get());
                out.write("<br/>");
                out.write("tutorialspoint value in cache - " + mcc.get("tutorialspoint"));
                out.write("<br/>");
                out.write("tutorialspoint value in cache - " + mcc.get("codingground"));
                out.write("<br/>");
                out.write("Memcached Statistics - " + mcc.getStats());
                out.write("<br/>");
                mcc.shutdown();
            }catch(Exception ex){
                // Writes only the message, then continues with the MongoDB section.
                out.write(ex.getMessage());
            }
            out.write("<br/>");

//**************************************MongoDB******************************************

            out.write("<h1> ********************************* MongoDB ********************************* </h1>");
            out.write("<br/>");

            String dbname = "admin";
            String user ="admin";
            // Authenticates as user admin against the admin database; a missing passworddb
            // parameter makes toCharArray throw, which the outer catch reports.
            MongoCredential credential = MongoCredential.createCredential(user, dbname, PasswordDb.toCharArray());
            MongoClient mongoClient = new MongoClient( new ServerAddress(DbIP), Arrays.asList(credential));
            MongoDatabase db = mongoClient.getDatabase( dbname );

            try{
                db.getCollection("mycollection");
                Document document = new Document("data", new Date());
                db.getCollection("mycollection").insertOne(document);
                // Lists every document in the collection, including the one just inserted.
                FindIterable<Document> iterable = db.getCollection("mycollection").find();

                // Each document is written inside the pre block as its string form.
                iterable.forEach(new Block<Document>() {
                    @Override
                    public void apply(final Document document) {
                        out.write("<br/>");
                        out.write("MONGO DB - " + document);
                        out.write("<br/>");
                    }
                });
            }

            catch(Exception e){

                // Creating Collection
                db.createCollection("mycollection");

                // On any failure above, the collection is created and seeded with one timestamp
                // document, with nothing written to the page.
                Document document = new Document("data", new Date());
                db.getCollection("mycollection").insertOne(document);

            }
            finally{
                // Closing MongoDB Connection
                mongoClient.close();
            }


            out.write("</pre>");
            out.write("</div>");
            out.write("</body>");
            out.write("</html>");
        } catch (Exception e) {
            // Reached on failures outside the two sections; the closing tags are then never
            // written.
            out.write("<h1>Error occurred: " + e.getMessage() + "</h1>");
        }
    }

    // Escapes request values before they are echoed into the HTML page
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Ampersand is replaced first so entities added by later steps are not escaped again, e.g.
        // <a&b> becomes &lt;a&amp;b&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String getSystemUptime() throws Exception {
        String uptime;
        Process process = Runtime.getRuntime().exec("cat /proc/uptime");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            uptime = in.readLine();
        } finally {
            process.destroy();
        }
        // The first field of /proc/uptime is seconds with a fraction, e.g. 93784.52; the text
        // before the dot gives 93784, formatted as 1d 02h 03m.
        return getDurationString(Integer.parseInt(uptime.substring(0, uptime.indexOf("."))));
    }

    public static String getHostname() throws Exception {
        Process process = Runtime.getRuntime().exec("hostname");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Returns the first line of the command's output, or null if it printed nothing.
            return in.readLine();
        } finally {
            process.destroy();
        }
    }

    public static String getDurationString(int seconds) {

        int[] duration = getDuration(seconds);

        // Under a day, shows hours, minutes and seconds, e.g. 3725 gives 01h 02m 05s; from one day
        // on, seconds are dropped.
        if (duration[0] == 0) {
            return String.format("%02dh %02dm %02ds", duration[1], duration[2], duration[3]);
        } else {
            return String.format("%dd %02dh %02dm", duration[0], duration[1], duration[2]);
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds; the modulo keeps each unit within its
     * range, e.g. 93784 gives [1, 2, 3, 4].
     */
    public static int[] getDuration(int seconds){
        int[] duration = new int[4];
        duration[0] = (int) TimeUnit.DAYS.convert(seconds, TimeUnit.SECONDS);
        duration[1] = (int) TimeUnit.HOURS.convert(seconds, TimeUnit.SECONDS) % 24;
        duration[2] = (int) TimeUnit.MINUTES.convert(seconds, TimeUnit.SECONDS) % 60;
        duration[3] = seconds % 60;
        return duration;
    }
}
