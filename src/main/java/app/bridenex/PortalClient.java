/*
 * Pairs the phone with a portal account, signs it in by email or through a browser round trip, and
 * keeps device state in sync with that portal. Every network call runs on one background executor
 * and reports back through a main-thread handler. A static running flag keeps sign-in, pairing,
 * disconnect, emergency end and sync from overlapping; each of those flows clears it in its
 * main-thread post. Credentials sit in the "portal" preferences, encrypted with an AES-GCM key
 * from the Android Keystore. A sync gathers local state on the main thread, posts it on the
 * executor, then applies the reply on the main thread, which may start a remote focus session.
 */
package app.bridenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the busy flag and retry deadline are shared by every caller in the
 * process.
 */
public final class PortalClient {
    /**
     * Receives null on success, otherwise a user-facing message.
     */
    interface Callback { void done(String error); }

    /**
     * On success the response is set and the error is null; on failure the response is null and
     * the error holds the message.
     */
    interface AccountCallback { void done(JSONObject response, String error); }

    /**
     * Can be overridden through a JVM system property; otherwise the default address is used.
     */
    static final String ACCOUNT_SERVER = System.getProperty("bridenex.accountServer", "https://accounts.example");

    /**
     * Keystore alias used by key(); every stored ciphertext depends on it, so renaming it makes
     * earlier values undecryptable.
     */
    private static final String KEY = "focus-harbor-device-key";

    /**
     * Single thread, so requests run one at a time in the order they are submitted.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    /**
     * Used to return results to the main thread, where the UI callbacks and the busy flag are
     * handled.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set before a guarded task is queued and cleared only inside that task's main-thread post;
     * signUpEmail, inspectWebQr and accountAction do not use it.
     */
    private static boolean running;

    /**
     * Elapsed-realtime time before which syncIfDue does nothing; zero means a sync may run now.
     */
    private static long nextAttempt;

    /**
     * Requires a stored credential and the nativeLogin flag, which only acceptLogin sets, so a
     * device paired by code reports false here.
     */
    static boolean nativeSignedIn(Context c) {
        return connected(c) && prefs(c).getBoolean("nativeLogin", false);
    }

    /**
     * Three addresses count as the account server; address() maps any of them to the current
     * ACCOUNT_SERVER.
     */
    private static boolean official(String value) {
        return ACCOUNT_SERVER.equals(value)
                || "https://legacy-a.example".equals(value)
                || "https://legacy-b.example".equals(value);
    }

    /**
     * Produces 32 random bytes as 64 lowercase hex characters, masking each byte so that, for
     * example, -1 becomes "ff".
     */
    private static String randomSecret() {
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        StringBuilder encoded = new StringBuilder();
        for (byte value : token) encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return encoded.toString();
    }

    /**
     * Reverses encrypt: the part before the colon is the GCM IV and the part after it is the
     * ciphertext with a 128-bit tag. A tampered or foreign value fails in doFinal with a non-IO
     * exception, which message() turns into generic text.
     */
    private static String decrypt(String encoded) throws Exception {
        // The Base64 alphabet has no colon, so a value written by encrypt always splits into
        // exactly two parts.
        String[] parts = encoded.split(":");
        if (parts.length != 2) throw new IOException("Restart sign-in in the app.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Picks the secret that a sign-in will bind to this device. An existing pairing reuses its
     * token, but only for an official address. Otherwise a saved candidate is reused, so retries
     * and the later browser exchange send the same secret. Only when neither exists is a new one
     * made.
     */
    private static String loginCredential(Context c) throws Exception {
        if (connected(c)) {
            if (!official(address(c))) throw new IOException("Disconnect the other portal in Settings before signing in here.");
            return token(c);
        }
        String candidate = prefs(c).getString("nativeCandidate", "");
        if (!candidate.isEmpty()) return decrypt(candidate);
        String secret = randomSecret();
        // The candidate is committed synchronously before it is returned, so the secret sent to
        // the server is the one saved later.
        if (!prefs(c).edit().putString("nativeCandidate", encrypt(secret)).commit()) {
            throw new IOException("Could not prepare secure sign-in.");
        }
        return secret;
    }

    /**
     * Checks the sign-in reply and then stores the whole signed-in state in one commit. The same
     * commit drops the candidate and every browser-login field.
     */
    private static void acceptLogin(Context c, JSONObject response, String credential) throws Exception {
        String deviceId = response.getString("deviceId");
        String userId = response.getString("userId");
        // The device id must be 1 to 80 letters, digits or hyphens, and the user id must carry the
        // expected prefix.
        if (!deviceId.matches("[a-zA-Z0-9-]{1,80}") || !userId.startsWith("supabase:")) {
            throw new IOException("Invalid account response.");
        }
        // The address is always forced to ACCOUNT_SERVER, even when the phone was paired with
        // another portal address before.
        if (!prefs(c).edit()
                .putString("address", ACCOUNT_SERVER)
                .putString("credential", encrypt(credential))
                .putString("deviceId", deviceId)
                .putString("name", response.getString("name"))
                .putString("accountEmail", response.getString("email"))
                .putString("accountUserId", userId)
                .putBoolean("nativeLogin", true)
                .putString("status", "Signed in \u00b7 ready to sync")
                .remove("nativeCandidate")
                .remove("loginVerifier")
                .remove("loginRequest")
                .remove("loginBefore")
                .remove("loginDeadline")
                .commit()) {
            throw new IOException("Could not save secure sign-in.");
        }
    }

    /**
     * Sends the email and password together with the device-bound credential, and stores the
     * result through acceptLogin.
     */
    static void signInEmail(Context context, String email, String password, Callback callback) {
        Context c = context.getApplicationContext();
        // Rejects the call immediately when another guarded task is in flight, rather than
        // queueing it.
        if (running) { callback.done("Wait for the current sync, then try again."); return; }
        running = true;
        NETWORK.execute(() -> {
            String error = null;
            try {
                String credential = loginCredential(c);
                // No bearer header is sent: the credential travels in the body so the server can
                // bind it to the account.
                JSONObject response = request(ACCOUNT_SERVER, "mobile/password", null,
                        new JSONObject().put("email", email.trim()).put("password", password)
                                .put("credential", credential)
                                .put("model", Build.MANUFACTURER + " " + Build.MODEL));
                acceptLogin(c, response, credential);
            } catch (Exception ex) { error = message(ex); }
            String result = error;
            // Clearing nextAttempt lets the follow-up syncIfDue run at once after a successful
            // sign-in.
            MAIN.post(() -> { running = false; nextAttempt = 0L; callback.done(result); if (result == null) syncIfDue(c); });
        });
    }

    /**
     * Starts a browser sign-in using a verifier and challenge pair. Only a SHA-256 hash of the
     * credential is sent. The verifier is stored encrypted, along with the invitation id, a
     * deadline and the device id at this moment, so completeBrowserSignIn can reject stale or
     * foreign callbacks.
     */
    static void beginBrowserSignIn(Context context, boolean create, AccountCallback callback) {
        Context c = context.getApplicationContext();
        if (running) { callback.done(null, "Wait for the current sync, then try again."); return; }
        running = true;
        NETWORK.execute(() -> {
            JSONObject response = null;
            String error = null;
            try {
                String credential = loginCredential(c);
                String verifier = randomSecret();
                // The challenge is the SHA-256 of the hex verifier, sent as URL-safe Base64 with
                // no padding and no line breaks.
                byte[] challenge = MessageDigest.getInstance("SHA-256")
                        .digest(verifier.getBytes(StandardCharsets.US_ASCII));
                // The 32-byte hash becomes 64 hex characters, in the same format randomSecret
                // produces.
                byte[] credentialHash = MessageDigest.getInstance("SHA-256")
                        .digest(credential.getBytes(StandardCharsets.US_ASCII));
                StringBuilder credentialHex = new StringBuilder();
                for (byte value : credentialHash) credentialHex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                response = request(ACCOUNT_SERVER, "mobile/begin", null,
                        new JSONObject().put("challenge", Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                                .put("credentialHash", credentialHex.toString())
                                .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                                .put("mode", create ? "create" : "google"));
                String request = response.getString("id");
                // The invitation id must be exactly 64 lowercase hex characters before anything is
                // saved.
                if (!request.matches("[a-f0-9]{64}")) throw new IOException("Invalid sign-in invitation.");
                // The deadline is 10 × 60,000 = 600,000 ms, that is ten minutes from now, measured
                // on the wall clock.
                prefs(c).edit().putString("loginVerifier", encrypt(verifier))
                        .putString("loginRequest", request)
                        .putLong("loginDeadline", System.currentTimeMillis() + 10 * 60_000L)
                        .putString("loginBefore", prefs(c).getString("deviceId", ""))
                        .commit();
            } catch (Exception ex) { error = message(ex); }
            JSONObject result = response;
            String carried = error;
            // On success the caller receives the whole begin response.
            MAIN.post(() -> { running = false; callback.done(result, carried); });
        });
    }

    static boolean authCallback(Uri uri) {
        return uri != null && ("bridenex".equals(uri.getScheme()) || "focusanchor".equals(uri.getScheme()))
                && "login".equals(uri.getHost()) && "/callback".equals(uri.getPath())
                && uri.getFragment() == null && uri.getUserInfo() == null && uri.getPort() == -1;
    }

    /**
     * Registers an account and passes the raw reply back. It neither checks nor sets the busy flag
     * and stores nothing.
     */
    static void signUpEmail(Context context, String email, String password, AccountCallback callback) {
        NETWORK.execute(() -> {
            JSONObject response = null;
            String error = null;
            try {
                response = request(ACCOUNT_SERVER, "mobile/register", null,
                        new JSONObject().put("email", email.trim()).put("password", password));
            } catch (Exception ex) { error = message(ex); }
            JSONObject result = response;
            String carried = error;
            MAIN.post(() -> callback.done(result, carried));
        });
    }

    /**
     * Checks on the calling thread that the URI is a valid callback, that its code is 64 hex
     * characters, that its request id matches the saved one, that the deadline has not passed, and
     * that the device id has not changed since the sign-in began.
     */
    static void completeBrowserSignIn(Context context, Uri uri, Callback callback) {
        Context c = context.getApplicationContext();
        String exchange = uri == null ? null : uri.getQueryParameter("code");
        if (!authCallback(uri) || exchange == null || !exchange.matches("[a-f0-9]{64}")
                || !prefs(c).getString("loginRequest", "").equals(uri.getQueryParameter("request"))
                || System.currentTimeMillis() > prefs(c).getLong("loginDeadline", 0L)
                || !prefs(c).getString("loginBefore", "").equals(prefs(c).getString("deviceId", ""))) {
            callback.done("This sign-in is expired or belongs to another phone. Restart sign-in here.");
            return;
        }
        // While busy, the call is retried every 500 ms on the main thread, and every retry repeats
        // all the checks above.
        if (running) {
            MAIN.postDelayed(() -> completeBrowserSignIn(c, uri, callback), 500L);
            return;
        }
        running = true;
        NETWORK.execute(() -> {
            String error = null;
            try {
                // Returns the same secret whose hash was sent in beginBrowserSignIn, because the
                // candidate or the existing token was saved then.
                String credential = loginCredential(c);
                String verifier = decrypt(prefs(c).getString("loginVerifier", ""));
                // The exchange proves possession of the verifier behind the earlier challenge and
                // hands over the plain credential to bind.
                JSONObject response = request(ACCOUNT_SERVER, "mobile/exchange", null,
                        new JSONObject().put("code", exchange).put("request", prefs(c).getString("loginRequest", ""))
                                .put("verifier", verifier).put("credential", credential));
                acceptLogin(c, response, credential);
            } catch (Exception ex) { error = message(ex); }
            String result = error;
            MAIN.post(() -> { running = false; nextAttempt = 0L; callback.done(result); if (result == null) syncIfDue(c); });
        });
    }

    /**
     * Runs one of five allowed authenticated calls. The paired device id and address are captured
     * now and checked twice: before sending, and again on the main thread before the result is
     * delivered. A pairing change in between therefore yields an error instead of the stale
     * result.
     */
    static void accountAction(Context context, String action, JSONObject body, AccountCallback callback) {
        Context c = context.getApplicationContext();
        if (!connected(c)) {
            callback.done(null, "Pair this phone with your portal account first.");
            return;
        }
        List<String> actions = Arrays.asList("account", "feedback", "gifts", "gifts/redeem", "qr-approve");
        if (!actions.contains(action)) {
            callback.done(null, "Unknown account action.");
            return;
        }
        String paired = prefs(c).getString("deviceId", "");
        String server = address(c);
        NETWORK.execute(() -> {
            JSONObject response = null;
            String error = null;
            try {
                if (!paired.equals(prefs(c).getString("deviceId", "")) || !server.equals(address(c))) {
                    throw new IOException("The paired account changed. Reopen this page.");
                }
                // The action is appended to the path; for example, "gifts/redeem" posts to
                // /api/device/gifts/redeem.
                response = request(server, "device/" + action, token(c), body);
            } catch (Exception ex) { error = message(ex); }
            JSONObject result = response;
            String carried = error;
            MAIN.post(() -> {
                if (paired.equals(prefs(c).getString("deviceId", "")) && server.equals(address(c))) {
                    callback.done(result, carried);
                    return;
                }
                callback.done(null, "The paired account changed. Reopen this page.");
            });
        });
    }

    /**
     * Sends a scanned payload to the account server without authentication and returns the reply
     * unchanged.
     */
    static void inspectWebQr(Context context, String payload, AccountCallback callback) {
        NETWORK.execute(() -> {
            JSONObject response = null;
            String error = null;
            try {
                response = request(ACCOUNT_SERVER, "qr/inspect", null,
                        new JSONObject().put("token", payload));
            } catch (Exception ex) { error = message(ex); }
            JSONObject result = response;
            String carried = error;
            MAIN.post(() -> callback.done(result, carried));
        });
    }

    /**
     * All state in this class lives in the private "portal" preferences file; session state lives
     * in Store's own preferences.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("portal", Context.MODE_PRIVATE);
    }

    /**
     * The credential key alone defines a connection; removing it, as revocation does, disconnects
     * the device.
     */
    static boolean connected(Context c) {
        return prefs(c).contains("credential");
    }

    /**
     * Stored official addresses resolve to the current ACCOUNT_SERVER. An address saved by pair()
     * that is not official is returned as stored.
     */
    static String address(Context c) {
        String saved = prefs(c).getString("address", "");
        return official(saved) ? ACCOUNT_SERVER : saved;
    }

    /**
     * Gathers build, OS, accessibility, VPN and battery-optimization state; syncIfDue sends it
     * with each sync.
     */
    static JSONObject healthSnapshot(Context c) throws JSONException {
        return new JSONObject()
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appBuild", BuildConfig.VERSION_CODE)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("androidSdk", Build.VERSION.SDK_INT)
                .put("accessibilityConnected", BlockingService.connected)
                .put("vpnPrepared", InternetBlockService.prepared(c))
                .put("vpnRunning", InternetBlockService.running)
                .put("batteryUnrestricted", c.getSystemService(PowerManager.class)
                        .isIgnoringBatteryOptimizations(c.getPackageName()));
    }

    /**
     * A saved status wins; without one the text depends on whether a credential is stored.
     */
    static String status(Context c) {
        return prefs(c).getString("status", connected(c) ? "Waiting to sync" : "Not connected");
    }

    /**
     * Creates the AES-GCM key on first use and loads it on later calls. The spec does not require
     * user authentication, so background syncs can use the key.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    /**
     * The Keystore picks a fresh random IV for each encryption. The result is Base64 of the IV, a
     * colon, and Base64 of the ciphertext with its tag.
     */
    private static String encrypt(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        String data = Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return iv + ":" + data;
    }

    /**
     * Decrypts the stored device credential in the same format as decrypt; a missing or malformed
     * value fails the two-part check with a request to pair again.
     */
    private static String token(Context c) throws Exception {
        String[] parts = prefs(c).getString("credential", "").split(":");
        if (parts.length != 2) throw new IOException("Pair this device again.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    static String normalizeAddress(String input) throws Exception {
        URI uri = new URI(input.trim());
        String host = uri.getHost();
        boolean loopback = BuildConfig.DEBUG && ("127.0.0.1".equals(host) || "localhost".equals(host));
        if (host == null || uri.getRawUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/"))
                || (!"https".equals(uri.getScheme()) && !(loopback && "http".equals(uri.getScheme())))) {
            throw new IOException("Enter an HTTPS portal address with no path. Debug builds also allow localhost.");
        }
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * A distinct subtype lets disconnect and syncIfDue handle a rejected credential apart from
     * other failures; as an IOException, message() passes its text through.
     */
    private static final class Revoked extends IOException {
        Revoked() { super("Device disconnected. Pair again to reconnect."); }
    }

    /**
     * Posts JSON to address + "/api/" + path and returns the parsed JSON reply. It adds a bearer
     * header when a credential is given, uses 8-second timeouts, follows no redirects and caps the
     * reply at 16 MiB. Error replies must also be JSON, because their "error" field becomes the
     * message.
     */
    private static JSONObject request(String address, String path, String credential, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + "/api/" + path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Because redirects are not followed, a 3xx reply reaches the status check below and is
        // reported as the wrong address.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        if (credential != null) connection.setRequestProperty("Authorization", "Bearer " + credential);
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new IOException("This address requires browser sign-in. Use the device API address.");
            }
            // Error statuses are read from the error stream, which may be null, hence the check
            // that follows.
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (source == null) throw new IOException("Portal did not return a response.");
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream stream = source) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The size is checked before each write, so the body never grows past 16 ×
                    // 1024 × 1024 = 16,777,216 bytes.
                    if (received.size() + read > 16 * 1024 * 1024) throw new IOException("Portal response too large.");
                    received.write(buffer, 0, read);
                }
            }
            JSONObject data;
            try {
                data = new JSONObject(received.toString("UTF-8"));
            } catch (JSONException ex) {
                throw new IOException("This address did not return a device API response.");
            }
            // This runs after parsing, so a 401 whose body is not JSON is reported as a non-API
            // response rather than as Revoked.
            if (status == 401 && credential != null) throw new Revoked();
            if (status >= 400) {
                String requestId = connection.getHeaderField("X-Request-ID");
                String error = data.optString("error", "Portal request failed.");
                // A support reference is appended only for a 36-character id of hex digits and
                // hyphens, the length of a hyphenated UUID.
                throw new IOException(requestId != null && requestId.matches("[a-f0-9-]{36}")
                        ? error + " Support reference: " + requestId : error);
            }
            return data;
        } finally {
            // The connection is released on every path, including exceptions.
            connection.disconnect();
        }
    }

    /**
     * Pairs with a portal using a one-time code. It is refused while busy or already connected.
     * The reply token must be 64 hex characters, and it is stored encrypted together with the
     * normalized address. nativeLogin is not set here.
     */
    static void pair(Context context, String address, String pairingCode, Callback callback) {
        Context c = context.getApplicationContext();
        if (running || connected(c)) {
            callback.done("Disconnect the existing portal first, or wait for the current request.");
            return;
        }
        running = true;
        NETWORK.execute(() -> {
            String error = null;
            try {
                String server = normalizeAddress(address);
                // The code is trimmed and upper-cased with the root locale, so " ab12 " is sent as
                // "AB12".
                JSONObject body = new JSONObject().put("code", pairingCode.trim().toUpperCase(Locale.ROOT))
                        .put("model", Build.MANUFACTURER + " " + Build.MODEL);
                JSONObject response = request(server, "device/pair", null, body);
                String credential = response.getString("token");
                if (!credential.matches("[a-f0-9]{64}")) throw new IOException("Invalid device credential.");
                if (!prefs(c).edit().putString("address", server)
                        .putString("credential", encrypt(credential))
                        .putString("deviceId", response.getString("deviceId"))
                        .putString("name", response.getString("name"))
                        .putString("status", "Connected · ready to sync")
                        .commit()) throw new IOException("Could not save device connection.");
            } catch (Exception ex) { error = message(ex); }
            String result = error;
            MAIN.post(() -> { running = false; nextAttempt = 0L; callback.done(result); if (result == null) syncIfDue(c); });
        });
    }

    /**
     * Asks the portal to revoke this device and wipes local portal state only if that succeeds. A
     * Revoked reply counts as success; any other failure keeps the pairing and reports an error.
     */
    static void disconnect(Context context, Callback callback) {
        Context c = context.getApplicationContext();
        if (running) {
            callback.done("Wait for the current sync to finish.");
            return;
        }
        running = true;
        NETWORK.execute(() -> {
            String error = null;
            try {
                request(address(c), "device/disconnect", token(c), new JSONObject());
            } catch (Revoked expected) {
                // The portal already rejects this credential.
            } catch (Exception ex) {
                error = "Couldn't revoke the device remotely. Try again online, or disconnect it from the portal.";
            }
            String result = error;
            MAIN.post(() -> {
                running = false;
                if (result == null) {
                    // Linked collections are paused before the prefs are cleared, while the
                    // credential is still stored.
                    DeviceCollections.pauseLinked(c);
                    // Clearing the whole file also drops nativeLogin, any sign-in candidate and
                    // pending emergency data.
                    prefs(c).edit().clear().commit();
                }
                callback.done(result);
            });
        });
    }

    /**
     * Drops the throttle so the sync runs now, unless it is blocked by the busy flag or another
     * condition in syncIfDue.
     */
    static void syncNow(Context c) {
        nextAttempt = 0L;
        syncIfDue(c);
    }

    /**
     * Ends the active session early. Without a connection it stops locally with a one-week wait.
     * With a connection it sends an idempotent request whose id is saved before sending, so a
     * retry for the same session reuses the id and skips the local availability check.
     */
    static void emergencyEnd(Context context, Callback callback) {
        Context c = context.getApplicationContext();
        Store store = Store.of(c);
        if (running) { callback.done("Wait for the current sync to finish, then try again."); return; }
        if (!store.active()) { callback.done("This session has already ended."); return; }
        long started = store.prefs.getLong("start", 0);
        // This is a retry only when the pending request belongs to the session that has the
        // current start time.
        boolean retry = prefs(c).getLong("emergencyPendingStart", -1) == started;
        if (!retry && !store.emergencyAvailable()) { callback.done("Your emergency end becomes available on " + new Date(store.emergencyAvailableAt())); return; }
        if (!connected(c)) { store.emergencyStop(System.currentTimeMillis() + Store.EMERGENCY_WEEK); callback.done(null); return; }
        String eventId = retry ? prefs(c).getString("emergencyRequest", "") : UUID.randomUUID().toString();
        // The pending marker is committed before the request, so a crash or failure leaves it in
        // place for the retry.
        prefs(c).edit().putLong("emergencyPendingStart", started).putString("emergencyRequest", eventId).commit();
        String sessionId = store.prefs.getString("remoteId", "");
        running = true;
        NETWORK.execute(() -> {
            JSONObject result = null; String error = null;
            try { JSONObject body = new JSONObject().put("requestId", eventId); if (!sessionId.isEmpty()) body.put("sessionId", sessionId); result = request(address(c), "device/emergency", token(c), body); }
            catch (Exception ex) { error = message(ex); }
            JSONObject ok = result; String fail = error;
            // The server's availableAt wins, with now plus a week as the fallback. The session is
            // stopped only if the same session is still active, and the pending marker is cleared
            // only on success.
            MAIN.post(() -> { running = false; if (fail != null) callback.done(fail);
                else { long availableAt = ok.optLong("availableAt", System.currentTimeMillis() + Store.EMERGENCY_WEEK); store.prefs.edit().putLong("portalEmergencyAt", availableAt).commit(); if (store.prefs.getLong("start", 0) == started && store.active()) store.emergencyStop(availableAt); prefs(c).edit().remove("emergencyPendingStart").remove("emergencyRequest").commit(); callback.done(null); } });
        });
    }

    /**
     * Hops to the main thread, then syncs only when not busy, connected, past nextAttempt, and
     * either natively signed in or running a session. Local state is read on the main thread;
     * calendar, app inventory and both requests run on the executor.
     */
    static void syncIfDue(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(() -> syncIfDue(context)); return; }
        Context c = context.getApplicationContext();
        // For example, a device paired by code with no active session does not sync.
        if (running || !connected(c) || (!nativeSignedIn(c) && !Store.of(c).active()) || SystemClock.elapsedRealtime() < nextAttempt) return;
        running = true;
        // Each attempt pushes the next one at least 15 seconds out, whether it succeeds or not.
        nextAttempt = SystemClock.elapsedRealtime() + 15_000L;
        Store store = Store.of(c);
        store.active();
        JSONObject body = new JSONObject();
        JSONObject collections;
        try {
            // Permission holds when the accessibility service is connected and, during an active
            // internet-mode session, the VPN service is running.
            boolean permission = BlockingService.connected && (!store.internetMode() || !store.active() || InternetBlockService.running);
            body.put("health", healthSnapshot(c)).put("permission", permission).put("protocol", 11)
                    .put("activity", store.active() ? store.activity() : JSONObject.NULL)
                    .put("insights", FocusInsights.report(c));
            // Repeats the last acknowledged session state; if that session is still the active
            // remote one, the live enforcing or permission state is reported instead.
            String activityId = store.prefs.getString("portalAckId", "");
            if (!activityId.isEmpty()) {
                String status = store.prefs.getString("portalAckState", "ended");
                if (store.active() && activityId.equals(store.prefs.getString("remoteId", ""))) {
                    status = permission ? "enforcing" : "permission_required";
                }
                body.put("sessionId", activityId).put("status", status);
            }
            collections = DeviceCollections.request(c);
        } catch (JSONException bug) { running = false; return; }
        NETWORK.execute(() -> {
            JSONObject response = null; String error = null; boolean disconnected = false;
            try {
                body.put("calendar", PhoneCalendar.report(c));
                boolean sharing = prefs(c).getBoolean("shareApps", false);
                body.put("appSharing", sharing).put("appliedAppRevision", prefs(c).getInt("appliedAppRevision", 0));
                String fingerprint = null;
                // The app list goes out only when it changed or was last sent over an hour ago
                // (3,600,000 ms).
                if (sharing) { fingerprint = InstalledApps.json(c).toString(); if (!fingerprint.equals(prefs(c).getString("inventorySent", "")) || System.currentTimeMillis() - prefs(c).getLong("inventoryAt", 0L) > 3_600_000L) body.put("apps", new JSONArray(fingerprint)); }
                response = request(address(c), "device/sync", token(c), body);
                // The collections request runs only when the server asks; its reply is attached to
                // the sync response so apply() handles both.
                if (response.optBoolean("collectionsSync")) { response.put("collections", request(address(c), "device/collections", token(c), collections)); }
                // The inventory fingerprint is recorded only after the sync request succeeded.
                if (sharing && body.has("apps")) prefs(c).edit().putString("inventorySent", fingerprint).putLong("inventoryAt", System.currentTimeMillis()).apply();
            }
            catch (Revoked revoked) { disconnected = true; error = revoked.getMessage(); }
            catch (Exception ex) { error = message(ex); }
            JSONObject result = response; String fail = error; boolean revoked = disconnected;
            // Revocation removes only the credential and device id, which makes connected() false;
            // the other keys remain.
            MAIN.post(() -> { running = false; if (revoked) { DeviceCollections.pauseLinked(c); prefs(c).edit().remove("credential").remove("deviceId").apply(); }
                // After a successful sync, pending collection work shortens the throttle from 15
                // seconds to 2.5 seconds.
                if (fail != null) prefs(c).edit().putString("status", "Sync paused · " + fail).apply();
                else { prefs(c).edit().putString("status", "Synced · " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())).putLong("lastSync", System.currentTimeMillis()).apply(); FocusInsights.acknowledge(c, result.optJSONObject("insights")); apply(c, result); if (DeviceCollections.pending(c) > 0) nextAttempt = SystemClock.elapsedRealtime() + 2_500L; } });
        });
    }

    /**
     * Committed synchronously so the next sync body reports this id and state.
     */
    private static void ack(Store store, String id, String status) {
        store.prefs.edit().putString("portalAckId", id).putString("portalAckState", status).commit();
    }

    /**
     * Applies a sync reply: collections, app policy, emergency time, schedules and then sessions.
     * Cancelled sessions are stopped and acknowledged, and the loop continues. Any other session
     * that reaches a decision ends the loop, so at most one session starts per sync.
     */
    private static void apply(Context c, JSONObject response) {
        Store store = Store.of(c);
        try {
            if (response.optJSONObject("collections") != null) DeviceCollections.apply(c, response.getJSONObject("collections"));
            int revision = response.optInt("appRevision", 0);
            JSONArray selected = response.optJSONArray("appPolicy");
            // The policy applies only while app sharing is on and the revision changed, and only
            // installed packages are kept.
            if (prefs(c).getBoolean("shareApps", false) && selected != null && revision != prefs(c).getInt("appliedAppRevision", 0)) {
                Set<String> installed = InstalledApps.labels(c).keySet(); Set<String> allowed = new HashSet<>();
                for (int index = 0; index < selected.length(); index++) { String value = selected.getString(index); if (installed.contains(value)) allowed.add(value); }
                store.apps(allowed); prefs(c).edit().putInt("appliedAppRevision", revision).apply();
            }
            JSONObject emergency = response.optJSONObject("emergency");
            if (emergency != null) store.prefs.edit().putLong("portalEmergencyAt", emergency.optLong("availableAt", 0)).apply();
            JSONArray schedules = response.optJSONArray("schedules");
            if (schedules != null) prefs(c).edit().putString("schedules", schedules.toString()).apply();
            // A missing sessions array or serverTime throws, which sets the invalid-session
            // status; the steps above are already saved.
            JSONArray sessions = response.getJSONArray("sessions");
            long serverTime = response.getLong("serverTime");
            for (int index = 0; index < sessions.length(); index++) {
                JSONObject session = sessions.getJSONObject(index);
                String id = session.getString("id");
                if (session.optBoolean("cancelled")) { store.stopFromPortal(id); ack(store, id, "ended"); continue; }
                // The session already being enforced is re-acknowledged with the current
                // permission state.
                if (id.equals(store.prefs.getString("remoteId", "")) && store.active()) { ack(store, id, !BlockingService.connected ? "permission_required" : "enforcing"); break; }
                // Sessions listed as consumed in the Store are skipped without an acknowledgement.
                if (store.prefs.getStringSet("remoteConsumed", Collections.emptySet()).contains(id)) continue;
                if (store.active()) { ack(store, id, "busy"); break; }
                if (!BlockingService.connected) { ack(store, id, "permission_required"); break; }

                JSONArray domains = session.getJSONArray("domains");
                Set<String> selectedDomains = new HashSet<>();
                for (int domainIndex = 0; domainIndex < domains.length(); domainIndex++) {
                    String host = Policy.host(domains.getString(domainIndex));
                    if (!host.isEmpty()) selectedDomains.add(host);
                }

                // A present packages field, even an empty one, replaces the local app set and
                // turns off the fallback to saved domains.
                boolean explicitApps = session.has("packages") && !session.isNull("packages");
                Set<String> selectedApps = store.apps();
                if (explicitApps) {
                    selectedApps = new HashSet<>();
                    JSONArray packages = session.getJSONArray("packages");
                    // A session that names packages needs app sharing turned on first.
                    if (packages.length() > 0 && !prefs(c).getBoolean("shareApps", false)) {
                        ack(store, id, "app_sharing_required"); break;
                    }
                    Set<String> allowed = InstalledApps.labels(c).keySet();
                    for (int packageIndex = 0; packageIndex < packages.length(); packageIndex++) {
                        String value = packages.getString(packageIndex);
                        if (allowed.contains(value)) selectedApps.add(value);
                    }
                } else if (selectedDomains.isEmpty()) {
                    /* An empty domain list falls back to the locally saved domains. */
                    selectedDomains = store.domains();
                }
                if (selectedApps.isEmpty() && selectedDomains.isEmpty() && !session.optBoolean("internetMode")) {
                    ack(store, id, "no_targets"); break;
                }
                if (session.optBoolean("internetMode") && !InternetBlockService.prepared(c)) {
                    ack(store, id, "internet_permission_required"); break;
                }

                // The remaining time uses the server clock, so phone clock skew does not matter.
                // Only values in (0, 25 h] are accepted, where 25 h = 90,000,000 ms; for example,
                // endsAt = serverTime + 3,600,000 gives one hour.
                long remaining = session.getLong("endsAt") - serverTime;
                if (remaining <= 0 || remaining > 25L * 60 * 60 * 1000) continue;
                // If startRemote returns false, no acknowledgement is written, and the loop still
                // ends below.
                if (store.startRemote(id, remaining, session.optBoolean("locked"), selectedDomains, selectedApps)) {
                    store.internetMode(session.optBoolean("internetMode"));
                    store.prefs.edit().putString("activityTitle", session.optString("title", "Focus session"))
                            .putString("activitySchedule", session.optString("schedule", ""))
                            .putString("activityBlocklist", session.optString("blocklist", "Custom selection")).commit();
                    ack(store, id, "enforcing");
                }
                break;
            }
        } catch (JSONException invalid) {
            prefs(c).edit().putString("status", "Portal returned an invalid session.").apply();
        }
    }

    /**
     * IOException messages are user-facing texts throughout this class; any other exception gets a
     * generic connection message.
     */
    private static String message(Exception error) {
        return error instanceof IOException ? error.getMessage() : "Connection failed. Check the address and try again.";
    }
}
