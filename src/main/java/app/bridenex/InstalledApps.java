package app.bridenex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Launchable apps on this phone, other than this app. */
final class InstalledApps {
    static Map<String, String> labels(Context context) {
        PackageManager manager = context.getPackageManager();
        Map<String, String> labels = new TreeMap<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : manager.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            if (packageName.equals(context.getPackageName())) continue;
            CharSequence label = info.loadLabel(manager);
            labels.put(packageName, label == null ? packageName : label.toString());
        }
        return labels;
    }

    /** Sorted by package, so the text is a stable inventory fingerprint. */
    static JSONArray json(Context context) throws JSONException {
        JSONArray apps = new JSONArray();
        for (Map.Entry<String, String> app : labels(context).entrySet()) {
            apps.put(new JSONObject().put("package", app.getKey()).put("label", app.getValue()));
        }
        return apps;
    }
}
