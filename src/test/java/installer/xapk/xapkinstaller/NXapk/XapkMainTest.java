/*
 * Runs the bundle list screen end to end on the Robolectric host: files are made in the public
 * Downloads folder, the screen is opened from the launcher, a row is tapped, and the installer's
 * status is fed back to XAPKInstallService. Two shadows take over parts of the package installer:
 * RefusingInstaller can fail session creation, and RecordingSession counts the bytes streamed into
 * each split and notes any write made on the main thread. Their static state is reset by the
 * tests. The checks cover which files are listed, what goes into the session, the result
 * broadcast, and the toasts for broken bundles and refused sessions.
 */
package installer.xapk.xapkinstaller.NXapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.Fixtures;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.Xapk.ApksActivity;

/** XapkMain, opened from MainScreen's xapkop entry: lists the bundles in Downloads and installs the one tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XapkMainTest.RecordingSession.class, XapkMainTest.RefusingInstaller.class})
public class XapkMainTest {

    /** The host's installer, which can refuse new sessions as a device does when it has too many. */
    @Implements(PackageInstaller.class)
    public static class RefusingInstaller extends ShadowPackageInstaller {
        /**
         * Static so a test can switch it on around a single open and tap; the test's finally block
         * turns it off again so later tests get sessions.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected int createSession(PackageInstaller.SessionParams params) throws IOException {
            // createSession declares IOException, so the screen sees the same kind of failure a
            // device with too many sessions gives.
            if (refuse) throw new IOException("Too many active sessions");
            // Otherwise the stock shadow runs, which also records the session for getAllSessions.
            return super.createSession(params);
        }
    }

    /** The host's session, also noting the bytes written under each split name and whether any was written on the UI thread. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Keyed by split name and shared by every session, so each test clears it before use.
         */
        public static final Map<String, Long> written = new HashMap<>();
        static boolean onMainThread;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Storing 0 first means a split that is opened but never written still appears, with a
            // zero count.
            written.put(name, 0L);
            // OR-ed in, so a single write on the main thread marks the whole run.
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // Only the single-byte write is overridden; FilterOutputStream routes its array writes
            // through it byte by byte, so every byte is counted and a 2,000-byte APK ends at
            // 2,000.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) throws IOException {
                    written.merge(name, 1L, Long::sum);
                    out.write(b);
                }
            };
        }
    }

    private Application app;
    private Activity screen;
    // Resolved when the test instance is built; Host.prepare later makes this folder's parent the
    // external storage root.
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private RecyclerView open() throws Exception {
        // Goes through the launcher, clicks the xapkop entry and starts the activity it asked for;
        // startNext gives null if that activity is not one of the app's own.
        Activity main = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.findViewById(AppResources.id.xapkop).performClick();
        // Kept in a field so a test can later check that the screen is still open.
        screen = Host.startNext(main);
        return screen.findViewById(AppResources.id.xapk_recyclerview);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads only attached child views, so the names are those of rows laid out on screen, in
        // display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(AppResources.id.xapk_name)).getText().toString());
        }
        return names;
    }

    private void tap(RecyclerView list, int row) throws Exception {
        // findViewHolderForAdapterPosition is null for a row that is not laid out.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Gives the extraction and session writes time to finish off the main thread.
        Host.settle();
    }

    @Test
    public void installsTappedBundleAndReportsResult() throws Exception {
        app = Host.prepare();
        RecordingSession.written.clear();
        RecordingSession.onMainThread = false;
        // Base and split come from the same manifest, so both are valid APKs of com.demo.alpha
        // labelled Alpha.
        File base = Fixtures.apk(new File(app.getCacheDir(), "in/base.apk"), "com.demo.alpha", 3, "1.2", "Alpha");
        File split = Fixtures.apk(new File(app.getCacheDir(), "in/config.apk"), "com.demo.alpha", 3, "1.2", "Alpha");
        // The expected map below shows that only the two .apk entries of this xapk reach the
        // session, not manifest.json.
        Fixtures.zip(new File(downloads, "alpha.xapk"), "base.apk", base, "config.arm64_v8a.apk", split, "manifest.json", "{}");
        // beta.apkm holds text named base.apk, gamma.apks keeps its base under splits/, delta.xapk
        // sits in a subfolder, and plain.apk and notes.txt are not bundles; only the three
        // top-level bundles may be listed.
        Fixtures.zip(new File(downloads, "beta.apkm"), "base.apk", "not an apk");
        Fixtures.zip(new File(downloads, "gamma.apks"), "splits/base.apk", base);
        Fixtures.zip(new File(downloads, "old/delta.xapk"), "base.apk", base);
        Files.copy(base.toPath(), new File(downloads, "plain.apk").toPath());
        Files.write(new File(downloads, "notes.txt").toPath(), "x".getBytes());
        List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(ApksActivity.ACTION_INSTALL_COMPLETE));

        RecyclerView list = open();
        assertEquals(Arrays.asList("alpha.xapk", "beta.apkm", "gamma.apks"), names(list));

        tap(list, 0);
        // Exactly one session exists, for the tapped bundle.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        Map<String, Long> expected = new HashMap<>();
        expected.put("base.apk", base.length());
        expected.put("config.arm64_v8a.apk", split.length());
        // Each split is streamed whole under its entry name, and none of the writing happens on
        // the UI thread.
        assertEquals(expected, RecordingSession.written);
        assertFalse(RecordingSession.onMainThread);
        // The commit sends the session's status to the service; Android fills in the status.
        Intent status = shadowOf(app).getNextStartedService();
        assertEquals(XAPKInstallService.class.getName(), status.getComponent().getClassName());
        assertTrue(results.isEmpty());
        Robolectric.buildService(XAPKInstallService.class,
                status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra(ApksActivity.EXTRA_STATUS, false));
        assertEquals("com.demo.alpha", results.get(0).getStringExtra(ApksActivity.EXTRA_PACKAGE_NAME));
        // Alpha is the application label written into the base APK's manifest.
        assertEquals("Alpha", results.get(0).getStringExtra(ApksActivity.EXTRA_APP_NAME));

        // A bundle whose APK cannot be read names no app, not the one installed before it.
        tap(list, 1);
        // Start id 2 for this second command; STATUS_FAILURE_INVALID is the status given for the
        // unreadable APK.
        Robolectric.buildService(XAPKInstallService.class, shadowOf(app).getNextStartedService()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, results.get(1).getStringExtra(ApksActivity.EXTRA_PACKAGE_NAME));
        assertEquals(null, results.get(1).getStringExtra(ApksActivity.EXTRA_APP_NAME));
    }

    @Test
    public void brokenBundlesEndInTheirError() throws Exception {
        app = Host.prepare();
        // broken.xapk holds plain text, while noapk.apks is a valid zip with no APK in it.
        File broken = new File(downloads, "broken.xapk");
        downloads.mkdirs();
        Files.write(broken.toPath(), "not a zip".getBytes());
        Fixtures.zip(new File(downloads, "noapk.apks"), "readme.txt", "hi");
        // Takes the message zip4j gives for the same file, so the expected toast follows the
        // library's wording instead of fixed text.
        String why = null;
        try (ZipFile zip = new ZipFile(broken)) {
            zip.getFileHeaders();
        } catch (ZipException e) {
            why = e.getMessage();
        }
        RecyclerView list = open();
        String badApks = app.getString(AppResources.string.installation_status_bad_apks);

        tap(list, 0);
        // showedToast searches every toast, so it finds the extraction error even though the
        // bad-APKs toast comes after it and is the latest.
        assertTrue(ShadowToast.showedToast("Extraction failed: " + why));
        assertEquals(badApks, ShadowToast.getTextOfLatestToast());
        // Reset so the next check cannot see toasts left over from the first tap.
        ShadowToast.reset();
        tap(list, 1);
        assertEquals(badApks, ShadowToast.getTextOfLatestToast());
        // Neither broken bundle got as far as creating a session.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // A good bundle the installer refuses a session for ends in the aborted message.
        Fixtures.zip(new File(downloads, "good.apks"), "base.apk", Fixtures.apk(new File(app.getCacheDir(), "g.apk"), "com.demo.g", 1, "1", "G"));
        RefusingInstaller.refuse = true;
        try {
            // Reopened so the list picks up the newly written good.apks, whose row is then found
            // by name instead of position.
            list = open();
            tap(list, names(list).indexOf("good.apks"));
        } finally {
            RefusingInstaller.refuse = false;
        }
        assertEquals(app.getString(AppResources.string.installation_status_aborted), ShadowToast.getTextOfLatestToast());
        // The screen stays open after the abort.
        assertFalse(screen.isFinishing());
    }
}
