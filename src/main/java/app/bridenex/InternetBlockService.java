package app.bridenex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;

/**
 * Internet mode: a tunnel that takes all IPv4 and IPv6 traffic and never reads it, so it is
 * dropped. This app, the session's apps and, while the session lists websites, the recognised
 * browsers are left outside the tunnel and keep their connection.
 */
public final class InternetBlockService extends VpnService {
    static volatile boolean running;
    private ParcelFileDescriptor tunnel;

    static boolean prepared(Context context) {
        return VpnService.prepare(context) == null;
    }

    /** Starts the service while an internet-mode session runs with permission; stops it otherwise. */
    static void refresh(Context context) {
        Store store = Store.of(context);
        boolean wanted = store.active() && store.internetMode() && prepared(context);
        Intent intent = new Intent(context, InternetBlockService.class);
        if (wanted && !running) context.startService(intent);
        else if (!wanted && running) context.stopService(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Store store = Store.of(this);
        if (!store.active() || !store.internetMode()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (tunnel == null) {
            try {
                Builder builder = new Builder().setSession("Bridenex internet mode")
                        .addAddress(InetAddress.getByName("10.215.0.1"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .addAddress(InetAddress.getByName("fd00:215::1"), 128).addRoute(InetAddress.getByName("::"), 0);
                allow(builder, Set.of(getPackageName()));
                allow(builder, store.sessionApps());
                if (!store.sessionDomains().isEmpty()) allow(builder, BlockingService.browserPackages());
                tunnel = builder.establish();
            } catch (IOException | RuntimeException failed) {
                tunnel = null;
            }
        }
        running = tunnel != null;
        if (!running) stopSelf();
        return START_STICKY;
    }

    private static void allow(Builder builder, Set<String> packages) {
        for (String packageName : packages) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // Only installed packages can bypass the tunnel.
            }
        }
    }

    @Override public void onDestroy() {
        running = false;
        if (tunnel != null) {
            try { tunnel.close(); } catch (IOException ignored) {}
            tunnel = null;
        }
        super.onDestroy();
    }
}
