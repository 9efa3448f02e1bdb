/*
 * Tests for the main screen's entry buttons, and for two things screens rely on even without the
 * main screen: ToastUtil messages and the fixed ids in AppResources. The entry test starts the
 * launcher activity and clicks each button, looked up by its id name. The restore test empties
 * ToastUtil's static context through reflection and puts it back afterwards.
 */
package installer.xapk.xapkinstaller.Xapk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.uninstaller.UninstallerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void eachEntryStartsItsScreen() throws Exception {
        Application app = Host.prepare();
        Activity main = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String p = "installer.xapk.xapkinstaller.";
        // Each pair is the id name of a main screen button and the class name of the activity that
        // button must start.
        String[][] entries = {{"xapk", p + "Xapk.XApksActivity"}, {"apk", p + "Xapk.ApksActivity"},
                {"xapkop", p + "NXapk.XapkMain"}, {"apkFilePicker", p + "WithoutApkExport.Xapk.XApksActivity"},
                {"backup", p + "Xapk.BackupActivity"}, {"appmaneger", p + "appmanager.AppManegerActivity"},
                {"uninstaller", p + "uninstaller.UninstallerActivity"}, {"cacheclener", p + "appcache.MainActivity"}};
        for (String[] entry : entries) {
            main.findViewById(app.getResources().getIdentifier(entry[0], "id", app.getPackageName())).performClick();
            // getNextStartedActivity takes one started intent per call, so each click is matched
            // with the start it caused. The id name labels any failure.
            assertEquals(entry[0], entry[1], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Android restores a screen in a new process without MainScreen: the screen's own messages still show. */
    @Test
    public void screenRestoredWithoutMainScreenShowsItsMessages() throws Exception {
        Application app = Host.prepare();
        Field context = ToastUtil.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        Object before = context.get(null);
        context.set(null, null); // the new process: no screen has run init yet
        try {
            Activity uninstaller = Host.start(new Intent(app, UninstallerActivity.class));
            uninstaller.findViewById(AppResources.id.uninstallButton).performClick(); // with nothing selected
            Host.settle();
            assertEquals("No apps selected for uninstallation", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring the saved value keeps the cleared static from reaching later tests in the
            // same process.
            context.set(null, before);
        }
    }

    /** AppResources' numbers are the packaged ones (public.xml pins them). */
    @Test
    public void appResourcesNameThePackagedResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Resolving each constant back to its type and entry name shows that it points at the
        // packaged resource of that name.
        assertEquals("layout/activity_main_screen", res.getResourceTypeName(AppResources.layout.activity_main_screen) + "/" + res.getResourceEntryName(AppResources.layout.activity_main_screen));
        assertEquals("premiumButton", res.getResourceEntryName(AppResources.id.premiumButton));
        assertEquals("installation_status_success", res.getResourceEntryName(AppResources.string.installation_status_success));
        assertEquals("AppTheme.NoActionBar", res.getResourceEntryName(AppResources.style.AppTheme_NoActionBar));
        assertEquals("xapks_menu", res.getResourceEntryName(AppResources.menu.xapks_menu));
    }
}
