/*
 * Robolectric checks on the main screen: every tab shows its own content, and the installed-app
 * list holds only launchable apps other than this app.
 */
package app.bridenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void eachTabOpens() throws Exception {
        MainActivity activity = Ui.launch();
        // Each pair is a tab label and a text that only appears once that tab is open. Overview
        // comes last, so the test also returns to it from another tab.
        String[][] tabs = {{"Blocklists", "New blocklist"}, {"Schedules", "New schedule"},
                {"Insights", "Delete insights"}, {"Settings", "Pair"}, {"Overview", "Start"}};
        for (String[] tab : tabs) {
            Ui.click(activity, tab[0]);
            assertNotNull(tab[0], Phone.find(Ui.screen(activity), tab[1]));
        }
    }

    @Test public void installedAppsListsLaunchableAppsButNotThisOne() {
        Phone.install("com.example.social", "Social Feed");
        Phone.install("com.example.notes", "Notes");
        Map<String, String> labels = InstalledApps.labels(RuntimeEnvironment.getApplication());
        assertEquals("Social Feed", labels.get("com.example.social"));
        assertEquals("Notes", labels.get("com.example.notes"));
        assertFalse(labels.containsKey("app.bridenex"));
        // Only the two apps installed here should be listed, so the test setup adds no other
        // launchable package.
        assertTrue(labels.size() == 2);
    }
}
