/*
 * Drives MainActivity end to end through the Ui helpers against PortalStandIn on the local HTTP
 * port, covering email and browser sign-in, QR pairing and disconnect, blocklist sync with
 * revision conflicts, remote sessions, app and calendar sharing, and account actions. Each test
 * launches the activity and acts through views found by their text or hint. It then polls with
 * Ui.await, which runs the main looper until a condition holds, because PortalClient's replies
 * arrive from another thread. PortalStandIn starts once per JVM and keeps its accounts, so tests
 * sign in with different emails.
 */
package app.bridenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final android.content.Context context = RuntimeEnvironment.getApplication();

    @Test public void emailSignInAndWrongPassword() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.signIn(activity, "email@bridenex.test");
        assertTrue(PortalClient.nativeSignedIn(context));
        assertEquals(Ui.portal, PortalClient.address(context));
        // Sign-in is not enough: the test also waits for the first sync to report.
        Ui.await(() -> PortalClient.status(context).startsWith("Synced"));

        // Clearing PortalClient's preferences and rendering again brings back the Email and
        // Password fields on the same activity, so a second sign-in can be tried there.
        PortalClient.prefs(context).edit().clear().commit();
        activity.render();
        Ui.type(Ui.screen(activity), "Email", "email@bridenex.test");
        Ui.type(Ui.screen(activity), "Password", "wrong password");
        Ui.click(activity, "Sign in");
        // PortalStandIn answers mobile/password with 401 and this message when the stored password
        // differs.
        Ui.awaitToast("Wrong email or password.");
        assertFalse(PortalClient.connected(context));
    }

    @Test public void browserSignInFinishesThroughTheCallbackLink() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.click(activity, "Settings");
        Ui.click(activity, "Continue in browser");
        // The browser page is opened through an Intent the activity starts after the begin request
        // returns, so the test polls for it.
        Ui.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String page = shadowOf(activity).getNextStartedActivity().getData().toString();
        // The started URL ends in /web/signin?request=..., so the part after /web/ is opened
        // directly with an email added, acting for the user in the browser; the reply is the app's
        // callback link carrying a one-time code.
        String link = Ui.web(page.substring(page.indexOf("/web/") + 5) + "&email=browser-user@bridenex.test");
        assertTrue(link, link.startsWith("bridenex://login/callback?code="));

        // A second activity receives the link as an ACTION_VIEW Intent, the way a browser hands a
        // link to the app.
        org.robolectric.android.controller.ActivityController<MainActivity> opened =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Ui.awaitToast("Signed in.");
        assertTrue(PortalClient.nativeSignedIn(context));
        // The account email is the one put into the sign-in page's query above.
        assertEquals("browser-user@bridenex.test", PortalClient.prefs(context).getString("accountEmail", ""));
        // Turning the phone recreates the screen with the used link, which is not tried again.
        ShadowToast.reset();
        opened.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No toast at all after recreation shows the used link was neither exchanged nor refused a
        // second time.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The link works once: the pending request was cleared with the sign-in.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Ui.awaitToast("This sign-in is expired or belongs to another phone. Restart sign-in here.");
    }

    @Test public void pairFromQrTextThenDisconnect() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.click(activity, "Settings");
        // A real invitation is taken from the portal's web side and only its expiresAt is moved
        // one second into the past.
        JSONObject expired = new JSONObject(Ui.web("invite")).put("expiresAt", System.currentTimeMillis() - 1000);
        Ui.type(Ui.screen(activity), "QR text", expired.toString());
        Ui.click(activity, "Use QR text");
        Ui.awaitToast("This invitation expired. Create a fresh code in the portal.");

        // The unaltered invitation text then pairs.
        Ui.type(Ui.screen(activity), "QR text", Ui.web("invite"));
        Ui.click(activity, "Use QR text");
        Ui.awaitToast("Paired with your portal.");
        assertTrue(PortalClient.connected(context));
        // Pairing connects the device without a native sign-in, unlike the email case.
        assertFalse(PortalClient.nativeSignedIn(context));

        Ui.click(activity, "Disconnect");
        Ui.awaitToast("Disconnected.");
        assertFalse(PortalClient.connected(context));
        // After disconnecting, the screen must show the signed-out state.
        assertTrue(Phone.texts(Ui.screen(activity)).contains("Not connected"));
    }

    @Test public void blocklistSyncsAndConflictsResolveBothWays() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.signIn(activity, "sync@bridenex.test");
        Ui.newBlocklist(activity, "Work", "news.example.com");
        // The phone assigns the blocklist id; it is kept to name the same item in the portal edits
        // below.
        String id = DeviceCollections.lists(context).getJSONObject(0).getString("id");
        // syncNow is called again on every poll until no operation is left pending.
        Ui.await(() -> { PortalClient.syncNow(context); return DeviceCollections.pending(context) == 0; });
        JSONObject portal = new JSONObject(Ui.web("collections?email=sync@bridenex.test")).getJSONArray("blocklists").getJSONObject(0);
        assertEquals("Work", portal.getString("name"));
        // PortalStandIn stores a new item at revision 0 + 1 = 1, so 1 shows the create was applied
        // once.
        assertEquals(1, portal.getInt("revision"));
        assertEquals("news.example.com", portal.getJSONArray("domains").getString(0));

        // Edited at once, from the card drawn before the upload: the stored revision is the base.
        Ui.click(activity, "Edit");
        Ui.type(Ui.dialog(), "Name", "Evening");
        Phone.click(Ui.dialog(), "Save");
        Ui.await(() -> { PortalClient.syncNow(context); return DeviceCollections.pending(context) == 0; });
        assertEquals("Evening", new JSONObject(Ui.web("collections?email=sync@bridenex.test")).getJSONArray("blocklists").getJSONObject(0).getString("name"));
        // The rename was sent with base revision 1, equal to the portal's, so it applied as
        // revision 2 with no conflict.
        assertEquals(0, DeviceCollections.conflicts(context).length());

        // The same blocklist goes through both resolutions in turn: first the portal version wins,
        // then the phone edit.
        for (boolean keepPhone : new boolean[]{false, true}) {
            Ui.click(activity, "Blocklists");
            Ui.click(activity, "Edit");
            // Waiting until no request is out keeps a running sync from fetching the portal edit
            // before the phone edit is saved, so the two edits really collide.
            Ui.awaitIdle();
            // The portal edit raises the stored revision without the phone knowing, so the phone's
            // next upload carries a stale base revision and PortalStandIn answers conflict.
            Ui.web("edit?email=sync@bridenex.test&kind=blocklists&id=" + id + "&name=Portal" + keepPhone);
            Ui.type(Ui.dialog(), "Name", "Phone" + keepPhone);
            Phone.click(Ui.dialog(), "Save");
            Ui.await(() -> { PortalClient.syncNow(context); return DeviceCollections.conflicts(context).length() == 1; });
            Ui.click(activity, "Settings");
            // The conflict buttons live on the Settings tab.
            Ui.click(activity, keepPhone ? "Keep phone edit" : "Use portal version");
            // Choosing a side clears the conflict at once, before any sync.
            assertEquals(0, DeviceCollections.conflicts(context).length());
            Ui.await(() -> { PortalClient.syncNow(context); return DeviceCollections.pending(context) == 0; });
            String expected = (keepPhone ? "Phone" : "Portal") + keepPhone;
            assertEquals(expected, DeviceCollections.lists(context).getJSONObject(0).getString("name"));
            JSONArray stored = new JSONObject(Ui.web("collections?email=sync@bridenex.test")).getJSONArray("blocklists");
            // Either way phone and portal end with the same name, for example Portalfalse in the
            // first pass and Phonetrue in the second.
            assertEquals(expected, stored.getJSONObject(0).getString("name"));
        }
    }

    @Test public void remoteSessionStartsAndItsCancelStopsIt() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.signIn(activity, "remote@bridenex.test");
        BlockingService service = Robolectric.setupService(BlockingService.class);
        // The service is created and connected by hand, and destroyed in finally, so it does not
        // carry into later tests.
        service.onServiceConnected();
        try {
            String device = PortalClient.prefs(context).getString("deviceId", "");
            // PortalStandIn queues a 30-minute session for this device id and replies with the
            // session's id.
            String id = Ui.web("session?device=" + device + "&minutes=30&title=Deep%20work&domains=video.example.com");
            Store store = Store.of(context);
            // The queued session arrives in a sync reply; the loop waits until the store reports
            // it active.
            Ui.await(() -> { PortalClient.syncNow(context); return store.active(); });
            assertEquals(id, store.prefs.getString("remoteId", ""));
            assertTrue(store.sessionDomains().contains("video.example.com"));
            Ui.click(activity, "Overview");
            assertTrue(Phone.texts(Ui.screen(activity)).contains("Deep work"));

            Ui.web("cancel?id=" + id);
            Ui.await(() -> { PortalClient.syncNow(context); return !store.active(); });
            // Cancelling only marks the queued session; the next sync ends it on the phone, which
            // then records ended as its acknowledged state.
            assertEquals("ended", store.prefs.getString("portalAckState", ""));
        } finally {
            service.onDestroy();
        }
    }

    @Test public void sharedAppsAndCalendarReachThePortalAndItsAppChoicesReachThePhone() throws Exception {
        // Both apps are installed before launch so the phone's inventory can include them.
        Phone.install("com.example.social", "Social Feed");
        Phone.install("com.example.video", "Video Stream");
        MainActivity activity = Ui.launch();
        // A fresh email each run, since PortalStandIn keeps accounts for the whole JVM and refuses
        // an existing email with 409.
        Ui.signIn(activity, "sharing-" + System.nanoTime() + "@bridenex.test");
        BlockingService service = Robolectric.setupService(BlockingService.class);
        service.onServiceConnected();
        try {
            String device = PortalClient.prefs(context).getString("deviceId", "");
            // This session names an app package, unlike the domain-only session above.
            Ui.web("session?device=" + device + "&minutes=30&packages=com.example.social");
            Store store = Store.of(context);
            Ui.await(() -> { PortalClient.syncNow(context); return store.prefs.getString("portalAckState", "").equals("app_sharing_required"); });
            // Before apps are shared, a session with packages is held back: the acknowledged state
            // is app_sharing_required and nothing is active.
            assertFalse(store.active());
            Ui.awaitIdle();

            // A calendar provider from CollectionsTest and the read permission must be in place
            // before sharing busy times.
            Robolectric.setupContentProvider(CollectionsTest.Calendar.class, CalendarContract.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
            Ui.click(activity, "Share calendar busy times");
            Ui.click(activity, "Share installed apps");
            // Once apps are shared, the held session starts on a later sync.
            Ui.await(() -> { PortalClient.syncNow(context); return store.active(); });
            assertEquals(Set.of("com.example.social"), store.sessionApps());
            JSONObject shared = new JSONObject(Ui.web("device?device=" + device));
            // PortalStandIn keeps the app list from the latest sync that carried one; the video
            // app is in it though the session did not name it, so the whole inventory was shared.
            assertTrue(shared.toString(), shared.getJSONArray("apps").toString().contains("\"package\":\"com.example.video\""));
            // Exactly one busy block is expected from the CollectionsTest calendar.
            assertEquals(1, shared.getJSONObject("calendar").getJSONArray("busy").length());

            // The portal's app choice names one installed and one unknown package; PortalStandIn
            // also raises the device's app revision.
            Ui.web("apps?device=" + device + "&packages=com.example.video,com.example.unknown");
            // The phone keeps only the installed package of the choice.
            Ui.await(() -> { PortalClient.syncNow(context); return store.apps().equals(Set.of("com.example.video")); });
        } finally {
            service.onDestroy();
        }
    }

    @Test public void accountActionsShowTheirReplies() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.signIn(activity, "actions@bridenex.test");
        Ui.click(activity, "Account details");
        Ui.awaitDialog("email: actions@bridenex.test");
        Ui.type(Ui.screen(activity), "Feedback", "Works well");
        Ui.click(activity, "Send feedback");
        // Each account action shows the server's reply text in a dialog.
        Ui.awaitDialog("Thank you, your feedback was received.");
        Ui.click(activity, "Gifts");
        Ui.awaitDialog("You have no gifts.");
        Ui.type(Ui.screen(activity), "Gift code", "FREE-YEAR");
        Ui.click(activity, "Redeem gift");
        // PortalStandIn lists no gifts and refuses every redemption with 402, so these two replies
        // are fixed.
        Ui.awaitDialog("This gift code cannot be redeemed.");

        // A browser sign-in token typed into the same QR field that pairing uses.
        String token = Ui.web("qr?browser=Laptop");
        Ui.type(Ui.screen(activity), "QR text", token);
        Ui.click(activity, "Use QR text");
        // The phone first shows who is asking, from the inspect reply, and waits for approval.
        Ui.awaitDialog("browser: Laptop");
        Phone.click(Ui.dialog(), "Approve");
        Ui.awaitDialog("Web sign-in approved for actions@bridenex.test.");
        // The approval reached the portal for the signed-in account.
        assertEquals("actions@bridenex.test", new JSONObject(Ui.web("qr-state?token=" + token)).getString("approvedFor"));
    }
}
