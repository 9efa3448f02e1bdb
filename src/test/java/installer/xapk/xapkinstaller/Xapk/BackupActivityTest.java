/*
 * Robolectric tests for the backup screen, opened from the launcher's backup button. setUp creates
 * alpha.apk and a gamma.xapk under Download, and each test first backs them up with AppUtils. With
 * all-files access the backups go to the app's own folder; without it they go through a folder
 * picked via the Docs provider. installShareDelete then checks install, share and delete on the
 * listed backups. The public static helpers assertSameContent, row and tapRow are also used by the
 * files screen tests, to tap rows and check FileProvider URIs.
 */
package installer.xapk.xapkinstaller.Xapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.Fixtures;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.Model.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    private Application app;
    /**
     * Paths of the two source files in Download that the tests back up.
     */
    private String alpha, gamma;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        Host.wait = 800;
        AppUtils.init(app);
        File src = new File(Environment.getExternalStorageDirectory(), "Download");
        alpha = Fixtures.apk(new File(src, "alpha.apk"), "com.t4.alpha", 1, "1.0", "Alpha").getPath();
        // The bundle's manifest gives the package com.t4.gamma and the name Gamma; its APK comes
        // from a cache-dir fixture.
        gamma = Fixtures.zip(new File(src, "gamma.xapk"), "manifest.json", "{\"package_name\":\"com.t4.gamma\",\"name\":\"Gamma\"}",
                "com.t4.gamma.apk", Fixtures.apk(new File(app.getCacheDir(), "g.apk"), "com.t4.gamma", 3, "3.0", "Gamma")).getPath();
    }

    /** All-files access: the .apk and .xapk backups the files screens made are listed, installed, shared, deleted. */
    @Test
    public void listsInstallsSharesAndDeletesBackups() throws Exception {
        // Both backups must report success before the screen is opened, so the screen's first scan
        // lists them.
        assertTrue(AppUtils.backupAPK(alpha, "Alpha") && AppUtils.backupAPK(gamma, "Gamma"));
        Activity screen = open();
        // Each backup is named from the label passed in and keeps its source's extension.
        assertEquals("[Alpha.apk, Gamma.xapk]", new TreeSet<>(names(screen)).toString());
        File backup = new File(Environment.getExternalStorageDirectory(), "Xapk Installer/AppBackup/Alpha.apk");
        installShareDelete(screen, backup);
    }

    /** Without it the screen asks for a folder and works the same way on the backups in the folder's AppBackup. */
    @Test
    public void asksForAFolderAndListsItsBackups() throws Exception {
        Uri picked = pickableFolder("picked");
        // Backups made through the tree URI go into an AppBackup folder inside it, as the path
        // checked below shows.
        assertTrue(AppUtils.backupAPKWithSAF(app, alpha, "Alpha", picked) && AppUtils.backupAPKWithSAF(app, gamma, "Gamma", picked));
        Activity screen = open();
        // Without all-files access the screen asks for a folder on open, and the picker is
        // answered with the same tree.
        answerPicker(screen, picked);
        assertEquals("[Alpha.apk, Gamma.xapk]", new TreeSet<>(names(screen)).toString());
        installShareDelete(screen, new File(Docs.base, "picked/AppBackup/Alpha.apk"));
    }

    /** A cancelled pick stops the spinner and shows the empty message without asking again; a picked folder without backups gets its AppBackup folder and shows it too. */
    @Test
    public void emptyFolderShowsItsMessage() throws Exception {
        Uri empty = pickableFolder("empty");
        Activity screen = open();
        // The controller is read from the shadow's field so the activity can be paused and resumed
        // around the result, as when it sits behind the picker.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        controller.pause();
        // RESULT_CANCELED stands for backing out of the folder picker.
        shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        controller.resume();
        Host.settle();
        // Nothing new was started, so the cancel did not open the picker again.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(((SwipeRefreshLayout) screen.findViewById(AppResources.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(View.VISIBLE, screen.findViewById(AppResources.id.emptyView).getVisibility());

        screen.finish();
        // A fresh screen makes a fresh picker request, answered here with the empty folder.
        screen = open();
        answerPicker(screen, empty);
        TextView message = screen.findViewById(AppResources.id.emptyView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(AppResources.string.no_backups), message.getText().toString());
        // The screen created AppBackup inside the picked folder through the provider's create
        // call.
        assertTrue(new File(Docs.base, "empty/AppBackup").isDirectory());
    }

    private Activity open() throws Exception {
        Activity main = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.findViewById(AppResources.id.backup).performClick();
        Activity screen = Host.startNext(main);
        assertTrue(screen instanceof BackupActivity);
        return screen;
    }

    /** Takes all-files access away and serves a folder the picker can answer with. */
    private Uri pickableFolder(String name) {
        // MODE_ERRORED on the manage-storage op takes all-files access away, which sends the
        // screen to the folder picker.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // base is static and is set before the provider is built, since every provider call
        // resolves ids under it.
        Docs.base = new File(app.getFilesDir(), "docs");
        new File(Docs.base, name).mkdirs();
        // Registers Docs under the authority t4.docs, which the tree URI below names.
        Robolectric.buildContentProvider(Docs.class).create("t4.docs");
        // The document id is the folder's path under base, so "picked" maps to docs/picked.
        return DocumentsContract.buildTreeDocumentUri("t4.docs", name);
    }

    private void answerPicker(Activity screen, Uri tree) throws Exception {
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A second started activity would mean the picker was asked for twice.
        assertNull(shadowOf(app).getNextStartedActivity()); // one picker
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        Host.settle();
    }

    /** The installer and the share get a FileProvider URI of the backup's content; delete removes it from disk and list; the .xapk left installs. */
    private void installShareDelete(Activity screen, File backup) throws Exception {
        // Menu id 0 taps install, whose intent carries the APK MIME type.
        Intent install = act(screen, backup.getName(), 0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertSameContent(backup, install.getData());
        Intent share = act(screen, backup.getName(), AppResources.id.action_share);
        // The share is a chooser, so the stream sits on the wrapped EXTRA_INTENT.
        assertSameContent(backup, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        act(screen, backup.getName(), AppResources.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(backup.exists());
        // After Alpha.apk is deleted only the bundle is left.
        assertEquals("[Gamma.xapk]", names(screen).toString());
        act(screen, "Gamma.xapk", 0);
        // A bundle starts no activity; instead a toast is shown and one installer session is
        // opened.
        assertEquals("Installation started for Gamma.xapk", ShadowToast.getTextOfLatestToast());
        assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    /** The URI is the app's FileProvider's and reads back the file's bytes. */
    public static void assertSameContent(File file, Uri uri) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The authority must be the package name plus ".provider", and the bytes read through it
        // must equal the file's.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    private static List<String> names(Activity screen) {
        List<String> out = new ArrayList<>();
        // Names come from the adapter's current list, in its order.
        RecyclerView list = screen.findViewById(AppResources.id.recyclerView);
        for (ApkItem item : ((ApksListInstallAdapter) list.getAdapter()).getCurrentList()) out.add(item.file.getName());
        return out;
    }

    private Intent act(Activity screen, String name, int menuId) throws Exception {
        return tapRow(screen.findViewById(AppResources.id.recyclerView), names(screen).indexOf(name), menuId);
    }

    /** The row at the position, laid out on screen. */
    public static View row(RecyclerView list, int position) {
        // Scrolling brings the row on screen, and idling the main looper for a simulated second
        // lets frames lay it out; without that layout findViewHolderForAdapterPosition can return
        // null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets frames lay the rows out
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row's install button (menuId 0) or an entry of its menu; returns the activity it started. */
    public static Intent tapRow(RecyclerView list, int position, int menuId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        View row = row(list, position);
        // Menu id 0 means the install button; any other id is looked up in the row's popup menu.
        if (menuId == 0) {
            row.findViewById(AppResources.id.install_button).performClick();
        } else {
            row.findViewById(AppResources.id.more_options_button).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The item is handed to the popup's own listener, so the screen handles it as if the
            // user had picked it.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuId));
        }
        Host.settle();
        // Null when the tap started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The documents of a picked folder: the ids in a tree URI are paths under base. */
    public static class Docs extends ContentProvider {
        /**
         * Set by pickableFolder; a document id such as picked/AppBackup names
         * base/picked/AppBackup.
         */
        static File base;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            File doc = new File(base, DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(columns);
            // A URI ending in /children lists the folder's entries; any other URI gives one row if
            // the file exists and an empty cursor if not.
            for (File f : uri.getPath().endsWith("/children") ? doc.listFiles() : doc.exists() ? new File[]{doc} : new File[0]) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Only the requested columns are filled, and any other column stays null.
                    switch (columns[i]) {
                        // Each row's id is its path relative to base, so ids round-trip through
                        // getDocumentId.
                        case Document.COLUMN_DOCUMENT_ID: row[i] = base.toPath().relativize(f.toPath()).toString(); break;
                        case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                        case Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        case Document.COLUMN_SIZE: row[i] = f.length(); break;
                        case Document.COLUMN_LAST_MODIFIED: row[i] = f.lastModified(); break;
                        // Files and folders report the same flags.
                        case Document.COLUMN_FLAGS: row[i] = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE; break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /** DocumentsContract's create and delete calls. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            // Any method other than delete is handled as a create.
            if (method.equals("android:deleteDocument")) {
                new File(base, id).delete();
                return out;
            }
            // The new document's id is the parent id plus its display name; for example, picked
            // and AppBackup give picked/AppBackup.
            String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // A folder MIME type makes a directory and any other type an empty file; a name
                // that already exists is left as it is.
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? new File(base, child).mkdir() : new File(base, child).createNewFile();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // The returned URI carries the child id under the same tree, so later calls on it
            // resolve to the new file.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, child));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The caller's mode string, such as "r" or "w", is parsed into open flags for the file
            // behind the document id.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
