package app.bridenex;

import java.util.Set;

final class AppBlockPolicy {
    /**
     * In no-internet mode the selected apps are blocked. In internet mode the
     * selected apps are allowed; a recognised browser is let through while
     * allowed websites exist so that address-bar inspection can decide, and
     * everything else is blocked.
     */
    static boolean blocks(boolean internetMode, Set<String> selectedApps, String packageName,
            boolean recognisedBrowser, boolean allowDomainsSelected) {
        if (!internetMode) return selectedApps.contains(packageName);
        // In internet mode a listed app is never blocked; an unlisted browser passes only while
        // allowed domains exist, so its address bar can be checked.
        return !selectedApps.contains(packageName)
                && (!recognisedBrowser || !allowDomainsSelected);
    }
}
