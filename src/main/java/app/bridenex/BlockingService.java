/*
 * Accessibility service that, while the store reports an active session, covers the screen with a
 * full-screen overlay when the foreground app or a browser's address bar fails the session's app
 * and website rules. A one-second tick on the main looper runs due schedules, refreshes internet
 * blocking, re-runs the check and syncs the portal. Window-state events also track the foreground
 * package and trigger the check. Events and ticks share the overlay, timer, foreground and
 * coveredPackage fields, and all of them run on the main thread. The overlay stays up until the
 * user leaves the covered package, the session ends, the configuration changes or a button hides
 * it.
 */
package app.bridenex;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class BlockingService extends AccessibilityService {
    /**
     * Set true on connect and false on destroy; it is volatile so any thread reading it sees the
     * latest value.
     */
    static volatile boolean connected;
    /**
     * Maps each recognised browser package to the view ids of its address bar; a package missing
     * from this table is never inspected for websites.
     */
    private static final Map<String, String[]> BROWSERS = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Store store;
    private WindowManager windows;
    private LinearLayout overlay;
    private AlertDialog websiteChooser;
    private TextView timer;
    private String foreground = "";
    private String coveredPackage = "";

    static {
        BROWSERS.put("com.android.chrome", new String[]{"com.android.chrome:id/url_bar"});
        BROWSERS.put("com.chrome.beta", new String[]{"com.chrome.beta:id/url_bar"});
        BROWSERS.put("com.brave.browser", new String[]{"com.brave.browser:id/url_bar"});
        BROWSERS.put("com.microsoft.emmx", new String[]{"com.microsoft.emmx:id/url_bar"});
        BROWSERS.put("org.mozilla.firefox", new String[]{"org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
                "org.mozilla.firefox:id/mozac_browser_toolbar_edit_url_view"});
    }

    /**
     * Returns a copy, so callers cannot change the browser table.
     */
    static Set<String> browserPackages() { return new HashSet<>(BROWSERS.keySet()); }

    /**
     * Reschedules itself every 1000 ms on the main handler; onDestroy removes it. The check runs
     * after schedules and internet blocking are refreshed within the same tick.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            LocalSchedules.runDue(BlockingService.this);
            InternetBlockService.refresh(BlockingService.this);
            check();
            PortalClient.syncIfDue(BlockingService.this);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The store is assigned here, and events that arrive before this are ignored by the null guard
     * below.
     */
    @Override protected void onServiceConnected() {
        connected = true;
        store = Store.of(this);
        windows = getSystemService(WindowManager.class);
        handler.post(tick);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (store == null) return;
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            String packageName = event.getPackageName().toString();
            // Our own windows other than MainActivity do not count as the foreground app.
            boolean ownWindow = packageName.equals(getPackageName())
                    && (event.getClassName() == null
                    || !event.getClassName().toString().equals(MainActivity.class.getName()));
            // Switching to any package other than the covered one lifts the overlay, so leaving a
            // blocked app clears the screen; the check that follows may cover the new app.
            if (!ownWindow) {
                foreground = packageName;
                if (!packageName.equals(coveredPackage)) hide();
            }
        }
        check();
    }

    /**
     * Checks in this order: session state, an existing overlay, exempt packages, app policy, then
     * browser address bars.
     */
    private void check() {
        if (!store.active()) { hide(); return; }
        // While an overlay is shown, only its countdown is updated; nothing is inspected again
        // until it is hidden.
        if (overlay != null) {
            timer.setText(MainActivity.duration(store.remaining()) + " remaining");
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        // When the window root has no package name, the last foreground package from events is
        // used.
        String packageName = root.getPackageName() == null ? foreground
                : root.getPackageName().toString();
        foreground = packageName;
        if (packageName.equals(getPackageName()) || essentialPackage(packageName)) {
            hide();
            return;
        }

        String[] urlIds = BROWSERS.get(packageName);
        // For example, in internet mode with selected {A}, an unselected non-browser B is blocked.
        // A recognised browser is passed on to address-bar inspection only when allowed websites
        // exist.
        if (AppBlockPolicy.blocks(store.internetMode(), store.sessionApps(),
                packageName, urlIds != null, !store.sessionDomains().isEmpty())) {
            String name = packageName;
            try {
                name = getPackageManager().getApplicationLabel(
                        getPackageManager().getApplicationInfo(packageName, 0)).toString();
            } catch (Exception ignored) {}
            show("This app can wait.", "app", packageName, name);
            return;
        }
        // In internet mode a selected app is allowed outright, even a browser, so its addresses
        // are not inspected.
        if (store.internetMode() && store.sessionApps().contains(packageName)) return;

        if (urlIds == null) return;
        // In no-internet mode with no website list, a browser has nothing to be checked against.
        if (!store.internetMode() && store.sessionDomains().isEmpty()) return;

        // Becomes true once any address bar holds text with a non-empty host; this is needed for
        // the fallback overlay below.
        boolean addressFound = false;
        for (String id : urlIds) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(id);
            for (AccessibilityNodeInfo node : nodes) {
                CharSequence text = node.getText();
                addressFound |= text != null && !Policy.host(text.toString()).isEmpty();
                // In internet mode the result of Policy.blocks is inverted, so the domain list
                // acts as an allow list and only text with a host can be blocked. In no-internet
                // mode the result is used directly, so the list acts as a block list.
                boolean block = store.internetMode()
                        ? text != null && !Policy.host(text.toString()).isEmpty()
                                && !Policy.blocks(text.toString(), store.sessionDomains())
                        : text != null && Policy.blocks(text.toString(), store.sessionDomains());
                // Each node is recycled once its text has been read into text.
                node.recycle();
                if (block) {
                    String website = Policy.host(text.toString());
                    show("This website can wait.", "website", website, website);
                    return;
                }
            }
        }
        // An internet-mode browser showing no readable host is covered by a generic overlay; no
        // method is given, so no insight attempt is recorded.
        if (store.internetMode() && !addressFound) {
            show("Open an allowed website from Focus Harbor.");
        }
    }

    /**
     * Exempts protected packages, the listed phone, dialer and permission packages, the default
     * dialer and the current input method, so calls, permission prompts and typing are never
     * covered.
     */
    private boolean essentialPackage(String packageName) {
        if (MainActivity.protectedPackage(this, packageName)) return true;
        if (Arrays.asList("com.android.phone", "com.android.server.telecom",
                "com.android.dialer", "com.google.android.dialer",
                "com.android.permissioncontroller",
                "com.google.android.permissioncontroller")
                .contains(packageName)) return true;
        TelecomManager telecom = getSystemService(TelecomManager.class);
        if (telecom != null && packageName.equals(telecom.getDefaultDialerPackage())) {
            return true;
        }
        String ime = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // The secure setting holds "package/class", so package x.y matches a value such as
        // "x.y/.Ime"; the slash stops x.y from also matching x.yz.
        return ime != null && ime.startsWith(packageName + "/");
    }

    /**
     * Shows an overlay without recording an insight attempt.
     */
    private void show(String reason) { show(reason, null, null, null); }

    /**
     * Only one overlay exists at a time. The package it covers is recorded so that further events
     * from that package keep it up.
     */
    private void show(String reason, String method, String value, String label) {
        if (overlay != null) return;
        coveredPackage = foreground;
        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfff8f6f0, 0xffedf3f7}));
        // A screen under 760dp tall gets tighter spacing. When the height divided by the font
        // scale is under 520, the decorative parts are left out; for example, 800dp at scale 1.6
        // gives 500.
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        boolean shortScreen = screenHeight < 760;
        boolean extremeFont = (screenHeight / getResources()
                .getConfiguration().fontScale) < 520;
        int vertical = shortScreen ? 12 : 24;
        overlay.setPadding(dp(20), dp(vertical), dp(20), dp(vertical));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        overlay.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView overline = text("F O C U S A N C H O R", 12);
        overline.setTypeface(android.graphics.Typeface.DEFAULT,
                android.graphics.Typeface.BOLD);
        if (!extremeFont) content.addView(overline);
        HarborArtwork art = new HarborArtwork(this);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (!extremeFont) content.addView(art, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(shortScreen ? 100 : 165)));
        TextView headline = text(extremeFont
                ? "A little pause."
                : "A little pause.\nA little more peace.", shortScreen ? 24 : 28);
        headline.setTypeface(android.graphics.Typeface.create("serif",
                android.graphics.Typeface.NORMAL));
        content.addView(headline);
        TextView blocked = text(reason, 14);
        blocked.setTextColor(0xff52657a);
        blocked.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(blocked);
        TextView copy = text("Take a slow breath.\nThis moment is yours.", 15);
        copy.setMaxWidth(dp(340));
        copy.setTextColor(0xff52657a);
        if (!extremeFont) content.addView(copy);

        LinearLayout timerCard = new LinearLayout(this);
        timerCard.setOrientation(LinearLayout.VERTICAL);
        timerCard.setGravity(Gravity.CENTER);
        timerCard.setPadding(dp(20), dp(shortScreen ? 6 : 12), dp(20), dp(shortScreen ? 6 : 12));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(0xe6ffffff);
        cardBackground.setCornerRadius(dp(20));
        cardBackground.setStroke(dp(1), 0xffd5dfe8);
        timerCard.setBackground(cardBackground);
        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        timerParams.setMargins(0, dp(shortScreen ? 10 : 18), 0, dp(shortScreen ? 10 : 18));
        content.addView(timerCard, timerParams);
        timer = text(MainActivity.duration(store.remaining()) + " remaining", shortScreen ? 22 : 25);
        timer.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        timerCard.addView(timer);
        TextView hint = text("Room for what matters", 12);
        hint.setTextColor(0xff52657a);
        if (!extremeFont) timerCard.addView(hint);

        // The website chooser is offered only when an internet-mode session has allowed websites
        // to open.
        if (store.internetMode() && !store.sessionDomains().isEmpty()) {
            Button choose = button("Choose an allowed website", false);
            choose.setOnClickListener(v -> chooseWebsite());
            addButton(content, choose);
        }

        Button home = button("Return to home", true);
        // The overlay is hidden only if the home action succeeded; otherwise it stays up.
        home.setOnClickListener(v -> { if (performGlobalAction(GLOBAL_ACTION_HOME)) hide(); });
        addButton(content, home);

        Button alternative = button("View my session", false);
        alternative.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            hide();
        });
        addButton(content, alternative);

        // An accessibility-overlay window can be drawn over other apps by this service.
        // FLAG_NOT_FOCUSABLE keeps key focus away from it, while touches still land on it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
        params.gravity = Gravity.CENTER;
        // An insight attempt is recorded only after the window was really added. If adding fails,
        // state is reset so a later check can try again.
        try {
            windows.addView(overlay, params);
            if (method != null) FocusInsights.attempt(this, method, value, label);
        } catch (RuntimeException ignored) {
            overlay = null;
            coveredPackage = "";
        }
    }

    private void chooseWebsite() {
        String[] domains = new TreeSet<>(store.sessionDomains()).toArray(new String[0]);
        websiteChooser = new AlertDialog.Builder(this)
                .setTitle("Your allowed websites")
                .setItems(domains, (dialog, which) -> {
                    // The session may have ended while the dialog was open; in that case the pick
                    // does nothing.
                    if (!store.active()) return;
                    try {
                        Intent open = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://" + domains[which]));
                        for (String browser : browserPackages()) {
                            try {
                                getPackageManager().getPackageInfo(browser, 0);
                                open.setPackage(browser);
                                break;
                            } catch (Exception ignored) {}
                        }
                        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(open);
                        hide();
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Back", null)
                .create();
        // A dialog built from a service has no activity window, so it is given the
        // accessibility-overlay type in order to show above the blocking overlay.
        websiteChooser.getWindow().setType(
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        websiteChooser.show();
    }

    /**
     * Sizes depend on the configuration, so the overlay is removed and then rebuilt by a later
     * check with the new measurements.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        hide();
    }

    /**
     * Converts dp to pixels, rounded; at density 2.75, 16dp becomes 44px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Button button(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(android.graphics.Typeface.DEFAULT,
                android.graphics.Typeface.BOLD);
        button.setTextColor(primary ? 0xffffffff : MainActivity.INK);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? MainActivity.INK : 0xfff8fafc);
        shape.setCornerRadius(dp(16));
        if (!primary) shape.setStroke(dp(1), 0xffcfdae5);
        button.setBackground(shape);
        return button;
    }

    private void addButton(LinearLayout parent, Button button) {
        // Buttons are 360dp wide but never wider than the screen minus 48dp of margin.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(360)),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(0, dp(5), 0, dp(5));
        parent.addView(button, parameters);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(MainActivity.INK);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        return view;
    }

    /**
     * Dismisses the chooser before removing the overlay, then clears the covered package. When
     * nothing is shown, only that last step has any effect.
     */
    private void hide() {
        if (websiteChooser != null) {
            websiteChooser.dismiss();
            websiteChooser = null;
        }
        if (overlay != null) {
            windows.removeView(overlay);
            overlay = null;
        }
        coveredPackage = "";
    }

    @Override public void onInterrupt() { hide(); }

    /**
     * Removes the pending tick so the loop stops before the service goes away.
     */
    @Override public void onDestroy() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
        hide();
        super.onDestroy();
    }
}
