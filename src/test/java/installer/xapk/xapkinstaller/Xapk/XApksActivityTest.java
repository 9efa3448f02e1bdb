/*
 * Tests of the XAPK list screen, plus the static helpers the file list tests share. open writes
 * the fixture files, opens a main screen entry, and stores app and root. items, names and row read
 * the screen's RecyclerView adapter; click and menu act and then settle; answerSession stands in
 * for the system installer's status report. Helpers that use app or root need open to have run
 * first in the same test.
 */
package installer.xapk.xapkinstaller.Xapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import installer.xapk.xapkinstaller.Fixtures;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.NXapk.XAPKInstallService;
import installer.xapk.xapkinstaller.R;

@RunWith(RobolectricTestRunner.class)
public class XApksActivityTest {
    /**
     * Prefix of FileProvider URIs for files under external storage. The data of started intents is
     * compared against this prefix plus the file's path.
     */
    static final String PROVIDER = "content://installer.xapk.xapkinstaller.provider/external_files/";
    /**
     * Set by each call to open.
     */
    static Application app;
    static File root;

    /** Puts APKs, a config split and XAPKs in Download and Documents, then opens MainScreen's entry. */
    static Activity open(String entry) throws Exception {
        app = Host.prepare();
        Host.wait = 1000;
        root = Environment.getExternalStorageDirectory();
        Fixtures.apk(new File(root, "Download/alpha.apk"), "com.t3.alpha", 1, "1.0", "Alpha");
        // A split says so in its manifest.
        Fixtures.apk(new File(root, "Download/config.xx.apk"), "com.t3.alpha", 1, "1.0\" split=\"config.xx", "Alpha");
        // Beta lies in Documents; the screen lists files from Documents as well as from Download.
        Fixtures.apk(new File(root, "Documents/beta.apk"), "com.t3.beta", 2, "2.0", "Beta");
        // Gamma's APK is written to the cache folder, which the list does not show. Only its bytes
        // go into gamma.xapk, once as the base APK and once as a config split.
        File gamma = Fixtures.apk(new File(app.getCacheDir(), "g.apk"), "com.t3.gamma", 3, "3.0", "Gamma");
        // gamma.xapk names its package in manifest.json, while delta.xapk below carries only an
        // APK named after its package.
        Fixtures.zip(new File(root, "Download/gamma.xapk"), "manifest.json", "{\"package_name\":\"com.t3.gamma\"}",
                "com.t3.gamma.apk", gamma, "config.xx.apk", gamma);
        Fixtures.zip(new File(root, "Documents/delta.xapk"), "com.t3.delta.apk",
                Fixtures.apk(new File(app.getCacheDir(), "d.apk"), "com.t3.delta", 4, "4.0", "Delta"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity main = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.findViewById(app.getResources().getIdentifier(entry, "id", app.getPackageName())).performClick();
        Host.settle();
        // startNext returns the activity started by the entry's click, which is the screen under
        // test.
        return Host.startNext(main);
    }

    static List<ApkItem> items(Activity a) {
        // getCurrentList gives the items in the order the adapter shows them, after any sort.
        return ((ApksListInstallAdapter) ((RecyclerView) a.findViewById(R.id.apk_list_recycler_view)).getAdapter()).getCurrentList();
    }

    static List<String> names(Activity a, boolean sorted) {
        List<String> names = new ArrayList<>();
        for (ApkItem item : items(a)) names.add(item.appName);
        // Sorted names serve membership checks that must not depend on the screen's order.
        if (sorted) Collections.sort(names);
        return names;
    }

    /** The row of the named file, bound as the list binds it. */
    static View row(Activity a, String name) {
        RecyclerView list = a.findViewById(R.id.apk_list_recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A holder of view type 0 is created and bound at the named item's position. The name must
        // be in the list, because indexOf returns -1 otherwise; a repeated name binds its first
        // row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, names(a, false).indexOf(name));
        return holder.itemView;
    }

    static void click(View view) throws Exception {
        view.performClick();
        Host.settle();
    }

    static void menu(Activity a, String name, int item) throws Exception {
        row(a, name).findViewById(R.id.more_options_button).performClick();
        // The row's more-options button opens a popup menu, and the item is run on the latest one.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        Host.settle();
    }

    static AlertDialog dialog() {
        // The latest dialog must be an androidx AlertDialog, or the cast throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Plays the system installer: the committed session (only it has a receiver) reports the status. */
    static void answerSession(int status) throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // The last session in getAllSessions is taken as the committed one and marked to succeed.
        shadowOf(installer).setSessionSucceeds(sessions.get(sessions.size() - 1).getSessionId());
        // The status goes into the next started service intent, which then starts
        // XAPKInstallService the way the system installer's report would.
        Intent result = shadowOf(app).getNextStartedService().putExtra(PackageInstaller.EXTRA_STATUS, status);
        Robolectric.buildService(XAPKInstallService.class, result).create().startCommand(0, 1);
        Host.settle();
    }

    @Test
    public void listsPlacedFilesAndHandsAnApkToTheSystemInstaller() throws Exception {
        Activity a = open("xapk");
        // Before the toggle only the two XAPKs are listed. After it the APKs join, and
        // config.xx.apk, a split of Alpha, adds no row of its own.
        assertEquals("[Delta, Gamma]", names(a, true).toString());
        click(a.findViewById(R.id.apkFileshow));
        assertEquals("[Alpha, Beta, Delta, Gamma]", names(a, true).toString());
        Fixtures.apk(new File(root, "Download/eps.apk"), "com.t3.eps", 1, "1", "Eps");
        // A file written after opening appears once the refresh button is clicked.
        click(a.findViewById(R.id.fab_refresh));
        assertTrue(names(a, true).contains("Eps"));

        click(row(a, "Alpha").findViewById(R.id.install_button));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install button hands the file to the system installer as ACTION_VIEW on its provider
        // URI.
        assertEquals(PROVIDER + "Download/alpha.apk", install.getData().toString());
    }

    @Test
    public void rowMenuSharesShowsDetailsBacksUpAndDeletes() throws Exception {
        Activity a = open("xapk");
        menu(a, "Gamma", R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the send intent, whose stream is the bundle's provider URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(PROVIDER + "Download/gamma.xapk", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        menu(a, "Gamma", R.id.action_details);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("Package: com.t3.gamma"));

        menu(a, "Gamma", R.id.action_backup);
        // Backup copies the bundle under its label, keeping its .xapk type.
        assertEquals(new File(root, "Download/gamma.xapk").length(), new File(root, "Xapk Installer/AppBackup/Gamma.xapk").length());

        menu(a, "Delta", R.id.action_delete);
        // Delete waits for the confirm button; after it, both the file and its row are gone.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(root, "Documents/delta.xapk").exists());
        assertEquals("[Gamma]", names(a, true).toString());
    }

    @Test
    public void pickedBundleIsInstalledByInstallActivity() throws Exception {
        Activity a = open("xapk");
        shadowOf(a).clickMenuItem(R.id.manual_install);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        Uri picked = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", new File(root, "Download/gamma.xapk"));
        // The picker's answer carries the bundle's URI and a read grant, as a document picker
        // gives.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Activity install = Host.startNext(a);
        Host.settle();
        // InstallActivity's status text turns to success after the session reports STATUS_SUCCESS.
        answerSession(PackageInstaller.STATUS_SUCCESS);
        assertEquals(app.getString(R.string.installation_status_success),
                ((TextView) install.findViewById(R.id.status_text)).getText().toString());
    }
}
