/*
 * Stand-in for the back ends the app calls: its own api2_*.php back end (on several hosts) and the
 * image, icon, web-page and video-file hosts. No real one can be reached from here, so one small
 * server listens on 127.0.0.1 ports 80 and 443 (TLS with the key the build makes, named by
 * -Dstubs.keystore), and the JVM resolves every host the code names to it through
 * -Djdk.net.hosts.file=stubs/hosts. The app's URLs stay as they are.
 *
 * It serves the data folder stubs/data (one folder per app id), keeps what is posted in memory and
 * answers look-ups from what it holds. Each back end call is one route below: a method, a pattern
 * over "host/path", and what it answers. Any other GET is a file under stubs/data at the same path
 * (http://cdn.example/ExampleApp/images/a.png is stubs/data/ExampleApp/images/a.png), else 404.
 *
 * Tests and the start command call start() and stop(). The running servers and the posted records
 * are kept in the system properties, so every copy of this class (one per Robolectric sandbox class
 * loader) sees the same ones.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackEnd {

    private static final String RUNNING = "standin.BackEnd";
    private static final Path DATA = Paths.get("stubs", "data").toAbsolutePath();
    private static final List<Object[]> ROUTES = new ArrayList<>();

    static {
        // A1-A5, the configuration chain: stubs/data/<appId>/<name>.json. An app id with no such
        // file gets what the back end gives for an app it doesn't know: an empty object or list.
        on("GET", "[^/]+/manage_your_apps_dev/api2_get_(appproperty|appbasicinfo|tab|product|video)\\.php",
                c -> c.appFile(c.group(1) + ".json", c.group(1).equals("appproperty") ? "{}" : "[]"));
        // A6 and A7: subscriber logins and purchases are kept.
        on("POST", "[^/]+/manage_your_apps_dev/api2_save_subscriber_login\\.php", c -> c.keep("subscriber_login"));
        on("POST", "[^/]+/manage_your_apps_dev/api2_save_purchase\\.php", c -> c.keep("purchase"));
        // A9 (JSON) and A10 (form): a new customer gets the next id, which is answered.
        on("POST", "[^/]+/manage_your_apps_dev/api2_save_customer\\.php", c -> {
            List<Map<String, String>> customers = posted("customer");
            synchronized (customers) {
                c.params.put("CustomerId", String.valueOf(customers.size() + 1));
                customers.add(c.params);
            }
            return json(new JSONObject().put("CustomerId", c.params.get("CustomerId")));
        });
        // A11: the customers of an app with that email.
        on("GET", "[^/]+/manage_your_apps_dev/api2_get_customer\\.php", c -> {
            JSONArray found = new JSONArray();
            for (Map<String, String> customer : c.find("customer")) {
                found.put(new JSONObject().put("CustomerId", customer.get("CustomerId")).put("CustomerName", customer.get("name")));
            }
            return json(found);
        });
        // A12: the source product ids that customer has bought.
        on("GET", "[^/]+/manage_your_apps_dev/api2_get_external_purchase\\.php", c -> {
            JSONArray found = new JSONArray();
            for (Map<String, String> purchase : c.find("purchase")) {
                if (purchase.get("sourceProductId") != null && !purchase.get("sourceProductId").isEmpty()) {
                    found.put(new JSONObject().put("SourceProductId", purchase.get("sourceProductId")));
                }
            }
            return json(found);
        });
    }

    private BackEnd() {
    }

    /** Starts the server unless it runs already (in this or another class loader). */
    public static void start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.get(RUNNING) != null) {
                return;
            }
            try {
                KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("stubs.keystore")), "changeit".toCharArray());
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, "changeit".toCharArray());
                // The first provider's TLS: inside Robolectric that is Conscrypt, and the JDK's own
                // TLS fails to start with Conscrypt ahead of it.
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keys.getKeyManagers(), null, null);

                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "stand-in back end");
                    thread.setDaemon(true);
                    return thread;
                });
                for (HttpServer server : new HttpServer[]{http, https}) {
                    server.createContext("/", BackEnd::handle);
                    server.setExecutor(threads);
                    server.start();
                }
                properties.put(RUNNING, new Object[]{http, https, threads, new ConcurrentHashMap<String, List<Map<String, String>>>()});
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in back end did not start (are ports 80 and 443 of 127.0.0.1 free,"
                        + " and is -Dstubs.keystore set?)", e);
            }
        }
    }

    /** Stops the server and forgets what was posted. */
    public static void stop() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object[] running = (Object[]) properties.remove(RUNNING);
            if (running != null) {
                ((HttpServer) running[0]).stop(0);
                ((HttpServer) running[1]).stop(0);
                ((ExecutorService) running[2]).shutdownNow();
            }
        }
    }

    /**
     * The records posted under one name ("subscriber_login", "purchase", "customer"), oldest first,
     * each the request's parameters. The list is live: a test may add a record the server then holds.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> posted(String name) {
        Object[] running = (Object[]) System.getProperties().get(RUNNING);
        if (running == null) {
            throw new IllegalStateException("The stand-in back end is not running");
        }
        return ((Map<String, List<Map<String, String>>>) running[3])
                .computeIfAbsent(name, key -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
    }

    /** What a route does with one request. */
    interface Route {
        Reply answer(Call call) throws Exception;
    }

    private static void on(String method, String hostAndPath, Route route) {
        ROUTES.add(new Object[]{method, Pattern.compile(hostAndPath), route});
    }

    /** A status, a content type and a body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Reply json(Object json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound() {
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** One request: the groups of the route's pattern and the query and body parameters. */
    static final class Call {
        final Matcher match;
        final Map<String, String> params;

        Call(Matcher match, Map<String, String> params) {
            this.match = match;
            this.params = params;
        }

        String group(int index) {
            return match.group(index);
        }

        String param(String name) {
            return params.get(name) == null ? "" : params.get(name);
        }

        /** A file of the app named by the appId parameter, or the given answer when it has none. */
        Reply appFile(String name, String none) throws IOException {
            Path file = DATA.resolve(param("appId")).resolve(name).normalize();
            if (!param("appId").matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(file)) {
                return json(none);
            }
            return new Reply(200, "application/json; charset=utf-8", Files.readAllBytes(file));
        }

        /** Keeps the request's parameters under the name. */
        Reply keep(String name) {
            posted(name).add(params);
            return json(new JSONObject());
        }

        /** The records kept under the name for this request's appId and email. */
        List<Map<String, String>> find(String name) {
            List<Map<String, String>> found = new ArrayList<>();
            synchronized (posted(name)) {
                for (Map<String, String> record : posted(name)) {
                    if (param("appId").equals(record.get("appId")) && param("email").equalsIgnoreCase(record.get("email"))) {
                        found.add(record);
                    }
                }
            }
            return found;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.trim().startsWith("{")) {
                JSONObject object = new JSONObject(body);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, object.optString(key));
                }
            } else {
                readForm(body, params);
            }
            reply = null;
            for (Object[] route : ROUTES) {
                Matcher match = ((Pattern) route[1]).matcher(host + path);
                if (route[0].equals(exchange.getRequestMethod()) && match.matches()) {
                    reply = ((Route) route[2]).answer(new Call(match, params));
                    break;
                }
            }
            if (reply == null) {
                reply = exchange.getRequestMethod().equals("GET") ? dataFile(path) : notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A file under the data folder at the URL's path, whatever the host. */
    private static Reply dataFile(String path) throws IOException {
        Path file = DATA.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            return notFound();
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file));
    }

    /** Adds the pairs of a query string or form body, decoded. Only the first "=" splits a pair. */
    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
