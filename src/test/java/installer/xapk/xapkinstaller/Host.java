package installer.xapk.xapkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import installer.xapk.xapkinstaller.stubs.RatesServer;

/** The Android host's part, shared by the start and the tests. */
public final class Host {
    /** How long each settle lets pass, in ms: -Dwait, 3000 by default; a test may shorten it after prepare. */
    public static long wait;

    private Host() {
    }

    /** Grants the manifest's permissions, installs and all-files access, and lets the app bind its own services. */
    public static Application prepare() throws Exception {
        System.setProperty("exchange.rates.url", RatesServer.start());
        wait = Long.getLong("wait", 3000);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // On a device the public folders (Download, Documents...) lie in the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ShadowEnvironment.addExternalDir("primary");
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (ServiceInfo service : info.services) {
            if (service.permission != null) continue; // bound by the system only
            Service instance = Robolectric.setupService(Class.forName(service.name).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.name), instance.onBind(new Intent()));
        }
        // FileProvider keeps the storage roots of an earlier sandbox in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return app;
    }

    /** Starts the activity an intent names, as Android would. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the next activity the app asked for, if it is one of the app's own. */
    public static Activity startNext(Activity top) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(top.getPackageName())) return null;
        return start(next);
    }

    /** Lets time pass, background work finish and its results reach the main thread, as a device would. */
    public static void settle() throws InterruptedException {
        for (long t = 0; t < wait; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
