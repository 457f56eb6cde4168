/*
 * Stand-in for the customer portal and the account server: one small HTTP server on 127.0.0.1
 * that answers every path PortalClient posts to, building each reply from the request and its
 * in-memory state (accounts, devices and tokens, invitations, collections with revisions, queued
 * remote sessions, app choices, emergency waits). Plain GET pages under /web/ stand for the
 * portal's web side. Gifts: none are listed and redeeming always refuses. Started in the same
 * JVM by Phone and by tests.
 */
package app.bridenex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalStandIn {
    private static HttpServer server;
    private static String base;

    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, JSONObject> invitations = new HashMap<>();
    private final Map<String, JSONObject> logins = new HashMap<>();
    private final Map<String, JSONObject> webQr = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> collections = new HashMap<>();
    private final List<JSONObject> sessions = new ArrayList<>();

    /** Starts the server once, on the port of the bridenex.accountServer setting, and returns its address. */
    public static synchronized String start() throws IOException {
        if (server != null) return base;
        base = System.getProperty("bridenex.accountServer", "http://127.0.0.1:8787");
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        PortalStandIn portal = new PortalStandIn();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.net.BindException servedByAnotherSandbox) {
            // Another Robolectric class loader in this JVM already runs it; its state is shared over HTTP.
            return base;
        }
        server.createContext("/", portal::handle);
        server.start();
        return base;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            if (path.startsWith("/web/")) {
                reply = web(path.substring(5), query(exchange.getRequestURI().getRawQuery()));
            } else {
                JSONObject body;
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    body = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
                }
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                reply = api(path.replaceFirst("^/api/", ""), body, auth == null ? "" : auth.replace("Bearer ", "")).toString();
            }
        } catch (Refused refused) {
            status = refused.status;
            reply = "{\"error\":" + JSONObject.quote(refused.getMessage()) + "}";
        } catch (Exception broken) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote("Bad request: " + broken) + "}";
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/web/") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private JSONObject api(String path, JSONObject body, String token) throws Exception {
        long now = System.currentTimeMillis();
        switch (path) {
            case "mobile/register": {
                String email = body.optString("email").toLowerCase();
                if (!email.contains("@") || body.optString("password").length() < 8) throw new Refused(400, "Enter an email and a password of at least 8 characters.");
                if (accounts.containsKey(email)) throw new Refused(409, "An account with this email already exists.");
                account(email).put("password", body.getString("password"));
                return new JSONObject().put("email", email).put("message", "Account created. You can sign in now.");
            }
            case "mobile/password": {
                JSONObject account = accounts.get(body.optString("email").toLowerCase());
                if (account == null || !body.optString("password").equals(account.optString("password"))) throw new Refused(401, "Wrong email or password.");
                return login(account, body.getString("credential"), body.optString("model"));
            }
            case "mobile/begin": {
                String id = random();
                logins.put(id, new JSONObject(body.toString()));
                return new JSONObject().put("id", id).put("url", base + "/web/signin?request=" + id);
            }
            case "mobile/exchange": {
                JSONObject login = logins.get(body.optString("request"));
                if (login == null || !body.optString("code").equals(login.optString("code"))) throw new Refused(400, "This sign-in link is unknown or was already used.");
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(body.getString("verifier")));
                StringBuilder credentialHash = new StringBuilder();
                for (byte b : sha256(body.getString("credential"))) credentialHash.append(String.format("%02x", b & 0xff));
                if (!challenge.equals(login.getString("challenge")) || !credentialHash.toString().equals(login.getString("credentialHash"))) {
                    throw new Refused(400, "This sign-in was started on another phone.");
                }
                logins.remove(body.getString("request"));
                return login(accounts.get(login.getString("email")), body.getString("credential"), login.optString("model"));
            }
            case "qr/inspect": {
                JSONObject qr = webQr.get(body.optString("token"));
                if (qr == null) throw new Refused(404, "This sign-in QR is unknown or expired.");
                return new JSONObject().put("browser", qr.getString("browser")).put("requested", qr.getLong("created"));
            }
            case "device/pair": {
                JSONObject invitation = invitations.remove(body.optString("code"));
                if (invitation == null) throw new Refused(404, "Unknown pairing code.");
                if (invitation.getLong("expiresAt") <= now) throw new Refused(410, "This invitation expired.");
                String secret = random();
                JSONObject device = device(secret, invitation.getString("email"), body.optString("model"));
                return new JSONObject().put("token", secret).put("deviceId", device.getString("id")).put("name", device.getString("name"));
            }
            default:
        }
        JSONObject device = devices.get(token);
        if (device == null || !path.startsWith("device/")) throw new Refused(401, "Unknown device.");
        String email = device.getString("email");
        switch (path.substring(7)) {
            case "sync": {
                device.put("lastSync", body);
                if (body.has("apps")) device.put("apps", body.getJSONArray("apps"));
                JSONObject insights = body.getJSONObject("insights");
                JSONArray ack = new JSONArray();
                JSONArray events = insights.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) ack.put(events.getJSONObject(i).getString("id"));
                JSONArray queued = new JSONArray();
                for (JSONObject session : sessions) if (session.getString("device").equals(device.getString("id"))) queued.put(session);
                JSONObject account = account(email);
                JSONObject wait = account.has("emergencyAt") ? new JSONObject().put("availableAt", account.getLong("emergencyAt")) : null;
                return new JSONObject().put("serverTime", now).put("sessions", queued).put("collectionsSync", true)
                        .put("appPolicy", device.optJSONArray("appPolicy")).put("appRevision", device.optInt("appRevision"))
                        .put("emergency", wait)
                        .put("insights", new JSONObject().put("revision", insights.getLong("revision")).put("ack", ack)
                                .put("deleteBefore", insights.getLong("deleteBefore")));
            }
            case "collections": return collections(email, body);
            case "emergency": {
                long availableAt = now + 7 * 86_400_000L;
                account(email).put("emergencyAt", availableAt);
                return new JSONObject().put("availableAt", availableAt);
            }
            case "disconnect":
                devices.remove(token);
                return new JSONObject().put("ok", true);
            case "account": {
                int count = 0;
                for (JSONObject other : devices.values()) if (other.getString("email").equals(email)) count++;
                return new JSONObject().put("email", email).put("device", device.getString("name")).put("devices", count);
            }
            case "feedback":
                if (body.optString("message").trim().isEmpty()) throw new Refused(400, "Write your feedback first.");
                account(email).accumulate("feedback", body.getString("message"));
                return new JSONObject().put("message", "Thank you, your feedback was received.");
            case "gifts": return new JSONObject().put("gifts", new JSONArray()).put("message", "You have no gifts.");
            case "gifts/redeem": throw new Refused(402, "This gift code cannot be redeemed.");
            case "qr-approve": {
                JSONObject qr = webQr.get(body.optString("token"));
                if (qr == null) throw new Refused(404, "This sign-in QR is unknown or expired.");
                qr.put("approvedFor", email);
                return new JSONObject().put("message", "Web sign-in approved for " + email + ".");
            }
            default: throw new Refused(404, "Unknown path.");
        }
    }

    /** Applies each operation when its base revision is current, then lists what the phone lacks. */
    private JSONObject collections(String email, JSONObject body) throws JSONException {
        JSONArray results = new JSONArray();
        JSONArray operations = body.getJSONArray("operations");
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            Map<String, JSONObject> items = items(email, operation.getString("kind"));
            JSONObject current = items.get(operation.getString("id"));
            int revision = current == null ? 0 : current.getInt("revision");
            JSONObject result = new JSONObject().put("kind", operation.getString("kind")).put("id", operation.getString("id"))
                    .put("operationId", operation.getString("operationId"));
            if (current != null && operation.getInt("baseRevision") != revision) {
                results.put(result.put("status", "conflict").put("message", "This item changed in the portal."));
                continue;
            }
            if (operation.getBoolean("deleted")) {
                items.remove(operation.getString("id"));
            } else {
                JSONObject value = operation.getJSONObject("value").put("id", operation.getString("id"))
                        .put("revision", revision + 1).put("editable", true)
                        .put("createdAt", current == null ? System.currentTimeMillis() : current.getLong("createdAt"));
                items.put(operation.getString("id"), value);
            }
            results.put(result.put("status", "applied").put("revision", revision + 1));
        }
        JSONObject reply = new JSONObject().put("results", results);
        for (String kind : new String[]{"blocklists", "schedules"}) {
            JSONObject known = body.getJSONObject("known").optJSONObject(kind);
            JSONArray changed = new JSONArray();
            JSONArray ids = new JSONArray();
            for (JSONObject item : items(email, kind).values()) {
                ids.put(item.getString("id"));
                if (known == null || known.optInt(item.getString("id"), -1) != item.getInt("revision")) changed.put(item);
            }
            reply.put(kind, changed).put(kind.equals("blocklists") ? "blocklistIds" : "scheduleIds", ids);
        }
        return reply;
    }

    /** The portal's web side, for the browser and for tests. */
    private String web(String page, Map<String, String> query) throws Exception {
        long now = System.currentTimeMillis();
        String email = query.getOrDefault("email", "portal@bridenex.test").toLowerCase();
        switch (page) {
            case "invite": {
                account(email);
                String code = random().substring(0, 10).toUpperCase();
                invitations.put(code, new JSONObject().put("email", email).put("expiresAt", now + 300_000));
                return new JSONObject().put("type", "focus-harbor-pair").put("version", 1).put("portal", base)
                        .put("code", code).put("expiresAt", now + 300_000).toString();
            }
            case "signin": {
                JSONObject login = logins.get(query.get("request"));
                if (login == null) throw new Refused(404, "Unknown sign-in request.");
                account(query.getOrDefault("email", "browser@bridenex.test").toLowerCase());
                String code = random();
                login.put("code", code).put("email", query.getOrDefault("email", "browser@bridenex.test").toLowerCase());
                return "bridenex://login/callback?code=" + code + "&request=" + query.get("request");
            }
            case "qr": {
                String token = "web-" + random();
                webQr.put(token, new JSONObject().put("browser", query.getOrDefault("browser", "Web browser")).put("created", now));
                return token;
            }
            case "qr-state": return webQr.get(query.get("token")).toString();
            case "session": {
                String id = "remote-" + random().substring(0, 12);
                sessions.add(new JSONObject().put("id", id).put("device", query.get("device"))
                        .put("title", query.getOrDefault("title", "Portal session"))
                        .put("endsAt", now + Long.parseLong(query.getOrDefault("minutes", "30")) * 60_000)
                        .put("locked", Boolean.parseBoolean(query.get("locked"))).put("domains", list(query.get("domains")))
                        .put("packages", query.containsKey("packages") ? list(query.get("packages")) : JSONObject.NULL)
                        .put("internetMode", false).put("cancelled", false));
                return id;
            }
            case "device": {
                // What the phone shared: its latest inventory, and the rest of its last sync.
                JSONObject device = deviceWithId(query.get("device"));
                JSONObject sync = device.optJSONObject("lastSync");
                JSONObject shared = new JSONObject().put("apps", device.opt("apps"));
                for (String key : new String[]{"calendar", "permission", "health"}) shared.put(key, sync == null ? null : sync.opt(key));
                return shared.toString();
            }
            case "apps": {
                JSONObject device = deviceWithId(query.get("device"));
                device.put("appPolicy", list(query.get("packages"))).put("appRevision", device.optInt("appRevision") + 1);
                return String.valueOf(device.getInt("appRevision"));
            }
            case "cancel":
                for (JSONObject session : sessions) if (session.getString("id").equals(query.get("id"))) session.put("cancelled", true);
                return "cancelled";
            case "edit": {
                JSONObject item = items(email, query.get("kind")).get(query.get("id"));
                if (item == null) throw new Refused(404, "Unknown item.");
                item.put(query.get("kind").equals("blocklists") ? "name" : "title", query.get("name"))
                        .put("revision", item.getInt("revision") + 1);
                return item.toString();
            }
            case "collections": {
                JSONObject all = new JSONObject();
                for (String kind : new String[]{"blocklists", "schedules"}) all.put(kind, new JSONArray(items(email, kind).values()));
                return all.toString();
            }
            default: throw new Refused(404, "Unknown page.");
        }
    }

    private JSONObject login(JSONObject account, String credential, String model) throws JSONException {
        JSONObject device = device(credential, account.getString("email"), model);
        return new JSONObject().put("deviceId", device.getString("id")).put("userId", "supabase:" + account.getString("id"))
                .put("name", device.getString("name")).put("email", account.getString("email"));
    }

    private JSONObject device(String token, String email, String model) throws JSONException {
        // One token names one device; signing in again with the same credential keeps the device.
        JSONObject device = devices.get(token);
        if (device == null) {
            device = new JSONObject().put("id", "device-" + random().substring(0, 16)).put("email", email)
                    .put("name", model.trim().isEmpty() ? "Android phone" : model.trim());
            devices.put(token, device);
        }
        return device.put("email", email);
    }

    private JSONObject deviceWithId(String id) throws Refused {
        for (JSONObject device : devices.values()) if (device.optString("id").equals(id)) return device;
        throw new Refused(404, "Unknown device.");
    }

    /** The comma-separated values of a query parameter. */
    private static JSONArray list(String values) {
        JSONArray list = new JSONArray();
        if (values != null) for (String value : values.split(",")) if (!value.isEmpty()) list.put(value);
        return list;
    }

    private JSONObject account(String email) throws JSONException {
        JSONObject account = accounts.get(email);
        if (account == null) {
            account = new JSONObject().put("email", email).put("id", random().substring(0, 20));
            accounts.put(email, account);
        }
        return account;
    }

    private Map<String, JSONObject> items(String email, String kind) {
        return collections.computeIfAbsent(email + "/" + kind, key -> new LinkedHashMap<>());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static byte[] sha256(String value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
