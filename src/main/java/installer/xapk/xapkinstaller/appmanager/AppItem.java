/*
 * Describes one installed app row with a mutable name, package, version, size, install time, icon
 * and selection flag, all filled in through setters after construction. Natural ordering is
 * alphabetical by name ignoring case, so sorting a list of these ignores capitalisation.
 */
package installer.xapk.xapkinstaller.appmanager;

import android.graphics.drawable.Drawable;

public class AppItem implements Comparable<AppItem>{
    private String name, packageName, versionName;
    private long size, installDate;
    private Drawable icon;
    private boolean isSelected = false;

    // Getters and Setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    
    public long getInstallDate() { return installDate; }
    public void setInstallDate(long installDate) { this.installDate = installDate; }
    
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    
    public boolean isSelected() { return isSelected; }
    public void setSelected(boolean selected) { isSelected = selected; }

    @Override
    public int compareTo(AppItem appItem) {
        return this.name.compareToIgnoreCase(appItem.getName());
    }
}
