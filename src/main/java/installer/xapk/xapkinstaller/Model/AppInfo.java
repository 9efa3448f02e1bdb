/*
 * Holds one app entry's details as plain mutable fields that are set one at a time: file name,
 * label, package, version, size, an APK-file flag and an icon. Size and version are kept as
 * ready-made strings, not numbers. Nothing is checked, so each getter returns null, or false for
 * the flag, until its setter has run.
 */
package installer.xapk.xapkinstaller.Model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable
{
    /**
     * Fixed serial version, so serialized instances stay readable while this value is unchanged.
     */
    private static final long serialVersionUID = 20180617104400L;

    private boolean apkFile;
    private String filename, label, pkg, size, version;
    private Drawable icon;

    public String getFilename() {
        return filename;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPkg() {
        return pkg;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public boolean isApkFile() {
        return apkFile;
    }

    public void setApkFile(boolean apkFile) {
        this.apkFile = apkFile;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
