/*
 * Robolectric tests for the files screen reached from the launcher's apkFilePicker button. setUp
 * puts a fixed set of files on external storage: plain APKs in Download and in a nested Documents
 * folder, and three .xapk bundles. One bundle has a manifest naming its package and an OBB, one
 * has a manifest listing an OBB but no package, and one has a config split. Each test opens the
 * screen through open(), reads the adapter's list through names(), and drives rows through act().
 * act() delegates to BackupActivityTest.tapRow and returns the intent of any activity the tap
 * started. The assertions check files on disk, content URIs, toasts, dialogs and installer
 * sessions.
 */
package installer.xapk.xapkinstaller.WithoutApkExport.Xapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.Fixtures;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.NXapk.XAPKInstallService;
import installer.xapk.xapkinstaller.NXapk.XapkMainTest;
import installer.xapk.xapkinstaller.Xapk.BackupActivityTest;

@RunWith(RobolectricTestRunner.class)
public class XApksActivityTest {
    private Application app;
    /**
     * External storage root; the fixtures and the expected output files are paths under it.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        Host.wait = 800;
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); // the user allowed installs from this app
        root = Environment.getExternalStorageDirectory();
        Fixtures.apk(new File(root, "Download/alpha.apk"), "com.t4.alpha", 1, "1.0", "Alpha");
        Fixtures.apk(new File(root, "Documents/sub/beta.apk"), "com.t4.beta", 2, "2.0", "Beta");
        // The gamma APK is built in the cache dir and then packed into the bundle, so the cache
        // copy is the reference the install data is compared against.
        File gamma = Fixtures.apk(new File(app.getCacheDir(), "g.apk"), "com.t4.gamma", 3, "3.0", "Gamma");
        // The same relative path is the zip entry name, the manifest's file and its install_path,
        // so an install should put it under Android/obb/com.t4.gamma.
        String obb = "Android/obb/com.t4.gamma/main.3.com.t4.gamma.obb";
        Fixtures.zip(new File(root, "Download/games/deep/gamma.xapk"), "com.t4.gamma.apk", gamma, obb, "OBB DATA",
                "manifest.json", "{\"package_name\":\"com.t4.gamma\",\"split_apks\":[{\"file\":\"com.t4.gamma.apk\",\"id\":\"base\"}],"
                        + "\"expansions\":[{\"file\":\"" + obb + "\",\"install_location\":\"EXTERNAL_STORAGE\",\"install_path\":\"" + obb + "\"}]}");
        File delta = Fixtures.apk(new File(app.getCacheDir(), "d.apk"), "com.t4.delta", 4, "4.0", "Delta");
        // This manifest lists an OBB but no package_name, which installsBundleWithItsObbFiles uses
        // to check that no OBB is copied without one.
        Fixtures.zip(new File(root, "Download/delta.xapk"), "delta.apk", delta, "main.4.com.t4.delta.obb", "OBB",
                "manifest.json", "{\"expansions\":[{\"file\":\"main.4.com.t4.delta.obb\"}]}");
        // Its config split is larger than its base.
        Fixtures.zip(new File(root, "Download/eps.xapk"), "com.t4.eps.apk", Fixtures.apk(new File(app.getCacheDir(), "e.apk"), "com.t4.eps", 5, "5.0", "Eps"),
                "config.xxhdpi.apk", "x".repeat(100000));
    }

    /** From the entry: the recursive scan lists the bundles, the APKs once shown; install, share, backup, details, delete. */
    @Test
    public void scansListsAndActsOnFiles() throws Exception {
        Activity screen = open();
        // Before apkFileshow is tapped only bundles are listed; the TreeSet sorts the names so the
        // check ignores list order.
        assertEquals("[delta.xapk, eps.xapk, gamma.xapk]", new TreeSet<>(names(screen)).toString());
        screen.findViewById(AppResources.id.apkFileshow).performClick();
        Host.settle();
        // beta.apk from Documents/sub shows that the scan goes into subfolders.
        assertEquals("[alpha.apk, beta.apk, delta.xapk, eps.xapk, gamma.xapk]", new TreeSet<>(names(screen)).toString());

        File alpha = new File(root, "Download/alpha.apk");
        // Menu id 0 taps the install button; the intent's data must be a provider URI that reads
        // back alpha's bytes.
        BackupActivityTest.assertSameContent(alpha, act(screen, "alpha.apk", 0).getData());
        Intent share = act(screen, "beta.apk", AppResources.id.action_share);
        // The share is a chooser, so the stream sits on the intent wrapped in EXTRA_INTENT.
        BackupActivityTest.assertSameContent(new File(root, "Documents/sub/beta.apk"), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        act(screen, "alpha.apk", AppResources.id.action_backup);
        // The backup is named from the app label Alpha, not from the file name.
        assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(new File(root, "Xapk Installer/AppBackup/Alpha.apk").toPath()));
        act(screen, "alpha.apk", AppResources.id.action_details);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Package: com.t4.alpha"));
        act(screen, "beta.apk", AppResources.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(new File(root, "Documents/sub/beta.apk").exists());
        // The rescan after the delete also finds the backup made above, hence both Alpha.apk and
        // alpha.apk.
        assertEquals("[Alpha.apk, alpha.apk, delta.xapk, eps.xapk, gamma.xapk]", new TreeSet<>(names(screen)).toString());
    }

    /** Installing a bundle copies the OBBs its manifest lists to Android/obb/<package> and hands its APK to the installer; without a package name no OBB is copied. */
    @Test
    public void installsBundleWithItsObbFiles() throws Exception {
        Activity screen = open();
        Intent install = act(screen, "gamma.xapk", 0);
        // The OBB lands at the manifest's install_path under storage, with the bytes from the
        // bundle.
        assertEquals("OBB DATA", new String(Files.readAllBytes(new File(root, "Android/obb/com.t4.gamma/main.3.com.t4.gamma.obb").toPath())));
        BackupActivityTest.assertSameContent(new File(app.getCacheDir(), "g.apk"), install.getData());
        BackupActivityTest.assertSameContent(new File(app.getCacheDir(), "d.apk"), act(screen, "delta.xapk", 0).getData());
        // delta's manifest names no package, so only gamma gets an OBB folder.
        assertEquals("[com.t4.gamma]", java.util.Arrays.toString(new File(root, "Android/obb").list()));
    }

    /** The scan reads the install status: a refresh shows a fresh install on its bound row, and the status sort puts it first. */
    @Test
    public void scanReadsTheInstallStatus() throws Exception {
        Activity screen = open();
        screen.findViewById(AppResources.id.apkFileshow).performClick();
        Host.settle();
        RecyclerView list = screen.findViewById(AppResources.id.apk_list_recycler_view);
        // indexOf on the adapter list gives beta's position; while the package is not installed
        // the row's button reads Install.
        assertEquals("Install", ((TextView) BackupActivityTest.row(list, names(screen).indexOf("beta.apk")).findViewById(AppResources.id.install_button)).getText().toString());
        // Registers com.t4.beta at version 2.0 as installed, so the refresh scan sees it.
        Fixtures.install(new String[][]{{"com.t4.beta", "2.0"}});
        screen.findViewById(AppResources.id.fab_refresh).performClick();
        Host.settle();
        assertEquals("Reinstall", ((TextView) BackupActivityTest.row(list, names(screen).indexOf("beta.apk")).findViewById(AppResources.id.install_button)).getText().toString());
        shadowOf(screen).clickMenuItem(AppResources.id.action_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        Host.settle();
        // No TreeSet here, because the adapter's order is what the sort is checked by.
        assertEquals("[beta.apk, alpha.apk, delta.xapk, eps.xapk, gamma.xapk]", names(screen).toString());
    }

    /** Back from the all-files access screen without granting it, the screen says so and does not open that screen again. */
    @Test
    public void refusedAllFilesAccessIsNotAskedAgainAtOnce() throws Exception {
        // Setting the manage-storage app op to MODE_ERRORED takes all-files access away, so
        // opening the screen starts the settings request.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity screen = open();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // A RESULT_CANCELED answer stands for coming back without granting.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.settle();
        // No further started activity means the settings screen is not requested again.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Full storage access was not granted.", ShadowToast.getTextOfLatestToast());
    }

    /** A bundle whose APK has no version name stays listed when a delete brings a new scan. */
    @Test
    public void rescanKeepsABundleWithoutVersionName() throws Exception {
        // A null version name builds an APK without one.
        Fixtures.zip(new File(root, "Download/zeta.xapk"), "zeta.apk", Fixtures.apk(new File(app.getCacheDir(), "z.apk"), "com.t4.zeta", 6, null, "Zeta"));
        Activity screen = open();
        // Deleting delta brings a rescan, which must still list zeta.
        act(screen, "delta.xapk", AppResources.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("[eps.xapk, gamma.xapk, zeta.xapk]", new TreeSet<>(names(screen)).toString());
    }

    private Activity open() throws Exception {
        // The screen is reached as a user would: launcher activity first, then its apkFilePicker
        // button.
        Activity main = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.findViewById(AppResources.id.apkFilePicker).performClick();
        Activity screen = Host.startNext(main);
        assertTrue(screen instanceof XApksActivity);
        return screen;
    }

    /**
     * File names in the adapter's current order, which the sort test relies on.
     */
    private static List<String> names(Activity screen) {
        List<String> out = new ArrayList<>();
        RecyclerView list = screen.findViewById(AppResources.id.apk_list_recycler_view);
        for (ApkItem item : ((ApksListInstallAdapter) list.getAdapter()).getCurrentList()) out.add(item.file.getName());
        return out;
    }

    /**
     * The name must be in the current list, as indexOf gives -1 otherwise.
     */
    private Intent act(Activity screen, String name, int menuId) throws Exception {
        return BackupActivityTest.tapRow(screen.findViewById(AppResources.id.apk_list_recycler_view), names(screen).indexOf(name), menuId);
    }

    /** A bundle of a base and a config split goes to the installer in one committed session holding both. */
    @Test
    @Config(shadows = XapkMainTest.RecordingSession.class)
    public void installsASplitBundleThroughOneSession() throws Exception {
        // The recorded map is static, so it is cleared to keep out entries from earlier tests.
        XapkMainTest.RecordingSession.written.clear();
        Activity screen = open();
        // No activity is started for a split bundle, so the tap returns null and the install goes
        // through a session instead.
        assertEquals(null, act(screen, "eps.xapk", 0));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Both the base and the 100000-byte config split are written into that one session.
        assertEquals("[com.t4.eps.apk, config.xxhdpi.apk]", new TreeSet<>(XapkMainTest.RecordingSession.written.keySet()).toString());
        // The install also starts XAPKInstallService.
        assertEquals(XAPKInstallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
