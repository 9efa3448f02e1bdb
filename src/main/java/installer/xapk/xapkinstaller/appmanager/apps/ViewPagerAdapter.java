/*
 * Supplies the three pages of a ViewPager2 hosted by an activity, building a new fragment for each
 * position: the installed-apps list, the system-apps list and the APK/XAPK installer page.
 */
package installer.xapk.xapkinstaller.appmanager.apps;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import installer.xapk.xapkinstaller.appmanager.xapk.ApksFragment;

public class ViewPagerAdapter extends FragmentStateAdapter {
    public ViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Return a NEW instance of fragment to display
        switch (position) {
            case 0:
                return new InstalledAppsFragment();
            case 1:
                return new SystemAppsFragment();
            // Any position other than 0 or 1 lands here; with a count of 3 that is only position
            // 2.
            default:
                return new ApksFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 3; // Three fragments: Installed, System and Install APK/XAPK
    }
}
