package app.bridenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as a user would, against the portal stand-in. */
final class Ui {
    /**
     * Set by launch to the portal address, which stays the same for every test in the run.
     */
    static String portal;

    static MainActivity launch() throws Exception {
        KeystoreStandIn.register();
        portal = PortalStandIn.start();
        // Robolectric drops the main-looper posts of the last test, among them the one that clears
        // PortalClient's busy flag when a request it started was still out.
        running().set(null, false);
        // The busy flag is reset before the activity is built, so its first render can start a
        // request.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static java.lang.reflect.Field running() throws Exception {
        java.lang.reflect.Field running = PortalClient.class.getDeclaredField("running");
        running.setAccessible(true);
        return running;
    }

    /** Waits until PortalClient has no request out, so no sync pulls a portal change early. */
    static void awaitIdle() throws Exception {
        java.lang.reflect.Field running = running();
        // A reflection failure ends the test as an assertion error.
        await(() -> { try { return !running.getBoolean(null); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
    }

    static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void click(MainActivity activity, String text) {
        Phone.click(screen(activity), text);
    }

    static void type(View root, String hint, String value) {
        EditText field = field(root, hint);
        if (field == null) throw new AssertionError("No field " + hint + ":\n" + Phone.texts(root));
        field.setText(value);
    }

    private static EditText field(View root, String hint) {
        // The hint must match exactly. The first match in depth-first order wins.
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for replies from PortalClient's thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s. The sleep lets the client's thread answer, and
        // idle runs what it posted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a condition met in the last round still passes. The latest toast
        // helps explain a timeout.
        if (!condition.getAsBoolean()) throw new AssertionError("Timed out; toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void awaitDialog(String text) throws InterruptedException {
        // Only the newest dialog is searched.
        await(() -> ShadowDialog.getLatestDialog() != null && Phone.texts(dialog()).contains(text));
    }

    /** Opens a page of the portal's web side. */
    static String web(String page) throws Exception {
        // For a reply of 400 or above, openStream throws an IOException, so a refused page fails
        // the test.
        try (InputStream in = new URL(portal + "/web/" + page).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Saves a blocklist with one website from the Blocklists tab. */
    static void newBlocklist(MainActivity activity, String name, String website) {
        click(activity, "Blocklists");
        click(activity, "New blocklist");
        type(dialog(), "Name", name);
        type(dialog(), "Add a website", website);
        Phone.click(dialog(), "Add website");
        Phone.click(dialog(), "Save");
    }

    /** Creates an account and signs in from Settings; sessions start only when signed in. */
    static void signIn(MainActivity activity, String email) throws Exception {
        click(activity, "Settings");
        type(screen(activity), "Email", email);
        type(screen(activity), "Password", "correct horse");
        click(activity, "Create account");
        awaitDialog("Account created");
        // Dismissed so its text is not matched by later dialog waits.
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, "Sign in");
        awaitToast("Signed in.");
        // Sign-in is complete only after the first sync has finished.
        await(() -> PortalClient.status(activity).startsWith("Synced"));
    }
}
