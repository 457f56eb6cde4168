/*
 * The start: a Robolectric phone that registers the keystore stand-in, starts the portal
 * stand-in, installs three launchable apps, launches MainActivity, connects BlockingService,
 * prints what each tab shows and saves the Overview as target/phone.png.
 * Run it with: mvn -q test -Dtest=Phone
 */
package app.bridenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Phone {
    /** Installs a launchable app with this label. */
    public static void install(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The texts of the visible views under root, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE) return "";
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }

    /** The first view under root whose text is exactly this. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view with this text and runs what the click posted. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on screen:\n" + texts(root));
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void start() throws Exception {
        KeystoreStandIn.register();
        System.out.println("Portal stand-in: " + PortalStandIn.start());
        install("com.example.social", "Social Feed");
        install("com.example.video", "Video Stream");
        install("com.example.notes", "Notes");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BlockingService service = Robolectric.setupService(BlockingService.class);
        service.onServiceConnected();
        activity.render();
        View screen = activity.getWindow().getDecorView();
        for (String tab : new String[]{"Blocklists", "Schedules", "Insights", "Settings", "Overview"}) {
            click(screen, tab);
            System.out.println("== " + tab + " ==\n" + texts(screen));
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/phone.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/phone.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        service.onDestroy();
    }
}
