/*
 * Starts the web application once per JVM and gives tests an HTTP client, a JDBC helper and client
 * registration over the same data. start runs lazily from send, sql and newClient and returns at
 * once after the first run. The database url and web root go in as system properties before the
 * server starts; the configuration reader prefers system properties over jraf.properties, so the
 * server uses the test database and folder.
 */
package cn.welnetor.oauth2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/**
 * Starts src/main/webapp/WEB-INF/web.xml once in an embedded Jetty on a free local port, with an
 * in-memory database and a temporary web root, and talks HTTP to it (redirects not followed).
 */
public final class TestServer {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM runs, so the server's
     * connections and sql() see the same data; the escaped semicolon lets INIT run both scripts.
     */
    public static final String JDBC_URL = "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:schema.sql'\\;RUNSCRIPT FROM 'classpath:sm_user.sql'";

    public static Path webRoot;
    public static String baseUrl;

    public static final class Reply {
        public int status;
        public String body;
        public HttpURLConnection connection;

        public String header(String name) {
            return connection.getHeaderField(name);
        }

        public JSONObject json() {
            return new JSONObject(body);
        }
    }

    public static synchronized void start() throws Exception {
        if (null != baseUrl) {
            return;
        }
        webRoot = Files.createTempDirectory("webroot");
        System.setProperty("jdbc.url", JDBC_URL);
        System.setProperty("web.root", webRoot.toString());
        // Port 0 lets the system choose a free port, read back from the connector after start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        app.setResourceBase(webRoot.toString());
        // Parent-first loading makes the web application use the test classpath's classes, the
        // same manager classes the tests call directly.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        // Set last: a non-null baseUrl is what marks the server as started.
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("server.url", baseUrl);
    }

    /** headers: name, value, name, value ... */
    public static Reply send(String method, String path, String body, String... headers) throws Exception {
        start();
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        // Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (null != body) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.connection = conn;
        reply.status = conn.getResponseCode();
        // getInputStream throws for status 400 and above, so the error stream is read then; it may
        // be null when there is no body, leaving body empty.
        InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (null != in) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream and, with this buffer, 0 never before it.
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
        }
        reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return reply;
    }

    /** Runs a statement on the test database, values bound. */
    public static void sql(String statement, String... values) throws Exception {
        start();
        try (Connection conn = DriverManager.getConnection(JDBC_URL, "sa", "");
                PreparedStatement ps = conn.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** A client row with state 1 and the given redirect uris; answers its id and secret. */
    public static String[] newClient(String redirectUris) throws Exception {
        // nanoTime makes ids and secrets differ between calls, so tests register separate clients
        // in the shared database.
        String id = "client" + System.nanoTime();
        String secret = "secret" + System.nanoTime();
        sql("insert into oauth_client (client_id, client_secret, redirect_uris, state) values (?, ?, ?, '1')", id, secret,
                redirectUris);
        return new String[] { id, secret };
    }
}
