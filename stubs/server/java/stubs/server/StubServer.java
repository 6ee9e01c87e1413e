/*
 * Stand-in server written for this project's tests and local runs. It replaces the services the app
 * talks to (the toolbox API, the Novus login, the external account pages and the help page), which
 * cannot be reached here. Every reply is computed from stubs/server/accounts.json and the request.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on 127.0.0.1:
 * <ul>
 * <li>POST /toolbox/?Action - the toolbox API (see ToolboxApi); authenticate posts to /toolbox/</li>
 * <li>POST /novus/login - the Novus login, JSON in and out</li>
 * <li>POST /external/login - the external account pages, a form login that answers with ReturnUrl's page</li>
 * <li>GET /help/ - the help page</li>
 * </ul>
 * Tests call {@link #ensureStarted()} once per JVM and {@link #reset()} to undo contact edits. The data
 * file is stubs/server/accounts.json under the working directory, or the path in the system property
 * "stubs.data". The system property "stubs.now" (e.g. 2025-06-18T10:30) fixes the server's clock.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8391;
    public static final String DEFAULT_DATA = "stubs/server/accounts.json";

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static StubServer sShared;

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final File mDataFile;
    private final ToolboxApi mToolbox = new ToolboxApi(this);
    /** Session token to account user name. Sessions outlive reset(). */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private ObjectNode mData;
    private LocalDateTime mFixedNow;
    boolean mVerbose;

    private StubServer(int port, File dataFile) throws IOException {
        mDataFile = dataFile;
        reset();

        String now = System.getProperty("stubs.now");
        if (now != null && !now.isEmpty()) {
            mFixedNow = LocalDateTime.parse(now);
        }

        try {
            mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            throw new IOException("Port " + port + " is in use (is stubs/server/run.sh already running?)", e);
        }
        mHttp.createContext("/", this::handle);
        mExecutor = Executors.newFixedThreadPool(4);
        mHttp.setExecutor(mExecutor);
        mHttp.start();
    }

    /**
     * Binds 127.0.0.1:port and loads the data file ("stubs.data" or stubs/server/accounts.json).
     */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stubs.data", DEFAULT_DATA)));
    }

    public static StubServer start(int port, File dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    /**
     * Starts the shared server on port 8391 the first time it is called in this JVM and returns it
     * afterwards.
     */
    public static synchronized StubServer ensureStarted() throws IOException {
        if (sShared == null) {
            sShared = start(DEFAULT_PORT);
        }
        return sShared;
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
        synchronized (StubServer.class) {
            if (sShared == this) {
                sShared = null;
            }
        }
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    /**
     * Reloads the data file, undoing contact edits and deletions. Issued tokens stay valid.
     */
    public synchronized void reset() throws IOException {
        if (!mDataFile.isFile()) {
            throw new IOException("Data file not found: " + mDataFile.getAbsolutePath()
                    + " (run from the project root or set -Dstubs.data=...)");
        }
        mData = (ObjectNode) MAPPER.readTree(mDataFile);
    }

    /** Fixes the clock used for periods, usage and calls; null goes back to the system clock. */
    public synchronized void setNow(LocalDateTime now) {
        mFixedNow = now;
    }

    synchronized LocalDateTime now() {
        return mFixedNow != null ? mFixedNow : LocalDateTime.now();
    }

    synchronized ObjectNode data() {
        return mData;
    }

    // ===============================================================================================
    // Accounts and sessions.
    // ===============================================================================================

    /**
     * The app sends "name@westnet.com.au" to the toolbox and "name" to Novus, so names are compared
     * without the realm suffix and without regard to case.
     */
    String normalUser(String user) {
        if (user == null) {
            return "";
        }
        String realm = data().path("realm").asText("");
        String u = user.trim().toLowerCase();
        if (!realm.isEmpty() && u.endsWith(realm.toLowerCase())) {
            u = u.substring(0, u.length() - realm.length());
        }
        return u;
    }

    /** The account with this user name, or null. */
    synchronized JsonNode findAccount(String user) {
        String wanted = normalUser(user);
        for (JsonNode account : mData.path("accounts")) {
            if (normalUser(account.path("username").asText()).equals(wanted)) {
                return account;
            }
        }
        return null;
    }

    /** The account when the pair matches, otherwise null. */
    JsonNode checkLogin(String user, String password) {
        JsonNode account = findAccount(user);
        if (account != null && account.path("password").asText().equals(password)) {
            return account;
        }
        return null;
    }

    String newSession(JsonNode account, String prefix) {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder(prefix);
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        mSessions.put(token.toString(), account.path("username").asText());
        return token.toString();
    }

    /** The account a token belongs to, or null for an unknown token. */
    JsonNode sessionAccount(String token) {
        String user = token == null ? null : mSessions.get(token);
        return user == null ? null : findAccount(user);
    }

    // ===============================================================================================
    // HTTP.
    // ===============================================================================================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/toolbox/") || path.equals("/toolbox")) {
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "POST only");
                    return;
                }
                Map<String, String> params = parseForm(readBody(ex));
                String action = ex.getRequestURI().getRawQuery();
                if (action != null && action.contains("&")) {
                    // Anything after the action is read as extra parameters.
                    params.putAll(parseForm(action.substring(action.indexOf('&') + 1)));
                    action = action.substring(0, action.indexOf('&'));
                }
                String json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(mToolbox.call(action, params));
                send(ex, 200, "application/json; charset=utf-8", json);
            } else if (path.equals("/novus/login") || path.equals("/novus/login/")) {
                novusLogin(ex);
            } else if (path.equals("/external/login") || path.equals("/external/login/")) {
                externalLogin(ex);
            } else if (path.equals("/help") || path.equals("/help/")) {
                send(ex, 200, "text/html; charset=utf-8", Pages.help(this, mToolbox.waitTime()));
            } else {
                send(ex, 404, "text/html; charset=utf-8", Pages.page("Not found", "<p>There is no page at " + Pages.esc(path) + ".</p>"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Stub server error: " + e);
        } finally {
            ex.close();
        }
    }

    /**
     * Body {"request": {"username", "password"}, "requestOrigin": "AndroidApp"}. A Novus account with
     * the right password gets 200 with AccessToken and Username; anything else gets 401.
     */
    private void novusLogin(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        JsonNode request;
        try {
            request = MAPPER.readTree(readBody(ex)).path("request");
        } catch (IOException e) {
            // A body that is not JSON gets the same answer as a wrong password.
            request = MAPPER.createObjectNode();
        }
        JsonNode account = checkLogin(request.path("username").asText(null), request.path("password").asText(null));
        if (account == null || !account.path("novus").asBoolean()) {
            send(ex, 401, "application/json", "{\"Message\":\"Invalid username or password\"}");
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("AccessToken", newSession(account, "nv-"));
        reply.put("Username", normalUser(account.path("username").asText()));
        reply.put("ExpiresIn", 3600);
        send(ex, 200, "application/json; charset=utf-8", MAPPER.writeValueAsString(reply));
    }

    /**
     * The WebView posts username, password, useNewToolbox and ReturnUrl as a form. A good pair gets
     * the page for ReturnUrl; a wrong pair gets the login page with an error.
     */
    private void externalLogin(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 200, "text/html; charset=utf-8", Pages.login(null, ""));
            return;
        }
        Map<String, String> form = parseForm(readBody(ex));
        String returnUrl = form.getOrDefault("ReturnUrl", "");
        JsonNode account = checkLogin(form.get("username"), form.get("password"));
        if (account == null) {
            send(ex, 401, "text/html; charset=utf-8", Pages.login("The user name or password is incorrect.", returnUrl));
            return;
        }
        String page = Pages.external(account, returnUrl);
        if (page == null) {
            send(ex, 404, "text/html; charset=utf-8", Pages.page("Not found", "<p>There is no account page at " + Pages.esc(returnUrl) + ".</p>"));
        } else {
            send(ex, 200, "text/html; charset=utf-8", page);
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Reads an application/x-www-form-urlencoded string; later keys win. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return params;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        if (mVerbose) {
            String query = ex.getRequestURI().getRawQuery();
            System.out.printf("%s %s%s -> %d%n", ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    query == null ? "" : "?" + query, status);
        }
    }

    /**
     * Runs until killed. Arguments: [port] [data file]; both are optional.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : System.getProperty("stubs.data", DEFAULT_DATA));
        StubServer server = start(port, data);
        server.mVerbose = true;
        System.out.println("Stub server on " + server.getBaseUrl() + " with " + data.getPath()
                + ": /toolbox/  /novus/login  /external/login  /help/");
    }
}
