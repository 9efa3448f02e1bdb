/*
 * Tests of the cache cleaner screen. app installs a package through the shadow package manager and
 * registers a StorageStats with the given cache bytes for it. open seeds five apps, two of them
 * system apps, before starting the screen from the main screen's button. The tests read the list's
 * adapter as "label size" strings and drive the search, the sort and system-app menu items, the
 * app info and clean buttons, and the usage access prompt.
 */
package installer.xapk.xapkinstaller.appcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.appcache.model.ListApps;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Installs an app whose cache the system reports as {@code cache} bytes. */
    public static void app(Application app, String pkg, String label, boolean system, long cache) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the name the list shows for this package.
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM makes the package one of the system apps the screen hides by default.
        if (system) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
        cache(pkg, cache);
    }

    /** Makes the system report {@code bytes} of cache for the package. */
    public static void cache(String pkg, long bytes) {
        // StorageStats is built and filled by reflection, setting only cacheBytes.
        StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
        ReflectionHelpers.setField(stats, "cacheBytes", bytes);
        ShadowStorageStatsManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(StorageStatsManager.class));
        // Stats are registered for the default volume and the current user. The cleaner test calls
        // this again with zero to mark a cache as cleared.
        manager.addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), stats);
    }

    /** Installs the apps and opens the cache cleaner from the launcher's entry. */
    public static Activity open() throws Exception {
        Application app = Host.prepare();
        Host.wait = 800;
        // Sizes are in bytes: 50_000_000 shows as "50 MB" and 2_000_000 as "2.0 MB".
        app(app, "com.small", "Browser", false, 2_000_000L);
        app(app, "com.big", "Maps", false, 50_000_000L);
        app(app, "com.zero", "Clock", false, 0L);
        app(app, "android.syscache", "System UI", true, 7_000_000L);
        app(app, "android.sysnone", "Settings", true, 0L);
        Activity home = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        home.findViewById(R.id.cacheclener).performClick();
        return Host.startNext(home);
    }

    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListApps item = (ListApps) list.getAdapter().getItem(i);
            names.add(item.getApplicationName() + " " + Formatter.formatShortFileSize(list.getContext(), item.getCacheSize()));
        }
        return names;
    }

    @Test
    public void scansAndListsAppsWithCache() throws Exception {
        Activity screen = open();
        Application app = screen.getApplication();
        ListView list = screen.findViewById(android.R.id.list);
        // By default the list shows non-system apps, largest cache first. Apps with no cache stay
        // in the list, and the installer app itself appears as an installed package with 0 B.
        assertEquals(Arrays.asList("Maps 50 MB", "Browser 2.0 MB", "XAPK Installer 0 B", "Clock 0 B"), shown(list));
        // The total also counts the hidden system apps: 50 + 2 + 7 (System UI) = 59 MB, not the 52
        // MB the rows add up to.
        assertEquals("Total cache: 59 MB", ((TextView) screen.findViewById(R.id.cacheSize)).getText().toString());
        TextView firstRow = list.getChildAt(0).findViewById(R.id.app_size);
        assertEquals("50 MB", firstRow.getText().toString());

        Menu menu = shadowOf(screen).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search ignores case: "bRO" keeps only Browser.
        search.setQuery("bRO", false);
        assertEquals(Arrays.asList("Browser 2.0 MB"), shown(list));
        // Clearing the query brings all four rows back before the sort by name.
        search.setQuery("", false);
        menu.performIdentifierAction(R.id.action_sort_by_app_name, 0);
        assertEquals(Arrays.asList("Browser 2.0 MB", "Clock 0 B", "Maps 50 MB", "XAPK Installer 0 B"), shown(list));
        menu.performIdentifierAction(R.id.action_sort_by_cache_size, 0);
        menu.performIdentifierAction(R.id.action_show_system_apps, 0);
        // With system apps shown, System UI's 7 MB falls between Maps and Browser. Settings, a
        // system app with no cache, stays out, while the non-system rows with no cache remain.
        assertEquals(Arrays.asList("Maps 50 MB", "System UI 7.0 MB", "Browser 2.0 MB", "XAPK Installer 0 B", "Clock 0 B"), shown(list));
        // The same item switches the system apps off again.
        menu.performIdentifierAction(R.id.action_show_system_apps, 0);
        assertEquals(4, list.getAdapter().getCount());

        // The first row, Maps, opens the details settings of its package.
        list.getChildAt(0).findViewById(R.id.appinfo).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.big", details.getDataString());

        screen.findViewById(R.id.clean_button).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Clean starts one activity, the accessibility settings, and nothing after it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void asksForUsageAccessAndScansWhenBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Usage access is refused before the screen opens.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Activity screen = open();
        assertTrue(ShadowToast.showedToast("Allow usage access for XAPK Installer to read the apps' cache sizes"));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ListView list = screen.findViewById(android.R.id.list);
        // Without usage access the list stays empty.
        assertEquals(0, list.getAdapter().getCount());

        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The ActivityController that started the screen is read from the shadow, so the same
        // instance goes through pause, stop, restart and resume. The list is filled again on
        // return.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(screen), "controller").pause().stop().restart().resume();
        Host.settle();
        assertEquals(Arrays.asList("Maps 50 MB", "Browser 2.0 MB", "XAPK Installer 0 B", "Clock 0 B"), shown(list));
    }
}
