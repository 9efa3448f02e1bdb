/*
 * Fragment built on BaseAppsFragment whose isSystemApps override answers false; its onCreate only
 * calls the base version.
 */
package installer.xapk.xapkinstaller.appmanager.apps;

import android.os.Bundle;

import androidx.annotation.Nullable;

import installer.xapk.xapkinstaller.appmanager.BaseAppsFragment;

public class InstalledAppsFragment extends BaseAppsFragment {
    @Override
    public boolean isSystemApps() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
