/*
 * Drives the app from a JUnit test with no device: Host prepares the application, the optional
 * storage tree is copied in, and the launcher activity is started. Each tap name is turned into a
 * resource id and clicked in whichever window is current. That window is either the top activity's
 * or a dialog still showing after the last tap. After each click Host settles the app, and then
 * either a newly started activity becomes the top or the latest showing dialog is taken. The final
 * window's visible texts are printed depth first, and its drawing is saved as a PNG.
 */
package installer.xapk.xapkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The README's start: does the Android host's part under Robolectric (Host) and no more. It
 * copies -Dstorage=DIR (if given) into the device's external storage, starts the launcher
 * activity, taps the views named by -Dtap=a,b,... (view id names) in order, starting each
 * activity a tap starts, then prints the texts on the top screen and writes its picture to
 * target/screen.png. Run: mvn -B test -Dtest=Start -Dtap=appmaneger
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = Host.prepare();
        String storage = System.getProperty("storage", "");
        // An empty property, the default, skips the copy; otherwise the tree lands under the
        // device's external storage root, so DIR/Download/a.apk becomes Download/a.apk there.
        if (!storage.isEmpty()) copyTree(Paths.get(storage), android.os.Environment.getExternalStorageDirectory().toPath());

        Activity top = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Dialog dialog = null;
        // With no -Dtap the split gives one empty name, which the check below skips, so only the
        // launcher screen is shown; "a,,b" likewise taps just a and b.
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) continue;
            // While a dialog is showing, ids are looked up in its window, since its views are not
            // in the activity's window.
            View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            View view = root.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            // The message names the current activity so a mistyped or off-screen id can be traced.
            if (view == null) throw new IllegalArgumentException("no view with id " + name + " on " + top.getClass().getName());
            view.performClick();
            Host.settle();
            // The next started intent is peeked before startNext so it is still known when no
            // activity comes back, and it is reported below.
            Intent next = shadowOf(app).peekNextStartedActivity();
            Activity started = Host.startNext(top);
            if (started != null) {
                top = started;
                // A new activity replaces the screen, so a dialog from the previous one no longer
                // counts.
                dialog = null;
            } else {
                Dialog latest = ShadowDialog.getLatestDialog();
                // A dismissed dialog is ignored, so a tap that closes a dialog sends later lookups
                // back to the activity.
                dialog = latest != null && latest.isShowing() ? latest : null;
                if (next != null) System.out.println("started outside the app: " + next);
            }
        }
        View shown = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        System.out.println("== " + top.getClass().getName() + (dialog != null ? " (dialog)" : ""));
        printTexts(shown);
        // The picture takes the laid-out size of the shown window.
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect; target/ must exist, as
            // FileOutputStream does not create folders.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Returning before the children means a view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Files.walk yields a directory before its contents, so each folder exists before files are
     * copied into it; the root maps to the target itself, and existing files are replaced.
     */
    private static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string rather than a Path, which keeps this
                // working when the two paths belong to different file systems.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
