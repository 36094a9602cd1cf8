/*
 * Stand-in for the back ends the app calls: its own api2_*.php back end (on several hosts), the
 * Pivotshare API, the VHX API, the YouTube Data API, the Zapier webhook, and the image, icon,
 * web-page and video-file hosts. No real one can be reached from here, so one small server
 * listens on ports 80 and 443 (TLS with the key the build makes, named by -Dstubs.keystore) of the
 * address that the hosts file gives those hosts (127.0.0.1), and the JVM resolves every host the
 * code names to it through -Djdk.net.hosts.file=stubs/hosts. The app's URLs stay as they are.
 *
 * It serves the data folder stubs/data (one folder per app id), keeps what is posted in memory and
 * answers look-ups from what it holds (YouTube's data, for every app, is in stubs/data/youtube).
 * Each back end call is one route below: a method, a pattern over "host/path", and what it
 * answers. Any other GET is a file under stubs/data at the same path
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
import java.net.InetAddress;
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
    private static final String PIVOTSHARE = "api\\.streamhost\\.example/dev/app/([^/]+)/";
    private static final Path DATA = Paths.get("stubs", "data").toAbsolutePath();
    private static final List<Object[]> ROUTES = new ArrayList<>();

    static {
        // A1-A5, the configuration chain: stubs/data/<appId>/<name>.json. An app id with no such
        // file gets what the back end gives for an app it doesn't know: its PHP scripts encode the
        // empty result, properties included, as an empty list.
        on("GET", "[^/]+/manage_your_apps_dev/api2_get_(appproperty|appbasicinfo|tab|product|video)\\.php",
                c -> c.appFile(c.group(1) + ".json", "[]"));
        // A6 and A7: subscriber logins and purchases are kept.
        on("POST", "[^/]+/manage_your_apps_dev/api2_save_subscriber_login\\.php", c -> c.keep("subscriber_login"));
        on("POST", "[^/]+/manage_your_apps_dev/api2_save_purchase\\.php", c -> c.keep("purchase"));
        // The rental status call: the purchases held for that appId and email (posted, then the app's purchases.json).
        on("GET", "[^/]+/manage_your_apps_dev/api2_get_purchase\\.php", c -> {
            JSONArray found = new JSONArray();
            for (JSONObject purchase : c.records("purchase", "purchases.json")) {
                found.put(new JSONObject().put("ProductId", purchase.optString("productId")).put("PurchaseDate", purchase.optString("purchaseDateString")));
            }
            return json(found);
        });
        // A9 (JSON) and A10 (form): a new customer gets the next id, which is answered. One without a
        // name, with no valid email, or with an empty password (A10's "secret") is refused.
        on("POST", "[^/]+/manage_your_apps_dev/api2_save_customer\\.php", c -> {
            if (c.param("name").isEmpty() || !c.param("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || "".equals(c.params.get("secret"))) {
                return new Reply(400, "text/plain", "Name, email and password are needed".getBytes(StandardCharsets.UTF_8));
            }
            List<Map<String, String>> customers = posted("customer");
            synchronized (customers) {
                c.params.put("CustomerId", String.valueOf(customers.size() + 1));
                customers.add(c.params);
            }
            return json(new JSONObject().put("CustomerId", c.params.get("CustomerId")));
        });
        // A11: the customers of an app with that email (posted, then the app's customers.json).
        on("GET", "[^/]+/manage_your_apps_dev/api2_get_customer\\.php", c -> {
            JSONArray found = new JSONArray();
            for (JSONObject customer : c.records("customer", "customers.json")) {
                found.put(new JSONObject().put("CustomerId", customer.getString("CustomerId")).put("CustomerName", customer.getString("name")));
            }
            return json(found);
        });
        // A12: the source product ids that customer has bought (posted, then the app's purchases.json).
        on("GET", "[^/]+/manage_your_apps_dev/api2_get_external_purchase\\.php", c -> {
            JSONArray found = new JSONArray();
            for (JSONObject purchase : c.records("purchase", "purchases.json")) {
                if (!purchase.optString("sourceProductId").isEmpty()) {
                    found.put(new JSONObject().put("SourceProductId", purchase.getString("sourceProductId")));
                }
            }
            return json(found);
        });
        // 1.F, the Zapier webhook a Kajabi app names (appproperty ZapierWebhook): its posts are kept.
        on("POST", "hooks\\.example/.*", c -> c.keep("zapier"));
        // 1.G, the Pivotshare API of an app: its channel and products are files of its data folder;
        // its collections (HOME's featured ones), shows (authors) and seasons (categories) are in
        // collections.json, and its media in media.json, each naming in "In" the collections it is in.
        on("GET", PIVOTSHARE + "(channel|products)", c -> c.pivotshare().appFile(c.group(2) + ".json", c.group(2).equals("channel") ? "{}" : "[]"));
        on("GET", PIVOTSHARE + "collections", c -> {
            List<JSONObject> collections = c.pivotshare().appList("collections.json");
            for (JSONObject collection : collections) {
                collection.put("MediaCount", String.valueOf(c.media(collection.getString("Id")).size()));
            }
            return json(new JSONArray(collections));
        });
        // The latest media: newest first, at most 9.
        on("GET", PIVOTSHARE + "media", c -> {
            List<JSONObject> media = c.pivotshare().media(null);
            media.sort((one, other) -> other.optString("Published").compareTo(one.optString("Published")));
            return json(new JSONArray(media.subList(0, Math.min(9, media.size()))));
        });
        // The media of one collection, show or season, in the order of media.json.
        on("GET", PIVOTSHARE + "(collections|authors|categories)/([^/]+)/media", c -> {
            for (JSONObject collection : c.pivotshare().appList("collections.json")) {
                if (collection.optString("Id").equals(c.group(3)) && c.group(2).equals(collection.optString("Type").replaceFirst("y$", "ie") + "s")) {
                    return json(new JSONArray(c.media(c.group(3))));
                }
            }
            return notFound();
        });
        on("GET", PIVOTSHARE + "media/([^/]+)", c -> {
            for (JSONObject media : c.pivotshare().media(null)) {
                if (media.optString("Id").equals(c.group(2))) {
                    return json(media);
                }
            }
            return notFound();
        });
        // Customers (customers.json and those created here) and their purchases (purchases.json and
        // A8's). With a password, a customer signs in, or is created when the email is unknown and a
        // name is given; the answer says "active" while the customer holds a subscription. Without
        // one, the post is an A8 purchase, kept.
        on("POST", PIVOTSHARE + "customers", c -> {
            if (c.pivotshare().params.get("password") == null) {
                return c.keep("purchase");
            }
            List<JSONObject> customers = c.records("pivotshare_customer", "customers.json");
            if (customers.isEmpty() && c.param("name").isEmpty()) {
                return notFound();
            } else if (customers.isEmpty()) {
                posted("pivotshare_customer").add(c.params);
                customers.add(new JSONObject(c.params));
            } else if (!customers.get(0).optString("password").equals(c.param("password"))) {
                return new Reply(401, "text/plain", "Wrong password".getBytes(StandardCharsets.UTF_8));
            }
            String status = "inactive";
            for (JSONObject purchase : c.records("purchase", "purchases.json")) {
                status = purchase.optString("purchaseType").equals("subscription") ? "active" : status;
            }
            return json(new JSONObject().put("Email", customers.get(0).optString("email")).put("Name", customers.get(0).optString("name")).put("Status", status));
        });
        // 1.B, the VHX API of the app whose VHXAPI the basic auth carries (see vhx()): its vhx.json
        // holds products, collections (with the ids of their items), videos (with their products
        // and files), customers and comments. Lists come a page at a time, as VHX pages them.
        vhx("GET", "products", c -> c.page("products", c.vhxList("products", null, null)));
        vhx("GET", "collections", c -> c.page("collections", c.vhxList("collections", "product", c.vhxId("product"))));
        vhx("GET", "collections/(\\d+)/items", c -> c.page("items", c.vhxList("items", "id", c.group(1))));
        vhx("GET", "videos", c -> c.page("videos", c.vhxList("videos", "products", c.vhxId("product"))));
        vhx("GET", "videos/(\\d+)/files", c -> {
            for (JSONObject video : c.vhxList("videos", "id", c.group(1))) {
                return json(video.optJSONArray("files") == null ? new JSONArray() : video.getJSONArray("files"));
            }
            return notFound();
        });
        // B9 and B10: a video's comments, newest first; a posted one is kept, by the customer named.
        vhx("GET", "comments", c -> c.page("comments", c.vhxList("comments", "video_id", c.vhxId("video"))));
        vhx("POST", "comments", c -> {
            List<Map<String, String>> comments = posted("vhx_comment");
            Map<String, String> comment = new HashMap<>();
            comment.put("app", c.vhxApp);
            comment.put("id", String.valueOf(c.vhx.getJSONArray("comments").length() + comments.size() + 1));
            comment.put("video_id", c.vhxId("video"));
            comment.put("customer", c.vhxId("customer"));
            comment.put("content", c.param("content"));
            comment.put("created_at", java.time.Instant.now().toString());
            List<JSONObject> shown = c.withCustomer(new JSONObject(comment));
            if (shown.isEmpty()) {
                return notFound();
            }
            comments.add(comment);
            return json(shown.get(0));
        });
        // B7, B6 and B8: the app's customers with an email; one customer with the products it holds;
        // a customer made after a purchase, with the product bought, kept.
        vhx("GET", "customers", c -> c.page("customers", c.vhxCustomers("email", c.param("email"))));
        vhx("GET", "customers/(\\d+)", c -> {
            for (JSONObject customer : c.vhxCustomers("id", c.group(1))) {
                JSONArray held = customer.optJSONArray("products") == null ? new JSONArray() : customer.getJSONArray("products");
                JSONArray products = new JSONArray();
                for (int i = 0; i < held.length(); i++) {
                    c.vhxList("products", "id", held.getString(i)).forEach(products::put);
                }
                return json(customer.put("_embedded", new JSONObject().put("products", products)));
            }
            return notFound();
        });
        vhx("POST", "customers", c -> {
            List<Map<String, String>> customers = posted("vhx_customer");
            JSONObject customer = new JSONObject().put("app", c.vhxApp).put("email", c.param("email")).put("name", c.param("name"))
                    .put("products", new JSONArray().put(c.vhxId("product")));
            synchronized (customers) {
                customer.put("id", String.valueOf(9000 + customers.size() + 1));
                customers.add(c.params);
                c.params.put("customer", customer.toString());
            }
            return json(customer);
        });
        // 1.D, the YouTube Data API over youtube/youtube.json: playlists (with the ids of their
        // videos) and videos, by id; a playlist's items (at most maxResults).
        on("GET", "www\\.googleapis\\.com/youtube/v3/(playlists|playlistItems|videos)", c -> {
            JSONObject youTube = new JSONObject(Files.readString(DATA.resolve("youtube/youtube.json")));
            JSONArray items = new JSONArray();
            for (JSONObject found : c.youTube(youTube, c.group(1).equals("videos") ? "videos" : "playlists", c.param(c.group(1).equals("playlistItems") ? "playlistId" : "id"))) {
                if (!c.group(1).equals("playlistItems")) {
                    items.put(found);
                    continue;
                }
                JSONArray videos = found.getJSONArray("videos");
                for (int i = 0; i < videos.length() && i < Integer.parseInt(c.params.getOrDefault("maxResults", "5")); i++) {
                    JSONObject video = c.youTube(youTube, "videos", videos.getString(i)).get(0);
                    items.put(new JSONObject().put("snippet", video.get("snippet")).put("contentDetails", new JSONObject().put("videoId", video.get("id"))));
                }
            }
            return json(new JSONObject().put("items", items));
        });
    }

    /** A VHX route: a request whose basic auth key is no app's VHXAPI is refused, as VHX does. */
    private static void vhx(String method, String path, Route route) {
        on(method, "api\\.vhx\\.tv/" + path, c -> c.vhxApp() ? route.answer(c)
                : new Reply(401, "application/json; charset=utf-8", "{\"message\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8)));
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

                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("apibackend.example"), 80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("apibackend.example"), 443), 0);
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
     * The records posted under one name ("subscriber_login", "purchase", "customer",
     * "pivotshare_customer", "vhx_customer", "vhx_comment", "zapier"), oldest first,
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
        final String authorization;
        /** The VHX app of the request (vhxApp()) and its vhx.json. */
        String vhxApp;
        JSONObject vhx;

        Call(Matcher match, Map<String, String> params, String authorization) {
            this.match = match;
            this.params = params;
            this.authorization = String.valueOf(authorization);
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

        /** A Pivotshare call: its app id is the one in the path. */
        Call pivotshare() {
            params.put("appId", group(1));
            return this;
        }

        /** The objects of a JSON array file of the app; none when it has no such file. */
        List<JSONObject> appList(String name) throws Exception {
            JSONArray array = new JSONArray(new String(appFile(name, "[]").body, StandardCharsets.UTF_8));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        }

        /** The app's media, or those in the collection of that id. */
        List<JSONObject> media(String collectionId) throws Exception {
            List<JSONObject> media = appList("media.json");
            media.removeIf(one -> collectionId != null && !("," + one.optString("In") + ",").contains("," + collectionId + ","));
            return media;
        }

        /** The records of this request's app and email: those posted under the name, then the file's. */
        List<JSONObject> records(String name, String file) throws Exception {
            List<JSONObject> found = new ArrayList<>();
            for (Map<String, String> record : find(name)) {
                found.add(new JSONObject(record));
            }
            for (JSONObject record : appList(file)) {
                if (param("email").equalsIgnoreCase(record.optString("email"))) {
                    found.add(record);
                }
            }
            return found;
        }

        /** Finds the app whose VHXAPI is the key of the request's "Basic base64(key:)" auth. */
        boolean vhxApp() throws Exception {
            String key = new String(java.util.Base64.getMimeDecoder().decode(authorization.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).replaceFirst(":$", "");
            for (File app : DATA.toFile().listFiles()) {
                Path properties = app.toPath().resolve("appproperty.json");
                if (!key.isEmpty() && Files.isRegularFile(properties) && key.equals(new JSONObject(Files.readString(properties)).optString("VHXAPI"))) {
                    vhxApp = app.getName();
                    vhx = new JSONObject(Files.readString(app.toPath().resolve("vhx.json")));
                    return true;
                }
            }
            return false;
        }

        /** The id at the end of a VHX link parameter, like ".../products/1001". */
        String vhxId(String name) {
            return param(name).replaceFirst(".*/", "");
        }

        /**
         * The app's VHX objects of a kind whose field holds the value (or lists it), all when the
         * field is null. "items" are those of the collection of that id, videos and collections as
         * it lists them. Collections carry their items_count, comments their customer (newest first).
         */
        List<JSONObject> vhxList(String kind, String field, String value) throws Exception {
            List<JSONObject> all = new ArrayList<>();
            JSONArray array = vhx.getJSONArray(kind.equals("items") ? "collections" : kind);
            for (int i = 0; i < array.length(); i++) {
                Object held = field == null ? null : array.getJSONObject(i).opt(field);
                if (field == null || String.valueOf(value).equals(held) || held instanceof JSONArray && held.toString().contains("\"" + value + "\"")) {
                    all.add(array.getJSONObject(i));
                }
            }
            if (kind.equals("items")) {
                JSONArray ids = all.isEmpty() ? new JSONArray() : all.get(0).getJSONArray("items");
                all.clear();
                for (int i = 0; i < ids.length(); i++) {
                    all.addAll(vhxList("videos", "id", ids.getString(i)));
                    all.addAll(vhxList("collections", "id", ids.getString(i)));
                }
            } else if (kind.equals("comments")) {
                for (Map<String, String> comment : posted("vhx_comment")) {
                    if (comment.get("app").equals(vhxApp) && comment.get("video_id").equals(value)) {
                        all.add(new JSONObject(comment));
                    }
                }
                all.sort((one, other) -> other.optString("created_at").compareTo(one.optString("created_at")));
                List<JSONObject> shown = new ArrayList<>();
                for (JSONObject comment : all) {
                    shown.addAll(withCustomer(comment));
                }
                return shown;
            }
            for (JSONObject collection : all) {
                if (collection.has("items")) {
                    collection.put("items_count", String.valueOf(collection.getJSONArray("items").length()));
                }
            }
            return all;
        }

        /** The app's VHX customers whose field holds the value: vhx.json's, then those posted (B8). */
        List<JSONObject> vhxCustomers(String field, String value) throws Exception {
            List<JSONObject> found = vhxList("customers", field, value);
            for (Map<String, String> posted : posted("vhx_customer")) {
                JSONObject customer = new JSONObject(posted.get("customer"));
                if (customer.getString("app").equals(vhxApp) && customer.optString(field).equals(value)) {
                    found.add(customer);
                }
            }
            return found;
        }

        /** The comment as VHX shows it, with its customer embedded; none when no such customer. */
        List<JSONObject> withCustomer(JSONObject comment) throws Exception {
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject customer : vhxCustomers("id", comment.optString("customer"))) {
                shown.add(comment.put("updated_at", comment.optString("created_at")).put("comments_count", "0")
                        .put("_embedded", new JSONObject().put("customer", customer)));
            }
            return shown;
        }

        /** One page of the list (parameters page and per_page, 50 by default) with the next one's link. */
        Reply page(String name, List<JSONObject> list) throws Exception {
            int perPage = Integer.parseInt(params.getOrDefault("per_page", "50"));
            int page = Integer.parseInt(params.getOrDefault("page", "1"));
            int from = Math.min((page - 1) * perPage, list.size());
            int to = Math.min(page * perPage, list.size());
            StringBuilder next = new StringBuilder("https://" + match.group(0) + "?page=" + (page + 1));
            for (Map.Entry<String, String> param : params.entrySet()) {
                next.append(param.getKey().equals("page") ? "" : "&" + param.getKey() + "=" + param.getValue());
            }
            return json(new JSONObject().put("total", String.valueOf(list.size())).put("count", String.valueOf(to - from))
                    .put("_embedded", new JSONObject().put(name, new JSONArray(list.subList(from, to))))
                    .put("_links", new JSONObject().put("next", new JSONObject().put("href", to < list.size() ? next.toString() : JSONObject.NULL))));
        }

        /** The YouTube playlists or videos of that id. */
        List<JSONObject> youTube(JSONObject youTube, String kind, String id) throws Exception {
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < youTube.getJSONArray(kind).length(); i++) {
                if (youTube.getJSONArray(kind).getJSONObject(i).getString("id").equals(id)) {
                    found.add(youTube.getJSONArray(kind).getJSONObject(i));
                }
            }
            return found;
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
                    reply = ((Route) route[2]).answer(new Call(match, params, exchange.getRequestHeaders().getFirst("Authorization")));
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
