/*
 * Robolectric tests for the file list screens behind the main screen's "xapk" and "apk" entries,
 * for InstallActivity and for AppUtils.backupAPK. Each list test first marks packages as installed
 * with Fixtures.install and then calls XApksActivityTest.open, which writes the fixture files and
 * starts the entry's screen. Rows, dialogs and clicks go through that class's static helpers.
 * Host.settle follows every action so that work the screen hands off or posts has finished before
 * anything is read.
 */
package installer.xapk.xapkinstaller.Xapk;

import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.click;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.dialog;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.items;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.names;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.open;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import installer.xapk.xapkinstaller.Fixtures;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.R;

@RunWith(RobolectricTestRunner.class)
public class FileListRulesTest {

    /** com.t3.alpha older than its file (an update), com.t3.beta as in its file, with a launcher activity each. */
    private static void installAlphaAndBeta() {
        // Each inner pair is a package name and its installed version name. Against the files that
        // open writes (alpha 1.0, beta 2.0), this gives Alpha an "UPDATE AVAILABLE" row and Beta
        // an "INSTALLED" row, while Gamma and Delta stay not installed.
        Fixtures.install(new String[][]{{"com.t3.alpha", "0.9"}, {"com.t3.beta", "2.0"}});
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // A view that is not VISIBLE, whether INVISIBLE or GONE, reads as "-". One joined string
        // can then show which parts of a row are hidden: Gamma's "- Install -" has neither a
        // status nor an open button.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    @Test
    public void sortsByTheChosenKey() throws Exception {
        installAlphaAndBeta();
        Activity a = open("xapk");
        // The toggle makes the list take in the APK files as well as the XAPKs, so all four names
        // take part in each sort.
        click(a.findViewById(R.id.apkFileshow));
        // Name, size, date, type, install status (update, not installed, installed), all ascending.
        String[] expected = {"[Alpha, Beta, Delta, Gamma]", null, "[Alpha, Beta, Gamma, Delta]", null, "[Alpha, Delta, Gamma, Beta]"};
        // For the date key, the expected order is the order in which open creates the four files.
        // For install status, the update (Alpha) comes first, the two uninstalled bundles (Delta,
        // Gamma) next and the installed Beta last.
        for (int key = 0; key < expected.length; key++) {
            shadowOf(a).clickMenuItem(R.id.action_sort);
            // Clicking position key picks the key'th entry of the sort dialog, so each index in
            // expected must follow the dialog's item order.
            dialog().getListView().performItemClick(null, key, key);
            Host.settle();
            List<ApkItem> items = items(a);
            if (expected[key] != null) assertEquals(expected[key], names(a, false).toString());
            // Size is checked as a non-decreasing run of ApkItem.size rather than by names, so the
            // check holds whatever sizes the generated files get.
            for (int i = 1; key == 1 && i < items.size(); i++) assertTrue(items.get(i - 1).size <= items.get(i).size);
            // Type ascending puts both APKs ahead of both XAPKs; the order of names within each
            // type is not checked.
            if (key == 3) assertEquals("APK APK XAPK XAPK", items.get(0).fileType + " " + items.get(1).fileType + " " + items.get(2).fileType + " " + items.get(3).fileType);
        }
    }

    @Test
    public void rowsShowInstallStateAndOpenTheInstalledApp() throws Exception {
        // Both entries must show the same row states. Each pass installs again, opens a fresh
        // screen and finishes it at the end.
        for (String entry : new String[]{"xapk", "apk"}) {
            installAlphaAndBeta();
            Activity a = open(entry);
            click(a.findViewById(R.id.apkFileshow));
            View alpha = row(a, "Alpha");
            assertEquals("UPDATE AVAILABLE Update Open", text(alpha, R.id.install_status) + " " + text(alpha, R.id.install_button) + " " + text(alpha, R.id.open_button));
            View beta = row(a, "Beta");
            assertEquals("INSTALLED Reinstall", text(beta, R.id.install_status) + " " + text(beta, R.id.install_button));
            View gamma = row(a, "Gamma");
            assertEquals("- Install -", text(gamma, R.id.install_status) + " " + text(gamma, R.id.install_button) + " " + text(gamma, R.id.open_button));

            // Drops the activities started so far, such as the opened screen, so the next read
            // returns what the open button started.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            alpha.findViewById(R.id.open_button).performClick();
            // The open button starts the installed package's launcher activity, which
            // Fixtures.install gives each package.
            assertEquals("com.t3.alpha.Main", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            a.finish();
        }
    }

    @Test
    public void updateIsReportedWhenTheSystemReplacesThePackage() throws Exception {
        installAlphaAndBeta();
        Activity a = open("apk");
        // The "apk" entry already lists Alpha without the apkFileshow toggle; the click starts its
        // install.
        click(row(a, "Alpha").findViewById(R.id.install_button));
        // Raising the installed version to the file's 1.0 before the broadcast is what makes the
        // refreshed row read INSTALLED.
        Fixtures.install(new String[][]{{"com.t3.alpha", "1.0"}});
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.t3.alpha")));
        Host.settle();
        // The spinner is closed and the success dialog up.
        assertEquals("['Alpha' has been installed successfully!]", showing(a).toString());
        assertEquals("INSTALLED Reinstall", text(row(a, "Alpha"), R.id.install_status) + " " + text(row(a, "Alpha"), R.id.install_button));
        // A result that names no package is not one of the screen's installs.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(ApksActivity.ACTION_INSTALL_COMPLETE));
        Host.settle();
        // The screen must still be open after the nameless result.
        assertFalse(a.isFinishing());
    }

    /** While the system installer is in front the screen is paused and misses the broadcast; the update is seen by its new update time. */
    @Test
    public void updateIsReportedAfterTheScreenMissedTheBroadcast() throws Exception {
        for (String entry : new String[]{"xapk", "apk"}) {
            installAlphaAndBeta();
            Activity a = open(entry);
            click(a.findViewById(R.id.apkFileshow));
            click(row(a, "Alpha").findViewById(R.id.install_button));
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            // The screen stays paused across both the version change and the broadcast, and is
            // resumed only after them.
            system.callActivityOnPause(a);
            Fixtures.install(new String[][]{{"com.t3.alpha", "1.0"}});
            // This is set after Fixtures.install, so the package info read on resume carries this
            // update time.
            shadowOf(a.getPackageManager()).getInternalMutablePackageInfo("com.t3.alpha").lastUpdateTime = 1;
            a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.t3.alpha")));
            system.callActivityOnResume(a);
            Host.settle();
            // The entry is the failure message, so a failure names which screen failed.
            assertEquals(entry, "['Alpha' has been installed successfully!]", showing(a).toString());
            a.finish();
        }
    }

    /** The messages of the dialogs the screen itself shows (trackers of earlier tests' activities may show their own). */
    private static List<String> showing(Activity a) {
        List<String> showing = new ArrayList<>();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Climbs the ContextWrapper chain until it reaches an Activity. Every shown dialog's
            // context must lead to one, or the cast throws.
            Context owner = shown.getContext();
            while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            // Only this screen's dialogs that are still showing count. The dismissed spinner drops
            // out, and the list holds the single success message.
            if (owner == a && shown.isShowing()) showing.add(((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        }
        return showing;
    }

    @Test
    public void installActivityHandsAnApkToTheSystemInstallerAndRefusesOtherFiles() throws Exception {
        Application app = Host.prepare();
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        Fixtures.apk(new File(dir, "a.apk"), "com.t3.a", 1, "1", "A");
        Fixtures.zip(new File(dir, "notes.zip"), "a.txt", "a");
        Files.write(new File(dir, "broken.xapk").toPath(), "not a zip".getBytes());
        // Pairs of a file name and the status text InstallActivity must show: a plain APK, a valid
        // zip with no APK inside, and a file that is not a zip at all.
        String[] expected = {"a.apk", app.getString(R.string.installation_status_pending), "notes.zip", app.getString(R.string.error_unsupported_file_type),
                "broken.xapk", app.getString(R.string.installation_status_bad_apks)};
        for (int i = 0; i < expected.length; i += 2) {
            Uri picked = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", new File(dir, expected[i]));
            // Each file is opened the way a viewer would be, with ACTION_VIEW on a provider URI.
            Activity install = Host.start(new Intent(app, InstallActivity.class).setAction(Intent.ACTION_VIEW).setData(picked));
            assertEquals(expected[i + 1], ((TextView) install.findViewById(R.id.status_text)).getText().toString());
            Intent installer = shadowOf(app).getNextStartedActivity();
            // When no activity was started the URI becomes an empty string, which fails the check
            // below.
            String uri = installer == null ? "" : installer.getData().toString();
            // Only a.apk, the first pair, may reach the system installer, and it must go there by
            // its provider URI.
            assertEquals(i == 0, uri.startsWith(XApksActivityTest.PROVIDER) && uri.endsWith("/a.apk"));
        }
    }

    @Test
    public void backupNamesTheCopyAfterTheLabelAndTheFileType() throws Exception {
        Application app = Host.prepare();
        AppUtils.init(app);
        File root = Environment.getExternalStorageDirectory();
        File apk = Fixtures.apk(new File(root, "Download/a.apk"), "com.t3.a", 1, "1", "A");
        File xapk = Fixtures.zip(new File(root, "Download/b.xapk"), "b.apk", apk);
        // The copy is named from the label with some characters turned into "_". "My App! 2.0"
        // yields My_App__2.0 (the space and "!"), "Bé/ta" yields B__ta ("é" and "/"), and the
        // extension follows the source file's type.
        assertTrue(AppUtils.backupAPK(apk.getPath(), "My App! 2.0"));
        assertTrue(AppUtils.backupAPK(xapk.getPath(), "Bé/ta"));
        // A missing source returns false and leaves no copy behind.
        assertFalse(AppUtils.backupAPK(new File(root, "missing.apk").getPath(), "Gone"));
        // Equal lengths show that each file was copied whole.
        assertEquals(apk.length(), new File(root, "Xapk Installer/AppBackup/My_App__2.0.apk").length());
        assertEquals(xapk.length(), new File(root, "Xapk Installer/AppBackup/B__ta.xapk").length());
        assertFalse(new File(root, "Xapk Installer/AppBackup/Gone.apk").exists());
    }
}
