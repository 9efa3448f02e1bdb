/*
 * One Robolectric test of the uninstaller's ad step. A single user app is selected and uninstall
 * is pressed. The test checks that a loading dialog fragment appears, that it goes away once no
 * interstitial shows up, and that the uninstall intent is still started.
 */
package installer.xapk.xapkinstaller.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.R;

@RunWith(RobolectricTestRunner.class)
public class UninstallerAdsTest {
    /** The uninstall waits for an interstitial; none loads, so the loading dialog goes and the uninstall still starts. */
    @Test
    public void uninstallRunsWhenNoAdLoads() throws Exception {
        Application app = Host.prepare();
        Host.wait = 1500;
        // The package is registered by hand with only a name and a label, and unlike the install
        // helper it has no sourceDir or APK file.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        Activity main = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.findViewById(R.id.uninstaller).performClick();
        UninstallerActivity screen = (UninstallerActivity) Host.startNext(main);
        RecyclerView list = screen.findViewById(R.id.appsRecyclerView);
        // Measuring and laying out the list creates its view holders, so position 0 has a holder
        // to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.findViewById(R.id.uninstallButton).performClick();
        // Forces the dialog's pending fragment transaction to run now, so the lookup by tag finds
        // it already added.
        screen.getSupportFragmentManager().executePendingTransactions();
        Fragment loading = screen.getSupportFragmentManager().findFragmentByTag("AdLoadingDialogTag");
        assertTrue(loading != null && loading.isAdded());
        Host.settle();
        // After settling, the same fragment instance must be detached.
        assertFalse(loading.isAdded());
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }
}
