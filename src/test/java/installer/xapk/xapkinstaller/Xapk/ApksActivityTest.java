/*
 * A Robolectric test of the APK list screen built on static helpers of XApksActivityTest in this
 * package. It opens the screen with "apk", checks the app names listed before and after
 * apkFileshow is tapped, then installs the Gamma bundle from its row. When the session is answered
 * with STATUS_FAILURE_ABORTED, a toast naming the app must report the failure.
 */
package installer.xapk.xapkinstaller.Xapk;

import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.answerSession;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.click;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.names;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.open;
import static installer.xapk.xapkinstaller.Xapk.XApksActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import installer.xapk.xapkinstaller.R;

@RunWith(RobolectricTestRunner.class)
public class ApksActivityTest {

    @Test
    public void listsApksAndInstallsABundleThroughACommittedSession() throws Exception {
        Activity a = open("apk");
        assertEquals("[Alpha, Beta]", names(a, true).toString());
        click(a.findViewById(R.id.apkFileshow));
        assertEquals("[Alpha, Beta, Delta, Gamma]", names(a, true).toString());

        click(row(a, "Gamma").findViewById(R.id.install_button));
        // Aborting the session takes the failure path, which the toast below checks.
        answerSession(PackageInstaller.STATUS_FAILURE_ABORTED);
        assertTrue(ShadowToast.showedToast("Gamma installation failed."));
    }
}
