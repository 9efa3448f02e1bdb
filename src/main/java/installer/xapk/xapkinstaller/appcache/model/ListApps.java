/*
 * Carries a read-only snapshot of one app for a list: package name, label, icon, a cache size and
 * a system-app flag. Every value comes from the constructor and can only be read afterward, since
 * no setters exist.
 */
package installer.xapk.xapkinstaller.appcache.model;

import android.graphics.drawable.Drawable;

public class ListApps {

    private String packageName;
    private String applicationName;
    private Drawable applicationIcon;
    private long cacheSize;
    /**
     * Exposed through isSystemApp() exactly as the constructor received it.
     */
    private boolean isSystemApp;

    public ListApps(String packageName, String applicationName, Drawable applicationIcon, long cacheSize, boolean isSystemApp) {
        this.packageName = packageName;
        this.applicationName = applicationName;
        this.applicationIcon = applicationIcon;
        this.cacheSize = cacheSize;
        this.isSystemApp = isSystemApp;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Drawable getApplicationIcon() {
        return applicationIcon;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public boolean isSystemApp() {
        return isSystemApp;
    }
}
