package installer.xapk.xapkinstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Files the tests put on the device: real APKs made with Debian's aapt, and bundles. */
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
}
