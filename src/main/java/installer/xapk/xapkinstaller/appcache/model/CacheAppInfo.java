/*
 * Holds one app's entry for a cache listing: package identity, display name and icon, two size
 * figures, a user-app flag fixed at construction, and a mutable selection flag. Callers build it
 * once from gathered package data and then read fields or toggle selection, and nothing here
 * computes or validates values.
 */
package installer.xapk.xapkinstaller.appcache.model;

import android.graphics.drawable.Drawable;

public class CacheAppInfo {
    private String packageName;
    private String appName;
    private Drawable icon;
    private long appSize;
    private long cacheSize;
    /**
     * Starts false in the constructor for every new instance and changes only through setSelected.
     */
    private boolean isSelected;
    /**
     * Has no setter, so it keeps the value passed to the constructor for the object's whole
     * lifetime.
     */
    private boolean isUserApp;

    public CacheAppInfo(String packageName, String appName, Drawable icon, long appSize, long cacheSize, boolean isUserApp) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
        this.appSize = appSize;
        this.cacheSize = cacheSize;
        this.isSelected = false;
        this.isUserApp = isUserApp;
    }

    // Getters and Setters
    
    public String getPackageName() {
        return packageName;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    public String getAppName() {
        return appName;
    }
    
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    public Drawable getIcon() {
        return icon;
    }
    
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    
    public long getAppSize() {
        return appSize;
    }
    
    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }
    
    public long getCacheSize() {
        return cacheSize;
    }
    
    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }
    
    public boolean isSelected() {
        return isSelected;
    }
    
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    
    public boolean isUserApp() {
        return isUserApp;
    }
}
