/*
 * Holds the metadata read from one APK or XAPK file on disk, along with mutable install details
 * for the same package. Both the scan and each list row's bind fill those details through
 * setInstallationInfo. needsUpdate and the row's status text then read them.
 */
package installer.xapk.xapkinstaller.WithoutApkExport.Xapk;

import android.graphics.drawable.Drawable;

import java.io.File;

public class ApkItem {
    public final String appName;
    public final String packageName;
    public final String versionName;
    public final String versionCode;
    public final Drawable icon;
    public final File file;
    public String fileType;
    public final long fileSize;
    public final String formattedSize;
    public boolean isInstalled;
    public String installedVersion;
    public long installDate; // timestamp
    public ApkItem(String appName, String packageName, String versionName,
                   String versionCode, Drawable icon, File file, String fileType,
                   long fileSize, String formattedSize) {
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.icon = icon;
        this.file = file;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.formattedSize = formattedSize;
        this.isInstalled = false;
        this.installedVersion = null;
        this.installDate = 0;
    }

    /**
     * Returns "v" plus versionName, e.g. "v2.1.0"; a null or empty versionName gives "Unknown".
     */
    public String getDisplayVersion() {
        if (versionName != null && !versionName.isEmpty()) {
            return "v" + versionName;
        }
        return "Unknown";
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFormattedSize() {
        return formattedSize;
    }

    /**
     * Overwrites all three install fields together; callers pass false, null and 0 when the
     * package is not installed.
     */
    public void setInstallationInfo(boolean isInstalled, String installedVersion, long installDate) {
        this.isInstalled = isInstalled;
        this.installedVersion = installedVersion;
        this.installDate = installDate;
    }

    /**
     * True only when the package is installed with a known version string that differs from this
     * file's versionName, e.g. installed "1.0" against file "1.1". Any difference counts, with no
     * ordering of versions, and a null versionName against an installed version also gives true.
     */
    public boolean needsUpdate() {
        if (!isInstalled || installedVersion == null) {
            return false;
        }

        // Simple version comparison
        return !installedVersion.equals(versionName);
    }

}
