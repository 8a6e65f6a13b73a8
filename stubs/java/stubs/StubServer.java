/*
 * Stand-in for the app's two servers, https://app.example (accounts, sign-in, invites, the web
 * app) and https://deliveries-server.example (active deliveries, proofs of arrival, device log,
 * push tokens): one HTTPS server on 127.0.0.1:443 for both names, state in memory, notes seeded
 * from stubs/notes.tsv. The sign-in provider behind /auth/{provider}/redirect is a plain stand-in
 * that signs in one user per provider. Started in-process by the start and the tests, or alone:
 * see README.md.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    public static final class User {
        public final String id, name, email, password;
        User(String id, String name, String email, String password) { this.id = id; this.name = name; this.email = email; this.password = password; }
    }

    public static final class Note {
        public final String id, title, body, expiresAt, invite;
        public final double latitude, longitude, radius;
        public volatile User owner;
        public volatile boolean delivered;
        Note(String[] f) {
            id = f[0]; latitude = Double.parseDouble(f[1]); longitude = Double.parseDouble(f[2]); radius = Double.parseDouble(f[3]);
            title = f[4]; body = f[5]; expiresAt = f[6]; invite = f[7];
        }
    }

    private static StubServer running;
    /** Whether /api/auth/providers offers Facebook; -Dstub.facebook=true turns it on. */
    public static volatile boolean facebook = Boolean.getBoolean("stub.facebook");
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, User> tokens = new ConcurrentHashMap<>();
    public final Map<String, Note> notes = new ConcurrentHashMap<>();
    /** Push tokens by user id. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Device-log events as received, each with "user" (the user's email) when signed in. */
    public final List<JSONObject> deviceLog = new CopyOnWriteArrayList<>();
    /** One-time web-session codes as issued, in order. */
    public final List<String> webCodes = new CopyOnWriteArrayList<>();
    private final Map<String, User> liveWebCodes = new ConcurrentHashMap<>();
    private final Map<String, Object[]> authCodes = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();

    /** Starts the server once per process and gives it back with its seed state. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/stub.p12")) { keys.load(in, "lorranex".toCharArray()); }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "lorranex".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", running::handle);
            server.start();
        }
        running.reset();
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on https://127.0.0.1:443 for app.example and deliveries-server.example");
    }

    /** Back to the seed: no users, tokens, claims or events. */
    public void reset() throws Exception {
        users.clear(); tokens.clear(); notes.clear(); pushTokens.clear(); deviceLog.clear(); webCodes.clear();
        liveWebCodes.clear(); authCodes.clear(); sessions.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/notes.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            Note note = new Note(line.split("\t", -1));
            notes.put(note.id, note);
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            User caller = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (path.equals("/api/mobile/device-log") && method.equals("POST")) {
                JSONObject event = new JSONObject(body);
                if (caller != null) event.put("user", caller.email);
                deviceLog.add(event);
                System.out.println("device-log " + event);
                json(exchange, 201, new JSONObject().put("ok", true));
            } else if (path.equals("/api/auth/providers")) {
                json(exchange, 200, new JSONObject().put("google", new JSONObject().put("enabled", true))
                        .put("facebook", new JSONObject().put("enabled", facebook)));
            } else if (path.equals("/api/register") && method.equals("POST")) {
                JSONObject in = new JSONObject(body);
                String email = in.optString("email").trim().toLowerCase();
                if (in.optString("name").trim().isEmpty() || email.isEmpty() || in.optString("password").length() < 8)
                    error(exchange, 422, "Συμπλήρωσε όνομα, email και κωδικό 8 χαρακτήρων.");
                else if (!in.optString("password").equals(in.optString("password_confirmation")))
                    error(exchange, 422, "Οι κωδικοί δεν ταιριάζουν.");
                else if (users.containsKey(email)) error(exchange, 422, "Αυτό το email χρησιμοποιείται ήδη.");
                else signedIn(exchange, 201, addUser(in.getString("name").trim(), email, in.getString("password")));
            } else if (path.equals("/api/login") && method.equals("POST")) {
                JSONObject in = new JSONObject(body);
                User user = users.get(in.optString("email").trim().toLowerCase());
                if (user == null || !user.password.equals(in.optString("password"))) error(exchange, 422, "Λάθος email ή κωδικός.");
                else signedIn(exchange, 200, user);
            } else if (path.matches("/auth/(google|facebook)/redirect")) {
                String provider = path.split("/")[2];
                String challenge = query(exchange, "challenge");
                if (provider.equals("facebook") && !facebook || challenge == null) { error(exchange, 404, "Δεν υπάρχει αυτή η σύνδεση."); return; }
                User user = users.get(provider + ".user@app.example");
                if (user == null) user = addUser(provider.equals("google") ? "Google User" : "Facebook User", provider + ".user@app.example", UUID.randomUUID().toString());
                String code = UUID.randomUUID().toString();
                authCodes.put(code, new Object[]{user, challenge});
                exchange.getResponseHeaders().set("Location", "lorranex://auth?code=" + code);
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/api/mobile/auth/exchange") && method.equals("POST")) {
                JSONObject in = new JSONObject(body);
                Object[] grant = authCodes.remove(in.optString("code"));
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(in.optString("verifier").getBytes(StandardCharsets.US_ASCII)));
                if (grant == null || !grant[1].equals(challenge)) error(exchange, 422, "Η σύνδεση έληξε. Δοκίμασε ξανά.");
                else signedIn(exchange, 200, (User) grant[0]);
            } else if (path.equals("/auth/mobile/session") && method.equals("POST")) {
                String code = body.startsWith("code=") ? URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8) : "";
                User user = liveWebCodes.remove(code);
                if (user == null) { error(exchange, 401, "Unauthenticated."); return; }
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
                exchange.getResponseHeaders().set("Location", "/");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/api/")) {
                if (caller == null) { error(exchange, 401, "Unauthenticated."); return; }
                api(exchange, method, path, body, caller);
            } else if (method.equals("GET")) {
                page(exchange, path);
            } else error(exchange, 404, "Not found.");
        } catch (Exception failure) {
            failure.printStackTrace();
            try { error(exchange, 500, String.valueOf(failure.getMessage())); } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }

    /** The Bearer calls of a signed-in user. */
    private void api(HttpExchange exchange, String method, String path, String body, User caller) throws Exception {
        String[] parts = path.split("/");
        if (path.equals("/api/mobile/web-session") && method.equals("POST")) {
            String code = UUID.randomUUID().toString();
            liveWebCodes.put(code, caller); webCodes.add(code);
            json(exchange, 200, new JSONObject().put("code", code));
        } else if (path.matches("/api/invites/[^/]+/claim") && method.equals("POST")) {
            Note note = notes.values().stream().filter(n -> n.invite.equals(parts[3]) && n.owner == null).findFirst().orElse(null);
            if (note == null) { error(exchange, 404, "Η πρόσκληση δεν βρέθηκε."); return; }
            note.owner = caller;
            json(exchange, 200, new JSONObject().put("note", new JSONObject().put("id", note.id).put("title", note.title)));
        } else if (path.equals("/api/mobile/active-deliveries")) {
            JSONArray deliveries = new JSONArray();
            for (Note note : notes.values()) {
                if (note.owner != caller || note.delivered || !note.expiresAt.isEmpty() && Instant.parse(note.expiresAt).isBefore(Instant.now())) continue;
                deliveries.put(new JSONObject().put("noteId", note.id).put("latitude", note.latitude).put("longitude", note.longitude)
                        .put("radiusMeters", note.radius).put("notificationTitle", note.title).put("notificationBody", note.body)
                        .put("messageUrl", "https://app.example/messages/" + note.id).put("expiresAt", note.expiresAt));
            }
            json(exchange, 200, new JSONObject().put("deliveries", deliveries));
        } else if (path.matches("/api/mobile/notes/[^/]+/delivered") && method.equals("POST")) {
            Note note = notes.get(parts[4]);
            JSONObject at = new JSONObject(body);
            if (note == null || note.owner != caller) error(exchange, 404, "Το μήνυμα δεν βρέθηκε.");
            else if (!at.has("latitude") || distance(at.getDouble("latitude"), at.getDouble("longitude"), note.latitude, note.longitude) > note.radius)
                error(exchange, 422, "Η τοποθεσία δεν είναι στο σημείο του μηνύματος.");
            else {
                note.delivered = true;
                json(exchange, 200, new JSONObject().put("delivered", true));
            }
        } else if (path.equals("/api/mobile/push-token") && method.equals("POST")) {
            pushTokens.put(caller.id, new JSONObject(body).getString("token"));
            json(exchange, 200, new JSONObject().put("ok", true));
        } else error(exchange, 404, "Not found.");
    }

    /** The web app itself is the server's: a plain page for the signed-in session. */
    private void page(HttpExchange exchange, String path) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        User user = cookie != null && cookie.startsWith("session=") ? sessions.get(cookie.substring(8).split(";")[0]) : null;
        Note note = path.startsWith("/messages/") ? notes.get(path.substring(10)) : null;
        String html = user == null ? "<h1>lorranex</h1><p>Σύνδεση απαιτείται.</p>"
                : note != null && note.owner == user ? "<h1>" + note.title + "</h1><p>" + note.body + "</p>"
                : "<h1>lorranex</h1><p>" + user.name + "</p>";
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    public User addUser(String name, String email, String password) {
        User user = new User("user-" + (users.size() + 1), name, email, password);
        users.put(email, user);
        return user;
    }

    private void signedIn(HttpExchange exchange, int code, User user) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        json(exchange, code, new JSONObject().put("apiToken", token)
                .put("user", new JSONObject().put("id", user.id).put("email", user.email).put("name", user.name)));
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Metres between two points on a sphere of the Earth's mean radius. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    private static void error(HttpExchange exchange, int code, String message) throws Exception {
        json(exchange, code, new JSONObject().put("message", message));
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws Exception {
        send(exchange, code, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
