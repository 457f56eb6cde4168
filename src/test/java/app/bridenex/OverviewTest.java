/*
 * Robolectric tests for the Overview tab and the services behind a session: choosing apps and
 * websites, the countdown, locked sessions with the weekly emergency end, website presets, the
 * blocking overlay and the VPN-based internet mode. `signedIn` prepares the device and the
 * account. The static helpers `connect`, `foreground` and `overlay` drive `BlockingService` by
 * faking the active window and its accessibility event, then find the overlay among the window
 * manager's views. `CollectionsTest` reuses these helpers.
 */
package app.bridenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Store store = Store.of(context);

    private MainActivity signedIn(String... apps) throws Exception {
        // With a boot count the session runs on the elapsed clock, which the looper moves.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        // The three packages give a selected app, a second selectable app and an app that is never
        // selected.
        Phone.install("com.example.social", "Social Feed");
        Phone.install("com.example.video", "Video Stream");
        Phone.install("com.example.notes", "Notes");
        MainActivity activity = Ui.launch();
        Ui.signIn(activity, "overview-" + System.nanoTime() + "@bridenex.test");
        if (apps.length > 0) store.apps(Set.of(apps));
        Ui.click(activity, "Overview");
        return activity;
    }

    @Test public void manualSessionCountsDownStopsAndIsRecorded() throws Exception {
        MainActivity activity = signedIn();
        Ui.click(activity, "Choose apps");
        ListView list = (ListView) find(Ui.dialog(), ListView.class);
        // List positions 1 and 2 are expected to match the social and video packages, as the
        // assertion on `store.apps()` below shows.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        Phone.click(Ui.dialog(), "Save");
        assertEquals(Set.of("com.example.social", "com.example.video"), store.apps());
        Ui.type(Ui.screen(activity), "Add a website, e.g. example.com", "https://www.News.example.com/today");
        Ui.click(activity, "Add website");
        assertEquals(Set.of("news.example.com"), store.domains());

        Ui.click(activity, "Start");
        assertTrue(store.active());
        assertNotNull(Phone.find(Ui.screen(activity), "25:00 remaining"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds the time shown may be anywhere from 24:56 to 24:59, which allows for
        // ticks landing on either side of a second.
        assertTrue(Phone.texts(Ui.screen(activity)).matches("(?s).*\n24:5[6-9] remaining\n.*"));
        Ui.click(activity, "Stop");
        assertFalse(store.active());
        assertEquals(1, store.history().length());
        // A stop within the first minute is recorded as a zero-minute session that ended early.
        assertTrue(Phone.texts(Ui.screen(activity)).contains("0 min · ended early"));
    }

    @Test public void emptyOrInvalidWebsiteIsRefused() throws Exception {
        MainActivity activity = Ui.launch();
        // An empty entry, text with spaces, a host with no dot and an address with a port must all
        // be refused with the same toast.
        for (String typed : new String[]{"", "not a website", "localhost", "https://example.com:8080"}) {
            Ui.type(Ui.screen(activity), "Add a website, e.g. example.com", typed);
            Ui.click(activity, "Add website");
            assertEquals("Enter a website address such as example.com.", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(store.domains().isEmpty());
        // With nothing chosen to block, Start should fail.
        Ui.click(activity, "Start");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The session could not start."));
    }

    @Test public void lockedSessionEndsOnlyByEmergencyWithAWeekWait() throws Exception {
        MainActivity activity = signedIn("com.example.social");
        Ui.click(activity, "Lock until it ends");
        Ui.click(activity, "Start");
        Ui.click(activity, "Stop");
        Ui.awaitToast("This session is locked until it ends.");
        assertTrue(store.active());

        // Offline the session ends on the phone alone.
        String credential = PortalClient.prefs(context).getString("credential", "");
        PortalClient.prefs(context).edit().remove("credential").commit();
        Ui.click(activity, "Emergency end");
        Ui.awaitToast("Session ended. Your next emergency end is available in one week.");
        assertFalse(store.active());
        // The next emergency end is about a week away. The minute of slack covers the time the
        // test itself takes.
        assertTrue(store.emergencyAvailableAt() >= System.currentTimeMillis() + Store.EMERGENCY_WEEK - 60_000);

        PortalClient.prefs(context).edit().putString("credential", credential).commit();
        Ui.click(activity, "Lock until it ends");
        Ui.click(activity, "Start");
        Ui.click(activity, "Emergency end");
        // The locally stored wait is still running, so this second attempt is refused with the
        // date.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your emergency end becomes available on"));
        assertTrue(store.active());

        // Connected, the portal sets the wait.
        store.prefs.edit().remove("emergencyAvailableAt").remove("emergencyBoot").commit();
        Ui.click(activity, "Emergency end");
        Ui.awaitToast("Session ended. Your next emergency end is available in one week.");
        assertFalse(store.active());
        assertTrue(store.prefs.getLong("portalEmergencyAt", 0) > System.currentTimeMillis() + Store.EMERGENCY_WEEK - 60_000);
        // The portal keeps the wait and sends it with each sync.
        store.prefs.edit().remove("portalEmergencyAt").commit();
        // The check is repeated until a sync brings back a wait at least a week away, which shows
        // the portal kept it after the local copy was removed.
        Ui.await(() -> { PortalClient.syncNow(context); return store.prefs.getLong("portalEmergencyAt", 0) > System.currentTimeMillis() + Store.EMERGENCY_WEEK - 60_000; });
    }

    @Test public void presetCategoryAllIsAppliedToTheSelection() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.click(activity, "Website presets");
        View all = find(Ui.dialog(), CheckBox.class);
        // Social has seven domains and none are chosen yet. The first checkbox in the dialog is
        // the category's "All" box.
        assertEquals("All Social (0/7 domains)", ((CheckBox) all).getText().toString());
        all.performClick();
        Phone.click(Ui.dialog(), "Apply choices");
        assertEquals(WebsitePresets.load(context).categoryDomains("Social"), store.domains());
        assertNotNull(Phone.find(Ui.screen(activity), "instagram.com  ✕"));
        // Clicking a website's chip removes that website from the stored selection.
        Ui.click(activity, "instagram.com  ✕");
        assertFalse(store.domains().contains("instagram.com"));
    }

    @Test public void overlayCoversSelectedAppAndItsButtonsWork() throws Exception {
        MainActivity activity = signedIn("com.example.social", "com.android.dialer");
        Ui.click(activity, "Start");
        BlockingService service = connect();
        try {
            // "com.android.dialer" is selected here but is expected to stay uncovered, as is the
            // unselected notes app.
            foreground(service, "com.android.dialer");
            assertNull(overlay(service));
            foreground(service, "com.example.notes");
            assertNull(overlay(service));

            foreground(service, "com.example.social");
            View overlay = overlay(service);
            assertTrue(Phone.texts(overlay).contains("This app can wait."));
            // Clicked without running the looper: the service's next tick would still see the app.
            Phone.find(overlay, "Return to home").performClick();
            // The button should ask for exactly one global action, the Home action, and remove the
            // overlay.
            assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadow(service).getGlobalActionsPerformed());
            assertNull(overlay(service));

            foreground(service, "com.example.social");
            Phone.find(overlay(service), "View my session").performClick();
            Intent opened = shadowOf(service).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertNull(overlay(service));
        } finally {
            service.onDestroy();
        }
    }

    @Test public void internetModeLetsListedAppsThroughAndStartsTheVpn() throws Exception {
        MainActivity activity = signedIn("com.example.notes");
        Ui.click(activity, "Internet mode: only the chosen apps and websites go online");
        Ui.click(activity, "Allow internet mode");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // A null prepare result means the VPN permission counts as already granted, so Start can
        // start the tunnel service.
        ShadowVpnService.setPrepareResult(null);
        Ui.click(activity, "Start");
        assertTrue(store.internetMode());
        Intent vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InternetBlockService.class.getName(), vpn.getComponent().getClassName());
        BlockingService service = connect();
        try {
            // In internet mode the selected notes app is let through, while any other app gets the
            // overlay.
            foreground(service, "com.example.notes");
            assertNull(overlay(service));
            foreground(service, "com.example.video");
            assertTrue(Phone.texts(overlay(service)).contains("This app can wait."));
            // Robolectric has no tun device to establish, so the running tunnel is declared here.
            InternetBlockService.running = true;
            Ui.click(activity, "Stop");
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(InternetBlockService.class.getName(), stopped.getComponent().getClassName());
        } finally {
            // The flag is static and set by hand, so it is reset here to keep it from carrying
            // over into other tests.
            InternetBlockService.running = false;
            service.onDestroy();
        }
    }

    /**
     * Creates the service the way the system would and runs its connect callback, so it starts
     * handling events. Callers must call `onDestroy` when done.
     */
    static BlockingService connect() {
        BlockingService service = Robolectric.setupService(BlockingService.class);
        service.onServiceConnected();
        return service;
    }

    /**
     * Gives access to the Robolectric shadow, used to set the active window and read the global
     * actions performed.
     */
    static ShadowAccessibilityService shadow(BlockingService service) {
        return Shadow.extract(service);
    }

    /** Brings an app to the front: its window is the active one and a window event announces it. */
    static void foreground(BlockingService service, String packageName) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        shadow(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /**
     * Picks out the overlay as the first window-manager view containing a "Return to home" text,
     * and returns null when no such view is attached.
     */
    static View overlay(BlockingService service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) if (Phone.find(view, "Return to home") != null) return view;
        return null;
    }

    /**
     * Depth-first search that checks a view before its children and returns the first view of the
     * given type, or null if none matches.
     */
    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
