/*
 * Drives XAPKInstallService directly with the intents the package installer would send, one status
 * at a time, and records the local broadcasts it sends for ApksActivity. A pending user action
 * must start the confirmation activity in a new task with no broadcast. Each final status must
 * broadcast exactly once with the success flag and package name, show the matching toast and stop
 * the service. setUp registers the receiver on a freshly prepared app before each test.
 */
package installer.xapk.xapkinstaller.NXapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.Xapk.ApksActivity;

/** XAPKInstallService: what each session status the installer reports leads to. */
@RunWith(RobolectricTestRunner.class)
public class XAPKInstallServiceTest {
    private Application app;
    /**
     * Filled by the receiver from setUp; LocalBroadcastManager delivers on the main looper, so
     * entries appear only after report idles it.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(ApksActivity.ACTION_INSTALL_COMPLETE));
    }

    private XAPKInstallService report(int status, Intent extras) {
        // Adds the status to the given extras and addresses the intent to the service, as the
        // installer's status callback would.
        Intent intent = extras.setClass(app, XAPKInstallService.class).putExtra(PackageInstaller.EXTRA_STATUS, status);
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        XAPKInstallService service = Robolectric.buildService(XAPKInstallService.class, intent).create().startCommand(0, 1).get();
        // Idling the main looper delivers queued broadcasts and toasts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void pendingUserActionOpensConfirmation() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The confirmation intent travels in EXTRA_INTENT; it is started from a service context,
        // hence the FLAG_ACTIVITY_NEW_TASK check below.
        XAPKInstallService service = report(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(results.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void finalStatusesAreBroadcast() {
        // Each row holds an installer status, 1 if a success broadcast is expected and 0
        // otherwise, and the string expected as the toast.
        int[][] cases = {
                {PackageInstaller.STATUS_SUCCESS, 1, AppResources.string.installation_status_success},
                {PackageInstaller.STATUS_FAILURE_STORAGE, 0, AppResources.string.installation_status_insufficient_storage},
                {PackageInstaller.STATUS_FAILURE, 0, AppResources.string.installation_status_failed},
        };
        for (int[] c : cases) {
            // Cleared for each case, so results.size() counts only this status's broadcast.
            results.clear();
            XAPKInstallService service = report(c[0], new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.demo.app"));
            assertEquals(1, results.size());
            // The default passed is the opposite of the expected value, so a missing extra fails
            // the check instead of matching by default.
            assertEquals(c[1] == 1, results.get(0).getBooleanExtra(ApksActivity.EXTRA_STATUS, c[1] != 1));
            assertEquals("com.demo.app", results.get(0).getStringExtra(ApksActivity.EXTRA_PACKAGE_NAME));
            assertEquals(app.getString(c[2]), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // None of the final statuses may open an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
