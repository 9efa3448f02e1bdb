/*
 * Holds one APK or XAPK file's metadata for display and for install bookkeeping, and turns raw
 * values into display strings such as sizes, dates and version labels. Equality and hashing use
 * the package name plus the file path, so two items for the same package at different paths stay
 * distinct. The icon Drawable is transient, so encodeIconToBase64 must run before serialization if
 * the icon is to survive. getIcon then restores it lazily, first from that Base64 copy and
 * otherwise by reading the file again. Install state is written by setInstallationInfo or
 * recordInstallAttempt and read by needsUpdate and the formatted date getters.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import installer.xapk.xapkinstaller.Model.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ApkItem implements Serializable {

    // Basic fields
    public String appName;
    public String packageName;
    public String versionName;
    public long versionCode;
    public File file;
    public String fileType;

    // App metadata
    public long size; // File size in bytes
    public boolean isInstalled; // Installation status
    public boolean isSystemApp; // System app flag
    public String installedVersion; // Version of installed app
    public long installDate; // Installation timestamp
    public String filePath; // Full file path
    public long lastModified; // File last modified timestamp
    public String category; // App category (optional)
    public String developerName; // Developer info (optional)
    public String description; // App description (optional)
    public String permissions; // Required permissions (optional)
    public boolean hasNativeCode; // Has native libraries
    public int minSdkVersion; // Minimum Android version
    public int targetSdkVersion; // Target Android version

    // Icon handling - store as Base64 instead of Drawable
    public transient Drawable icon; // Transient - won't be serialized
    /**
     * Filled only by encodeIconToBase64 and read by getIcon. Unlike icon it is serialized, so it
     * is the only way the icon survives serialization.
     */
    private String iconBase64; // Stored icon data

    // Installation tracking
    public String appSignature; // App signature
    public int installCount; // Number of times installed
    public long lastInstallAttempt; // Last installation attempt timestamp
    public boolean installationSuccessful; // Whether last installation was successful
    public String lastInstallError; // Last installation error message

    // Default constructor
    public ApkItem() {
        // Placeholder identity: file and filePath stay null, so reloadIconFromFile finds nothing,
        // and equals compares the placeholder package name with a null path.
        this.appName = "Unknown";
        this.packageName = "unknown.package";
        this.versionName = "";
        this.versionCode = 0;
        this.size = 0;
        this.isInstalled = false;
        // The 21 and 33 defaults match the fallbacks used by getMinSdkVersion and
        // getTargetSdkVersion.
        this.minSdkVersion = 21;
        this.targetSdkVersion = 33;
    }

    // Full constructor
    public ApkItem(String appName, String packageName, String versionName,
                   long versionCode, Drawable icon, File file, String fileType, long size) {
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.icon = icon;
        this.file = file;
        this.fileType = fileType;
        this.size = size;
        this.isInstalled = false;
        // filePath and lastModified are snapshots taken here, so later changes to the file on disk
        // are not reflected. filePath is what equals, hashCode and the icon reload fall back on.
        this.filePath = file != null ? file.getAbsolutePath() : null;
        this.lastModified = file != null ? file.lastModified() : 0;
        this.minSdkVersion = 21;
        this.targetSdkVersion = 33;
    }

    /**
     * Decode Base64 to Drawable
     */
    private Drawable decodeBase64ToDrawable(Resources resources, String base64String) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. The catch turns
            // that, like any other failure, into a null Drawable.
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            return new BitmapDrawable(resources, bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get Android version name from API level
     */
    private String getAndroidVersionName(int apiLevel) {
        // Zero or negative levels return early. A matched level yields, for example, 29 → "10 (API
        // 29)", and an unmatched one puts "API n" before the same suffix.
        if (apiLevel <= 0) return "Unknown";

        String name;
        switch (apiLevel) {
            case Build.VERSION_CODES.LOLLIPOP:
                name = "5.0";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                name = "5.1";
                break;
            case Build.VERSION_CODES.M:
                name = "6.0";
                break;
            case Build.VERSION_CODES.N:
                name = "7.0";
                break;
            case Build.VERSION_CODES.N_MR1:
                name = "7.1";
                break;
            case Build.VERSION_CODES.O:
                name = "8.0";
                break;
            case Build.VERSION_CODES.O_MR1:
                name = "8.1";
                break;
            case Build.VERSION_CODES.P:
                name = "9";
                break;
            case Build.VERSION_CODES.Q:
                name = "10";
                break;
            case Build.VERSION_CODES.R:
                name = "11";
                break;
            case Build.VERSION_CODES.S:
                name = "12";
                break;
            case Build.VERSION_CODES.S_V2:
                name = "12L";
                break;
            case Build.VERSION_CODES.TIRAMISU:
                name = "13";
                break;
            case Build.VERSION_CODES.UPSIDE_DOWN_CAKE:
                name = "14";
                break;
            default:
                name = "API " + apiLevel;
                break;
        }
        return name + " (API " + apiLevel + ")";
    }

    /**
     * Get Min SDK version
     */
    public int getMinSdkVersion() {
        // The setter accepts any int, so a stored 0 or negative value is reported here as 21.
        return minSdkVersion > 0 ? minSdkVersion : 21;
    }

    /**
     * Reload icon from the APK or XAPK file
     */
    private Drawable reloadIconFromFile(Context context) {
        // Tries the File first. Only when it is null or gone does it rebuild one from filePath, so
        // an item whose file field was lost can still recover its icon while the path exists.
        if (file != null && file.exists()) {
            String lowerCasePath = file.getAbsolutePath().toLowerCase();

            // The extension check runs on the lowercased path, so "App.APK" matches. Any other
            // extension returns null.
            if (lowerCasePath.endsWith(".apk")) {
                return AppUtils.getAppIcon(context, file.getAbsolutePath());
            } else if (lowerCasePath.endsWith(".xapk")) {
                return AppUtils.getXapkIcon(file);
            }
        } else if (filePath != null && !filePath.isEmpty()) {
            File fileFromPath = new File(filePath);
            if (fileFromPath.exists()) {
                // file is replaced before recursing, and the new file was just seen to exist, so
                // the recursive call takes the first branch and this recurses at most once.
                this.file = fileFromPath;
                return reloadIconFromFile(context);
            }
        }
        return null;
    }

    /**
     * Store the current bitmap icon as Base64 PNG data
     */
    public void encodeIconToBase64() {
        // Only bitmap-backed icons are stored. For other Drawable types, or a null icon,
        // iconBase64 keeps whatever it held before.
        if (icon instanceof BitmapDrawable) {
            try {
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 80 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                iconBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (Exception e) {
                // On failure the earlier Base64 value is dropped, so getIcon will fall back to
                // reading the file.
                iconBase64 = null;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApkItem other = (ApkItem) o;
        // Identity is package name plus file path, null-safe on both. hashCode hashes the same two
        // fields, which keeps the equals/hashCode contract.
        return Objects.equals(packageName, other.packageName) && Objects.equals(filePath, other.filePath);
    }

    /**
     * Get app signature
     */
    public String getAppSignature() {
        return appSignature;
    }

    /**
     * Get app category with fallback
     */
    public String getCategory() {
        return category != null && !category.isEmpty() ? category : "Uncategorized";
    }

    /**
     * Get app description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get developer name with fallback
     */
    public String getDeveloperName() {
        return developerName != null && !developerName.isEmpty() ? developerName : "Unknown Developer";
    }

    public String getDisplayVersion() {
        // versionName wins when it is non-empty. For example, versionName "" with versionCode 42
        // gives "v42", and with both missing the result is "Unknown".
        if (versionName != null && !versionName.isEmpty()) {
            return "v" + versionName;
        } else if (versionCode > 0) {
            return "v" + versionCode;
        }
        return "Unknown";
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSource() {
        if (filePath == null) return "Unknown Source";

        // The checks run in order on the lowercased path, so "/storage/emulated/0/Download/a.apk"
        // reports Downloads Folder before the internal storage test is reached.
        String path = filePath.toLowerCase();
        if (path.contains("/download")) {
            return "Downloads Folder";
        } else if (path.contains("/storage/emulated/")) {
            return "Internal Storage";
        } else if (path.contains("/sdcard") || path.contains("/external")) {
            return "External Storage";
        }
        return "Local File";
    }

    public String getFileType() {
        return fileType;
    }

    public String getFormattedInstallDate() {
        // A non-positive timestamp means nothing was recorded. setInstallationInfo(false, null, 0)
        // produces exactly that state.
        if (installDate <= 0) return "Never installed";

        // A new formatter is created on each call, using the device locale for month names.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        return sdf.format(new Date(installDate));
    }

    public String getFormattedLastModified() {
        if (lastModified <= 0) return "Unknown";

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date(lastModified));
    }

    public String getFormattedSize() {
        if (size <= 0) return "0 B";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is floor(log base 1024 of size). For example, 1536 gives
        // log10(1536)/log10(1024) ≈ 1.06, so index 1, and 1536/1024 = 1.5 prints "1.5 KB".
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));

        // The pattern allows one optional decimal and uses thousands grouping, so 1023 bytes
        // prints "1,023 B", with separators taken from the default locale.
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size / Math.pow(1024, unitIndex)) + " " + units[unitIndex];
    }

    /**
     * Resolves the icon lazily in three steps and caches the result in icon. icon is transient, so
     * it is null after deserialization, and that is when the later steps run.
     */
    public Drawable getIcon(Context context) {
        // If icon is already decoded, return it
        if (icon != null) {
            return icon;
        }

        // Decode from Base64 if available
        if (iconBase64 != null && !iconBase64.isEmpty()) {
            // If decoding fails, icon stays null. Because iconBase64 is still non-empty, the next
            // call decodes again rather than trying the file.
            icon = decodeBase64ToDrawable(context.getResources(), iconBase64);
            return icon;
        }

        // Fallback to reload from file
        icon = reloadIconFromFile(context);
        return icon;
    }

    /**
     * Get permissions
     */
    public String getPermissions() {
        return permissions;
    }

    /**
     * Get target SDK version
     */
    public int getTargetSdkVersion() {
        // Values of 0 or below report 33, which matches the default constructor.
        return targetSdkVersion > 0 ? targetSdkVersion : 33;
    }

    /**
     * Check if app has native libraries
     */
    public boolean hasNativeCode() {
        return hasNativeCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, filePath);
    }

    /**
     * Check if app is system app
     */
    public boolean isSystemApp() {
        return isSystemApp;
    }

    public boolean needsUpdate() {
        // Without both an installed version and a file version there is nothing to compare, so no
        // update is reported.
        if (!isInstalled || installedVersion == null || versionName == null) {
            return false;
        }

        // This is plain string inequality, not a version ordering: installed "1.2" against file
        // "1.1" returns true, and so does "1.10" against "1.9".
        return !installedVersion.equals(versionName);
    }

    public void recordInstallAttempt(boolean successful, String error) {
        // Every attempt stamps the time and overwrites the result and the error. Only a success
        // increments installCount and moves installDate to that same timestamp.
        this.lastInstallAttempt = System.currentTimeMillis();
        this.installationSuccessful = successful;
        this.lastInstallError = error;
        if (successful) {
            this.installCount++;
            this.installDate = this.lastInstallAttempt;
        }
    }

    /**
     * Set app signature
     */
    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
    }

    /**
     * Set app category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Set app description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Set developer name
     */
    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    /**
     * Set file path
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Set file type
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Set installation information
     */
    public void setInstallationInfo(boolean installed, String version, long date) {
        // Overwrites all three fields together. The adapter calls it on each bind with the
        // PackageManager result.
        this.isInstalled = installed;
        this.installedVersion = version;
        this.installDate = date;
    }

    /**
     * Set min SDK version
     */
    public void setMinSdkVersion(int minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    /**
     * Set permissions
     */
    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * Set native code flag
     */
    public void setHasNativeCode(boolean hasNativeCode) {
        this.hasNativeCode = hasNativeCode;
    }

    /**
     * Set system app status
     */
    public void setSystemApp(boolean isSystemApp) {
        this.isSystemApp = isSystemApp;
    }

    /**
     * Set target SDK version
     */
    public void setTargetSdkVersion(int targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
    }

    @Override
    public String toString() {
        // Size appears in its formatted form, such as "1.5 KB", not as raw bytes.
        return "ApkItem{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", isInstalled=" + isInstalled +
                ", size=" + getFormattedSize() +
                '}';
    }
}
