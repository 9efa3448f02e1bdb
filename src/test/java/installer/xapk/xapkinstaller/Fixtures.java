package installer.xapk.xapkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests put on the device: real APKs made with Debian's aapt, bundles, installed packages. */
public final class Fixtures {
    private Fixtures() {
    }

    /** A real APK of the package (versionName may be null). */
    public static File apk(File out, String pkg, int versionCode, String versionName, String label) throws Exception {
        out.getParentFile().mkdirs();
        // Debian's aapt takes the manifest only under its own name.
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\""
                + (versionName == null ? "" : " android:versionName=\"" + versionName + "\"")
                + "><application android:label=\"" + label + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed for " + pkg);
        return out;
    }

    /** A zip (.xapk, .apks, .apkm) of entries given as name, then a File or a String. */
    public static File zip(File out, Object... entries) throws Exception {
        out.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                zip.write(content instanceof File ? Files.readAllBytes(((File) content).toPath())
                        : ((String) content).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out;
    }

    /** Installs each package {name, versionName} as the system does, with a launcher activity.Main. */
    public static void install(String[][] installed) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] app : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.versionName = app[1];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            pm.installPackage(info);
            ComponentName main = new ComponentName(app[0], app[0] + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }
}
