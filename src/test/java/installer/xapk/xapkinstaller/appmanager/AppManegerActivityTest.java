/*
 * Robolectric tests for the app manager screen. Each test first registers packages or APK files.
 * It then opens the screen from the main activity's entry button, selects a tab, and reads the
 * rows the tab shows. Rows are driven through their popup menu, the toolbar menu, long-press
 * multi-select, or the install button. Tab 0 lists user apps, tab 1 system apps, and tab 2 APK
 * files found on storage. Tab 2 is gated behind install and all-files permission prompts. The
 * static install and open helpers are also imported by the uninstaller tests.
 */
package installer.xapk.xapkinstaller.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import installer.xapk.xapkinstaller.Fixtures;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.R;

@RunWith(RobolectricTestRunner.class)
public class AppManegerActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The returned Application is where each test registers packages and where it reads
        // started activities, the clipboard and the cache directory.
        app = Host.prepare();
        Host.wait = 800;
    }

    /** Installs a package whose sourceDir is a real APK, padded by pad bytes. */
    public static File install(Application app, String pkg, String label, int flags, long date, int pad) throws Exception {
        // Version "1.0" matches the versionName set below, so an extracted copy is named with the
        // "_1.0.apk" suffix that extracted() expects.
        File apk = Fixtures.apk(new File(app.getCacheDir(), pkg + ".apk"), pkg, 1, "1.0", label);
        try (FileOutputStream out = new FileOutputStream(apk, true)) {
            // Appending pad zero bytes only grows the file, so tests can force a size order: pads
            // of 3000, 1000 and 2000 make beta, Gamma and Alpha largest to smallest.
            out.write(new byte[pad]);
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        // firstInstallTime is the date a row displays and the date sort uses.
        pi.firstInstallTime = date;
        ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // FLAG_SYSTEM moves a package from tab 0 to tab 1. A flags value of 0 keeps it in tab 0 as
        // a user app.
        ai.flags = flags;
        // The row's size and the extracted bytes both come from this file, which is why install
        // returns it.
        ai.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pi);
        return apk;
    }

    /**
     * Clicks the given entry button on the main activity and returns whichever activity that click
     * started, for example the app manager for R.id.appmaneger.
     */
    public static Activity open(Application app, int entry) throws Exception {
        Activity main = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.findViewById(entry).performClick();
        Host.settle();
        return Host.startNext(main);
    }

    /**
     * After selecting the tab, looks up the page fragment by the tag "f" plus the position.
     * requireView throws IllegalStateException if that page has no view yet.
     */
    static RecyclerView tab(Activity a, int position, int listId) throws Exception {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(position).select();
        Host.settle();
        return ((AppManegerActivity) a).getSupportFragmentManager().findFragmentByTag("f" + position).requireView().findViewById(listId);
    }

    /**
     * Reads only the rows attached as children, which are the rows laid out on screen. Rows
     * scrolled out of view are missing, which is why mine() reads the adapter instead.
     */
    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    static View row(RecyclerView list, String name) {
        // A name not on screen gives index -1, so getChildAt returns null and the caller fails on
        // the next call.
        return list.getChildAt(texts(list, R.id.app_name).indexOf(name));
    }

    /**
     * Opens the row's overflow menu, then invokes the newest popup's item listener directly with
     * the item found by id. This avoids having to locate and click the shown popup entry.
     */
    private void menu(RecyclerView list, String name, int item) throws Exception {
        row(list, name).findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.settle();
    }

    /**
     * The expected copy is named by label, not package name, under Downloads/ExtractedAPKs, for
     * example ExtractedAPKs/Alpha_1.0.apk.
     */
    private static File extracted(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ExtractedAPKs/" + name + "_1.0.apk");
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly and that isShown,
     * so views inside a hidden parent are skipped. Returns performClick's result, or false when
     * nothing matches.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void tabsListAppsAndRowMenuActs() throws Exception {
        long date = 1_700_000_000_000L;
        File apk = install(app, "com.t.alpha", "Alpha", 0, date, 0);
        install(app, "com.t.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, date, 0);
        Activity a = open(app, R.id.appmaneger);

        RecyclerView list = tab(a, 0, R.id.app_list);
        assertTrue(texts(list, R.id.app_name).contains("Alpha"));
        assertTrue(!texts(list, R.id.app_name).contains("Sys"));
        // The expected line is built with the same formatter and default locale: the file size, a
        // bullet between spaces, then a date such as "Nov 14, 2023".
        String info = Formatter.formatFileSize(app, apk.length()) + " \u2022 " + new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(date));
        assertEquals(info, ((TextView) row(list, "Alpha").findViewById(R.id.app_info)).getText().toString());

        menu(list, "Alpha", R.id.action_extract_single_apk);
        // The extracted file must equal the installed APK byte for byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(extracted("Alpha").toPath()));
        menu(list, "Alpha", R.id.action_uninstall_app);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, next.getAction());
        assertEquals("package:com.t.alpha", next.getDataString());
        menu(list, "Alpha", R.id.action_open_in_store);
        assertEquals("market://details?id=com.t.alpha", shadowOf(app).getNextStartedActivity().getDataString());
        menu(list, "Alpha", R.id.action_share_app);
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser does, so the
        // shared text is read from the inner intent.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.t.alpha"));
        menu(list, "Alpha", R.id.action_copy_package_name);
        assertEquals("com.t.alpha", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // Tab 1 must hold the system app and not the user app, the reverse of tab 0.
        List<String> system = texts(tab(a, 1, R.id.app_list), R.id.app_name);
        assertTrue(system.contains("Sys"));
        assertTrue(!system.contains("Alpha"));
    }

    @Test
    public void listSortsByNameSizeDateAndSearches() throws Exception {
        // Each order differs. By name, ignoring case, the order is Alpha, beta, Gamma. By size,
        // largest first, it is beta (3000 padding), Gamma (2000), Alpha (1000). By date, newest
        // first, it is Alpha (3), Gamma (2), beta (1).
        install(app, "com.t.b", "beta", 0, 1, 3000);
        install(app, "com.t.a", "Alpha", 0, 3, 1000);
        install(app, "com.t.g", "Gamma", 0, 2, 2000);
        Activity a = open(app, R.id.appmaneger);
        RecyclerView list = tab(a, 0, R.id.app_list);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertEquals(List.of("Alpha", "beta", "Gamma"), mine(list));
        menu.performIdentifierAction(R.id.action_sort_by_size, 0);
        Host.settle();
        assertEquals(List.of("beta", "Gamma", "Alpha"), mine(list));
        menu.performIdentifierAction(R.id.action_sort_by_date, 0);
        Host.settle();
        assertEquals(List.of("Alpha", "Gamma", "beta"), mine(list));
        menu.performIdentifierAction(R.id.action_sort_by_name, 0);
        Host.settle();
        assertEquals(List.of("Alpha", "beta", "Gamma"), mine(list));

        MenuItem search = menu.findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("GA", false);
        Host.settle();
        assertEquals(List.of("Gamma"), texts(list, R.id.app_name));
        // Re-sorting while a query is active keeps the filter.
        menu.performIdentifierAction(R.id.action_sort_by_size, 0);
        Host.settle();
        assertEquals(List.of("Gamma"), texts(list, R.id.app_name));
        // Collapsing the search drops the filter, and the size order chosen during the search
        // stays.
        search.collapseActionView();
        Host.settle();
        assertEquals(List.of("beta", "Gamma", "Alpha"), mine(list));
    }

    /** The listed apps of this test, leaving out the app itself. */
    private static List<String> mine(RecyclerView list) {
        // Reads the adapter rather than child views, so rows off screen count too. retainAll drops
        // every other package, such as the app under test, and keeps the adapter's order.
        List<String> names = new ArrayList<>();
        AppListAdapter adapter = (AppListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).getName());
        names.retainAll(List.of("Alpha", "beta", "Gamma"));
        return names;
    }

    @Test
    public void longPressSelectsSeveralForBatchExtractAndUninstall() throws Exception {
        install(app, "com.t.alpha", "Alpha", 0, 1, 0);
        install(app, "com.t.beta", "Beta", 0, 2, 0);
        Activity a = open(app, R.id.appmaneger);
        RecyclerView list = tab(a, 0, R.id.app_list);

        // The long press starts selection with Alpha, and a plain click then adds Beta.
        row(list, "Alpha").performLongClick();
        row(list, "Beta").performClick();
        Host.settle();
        // The batch button is found by its label and must be shown. Both labels' files must then
        // exist.
        assertTrue(click(a.getWindow().getDecorView(), "Extract APK"));
        Host.settle();
        assertTrue(extracted("Alpha").exists() && extracted("Beta").exists());

        // The same long-press-then-click selection is built again before testing the batch
        // uninstall.
        row(list, "Alpha").performLongClick();
        row(list, "Beta").performClick();
        Host.settle();
        assertTrue(click(a.getWindow().getDecorView(), "Uninstall"));
        // Robolectric hands back the latest start first.
        assertEquals("package:com.t.beta", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("package:com.t.alpha", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void extractionOutlivesTheScreen() throws Exception {
        install(app, "com.t.beta", "Beta", 0, 2, 0);
        // Alpha's APK is a pipe: its copy waits until the test writes to it, so the screen can go away mid-extraction.
        File pipe = install(app, "com.t.alpha", "Alpha", 0, 1, 0);
        // The APK is replaced by a FIFO made with mkfifo, so this test needs a system that has
        // that command. An exit value of 0 means the FIFO was created.
        assertTrue(pipe.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Activity a = open(app, R.id.appmaneger);
        RecyclerView list = tab(a, 0, R.id.app_list);
        row(list, "Alpha").performLongClick();
        row(list, "Beta").performClick();
        Host.settle();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread without a handler are collected instead of being lost.
        // The previous handler is put back in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            assertTrue(click(a.getWindow().getDecorView(), "Extract APK"));
            Host.settle();
            // The screen is turned while Alpha's copy waits, then the copy goes on.
            a.recreate();
            Host.settle();
            // Opening the pipe for writing lets the blocked reader's open return. Closing it then
            // gives that reader end of file, so the copy finishes after the screen was recreated.
            new RandomAccessFile(pipe, "rw").close();
            Host.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Passes only if no thread threw after the activity it started from had been replaced.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void thirdTabListsApkFilesAndInstallsOne() throws Exception {
        // Places a real APK labelled Tool under Download on external storage for tab 2 to find.
        File apk = Fixtures.apk(new File(Environment.getExternalStorageDirectory(), "Download/tool.apk"), "com.t.tool", 3, "3.0", "Tool");
        // With installs from this app refused, opening tab 2 sends the user to the unknown-sources
        // settings screen first.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Activity a = open(app, R.id.appmaneger);
        tab(a, 2, R.id.apk_list_recycler_view);
        // The user allows installs from this app in the settings screen it opens.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The grant is set before the OK result is delivered, so the screen's re-check sees it.
        // The tab is then selected again to read its list.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        Host.settle();
        RecyclerView list = tab(a, 2, R.id.apk_list_recycler_view);
        assertEquals(List.of("Tool"), texts(list, R.id.app_name));

        row(list, "Tool").findViewById(R.id.install_button).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading the intent's data URI through the content resolver must yield exactly the bytes
        // of the file on disk.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void thirdTabAsksForAllFilesAccessOnce() throws Exception {
        // MODE_ERRORED denies all-files access, so opening tab 2 must ask for it.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity a = open(app, R.id.appmaneger);
        tab(a, 2, R.id.apk_list_recycler_view);
        // The user comes back from the settings screen without allowing it.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.settle();
        // After a cancelled prompt no second settings screen is started; a toast explains instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Storage permission is required to find APK files.", ShadowToast.getTextOfLatestToast());
    }
}
