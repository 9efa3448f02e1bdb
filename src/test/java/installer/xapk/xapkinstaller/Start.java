package installer.xapk.xapkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import installer.xapk.xapkinstaller.stubs.RatesServer;

/**
 * The README's start: does the Android host's part under Robolectric and no more. It grants the
 * manifest's permissions (all-files access too) as a user would, lets the app bind its own services, copies -Dstorage=DIR (if given) into the device's
 * external storage, starts the launcher activity, taps the views named by -Dtap=a,b,... (view id
 * names) in order, starting each activity a tap starts, then prints the texts on the top screen
 * and writes its picture to target/screen.png.
 * Run: mvn -B test -Dtest=Start -Dtap=appmaneger
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.setProperty("exchange.rates.url", RatesServer.start());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowEnvironment.addExternalDir("primary");
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PackageInfo services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : services.services) {
            if (service.permission != null) continue; // bound by the system only
            Service instance = Robolectric.setupService(Class.forName(service.name).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.name), instance.onBind(new Intent()));
        }
        String storage = System.getProperty("storage", "");
        if (!storage.isEmpty()) copyTree(Paths.get(storage), android.os.Environment.getExternalStorageDirectory().toPath());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = start(launch);
        Dialog dialog = null;
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) continue;
            View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            View view = root.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            if (view == null) throw new IllegalArgumentException("no view with id " + name + " on " + top.getClass().getName());
            view.performClick();
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                top = start(next);
                dialog = null;
            } else {
                Dialog latest = ShadowDialog.getLatestDialog();
                dialog = latest != null && latest.isShowing() ? latest : null;
                if (next != null) System.out.println("started outside the app: " + next);
            }
        }
        View shown = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        System.out.println("== " + top.getClass().getName() + (dialog != null ? " (dialog)" : ""));
        printTexts(shown);
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets background work finish and its results reach the main thread, as a device would. */
    private static void settle() throws InterruptedException {
        long wait = Long.getLong("wait", 3000);
        for (long t = 0; t < wait; t += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
