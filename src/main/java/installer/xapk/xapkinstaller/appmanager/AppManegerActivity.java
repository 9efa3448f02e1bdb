/*
 * Hosts a tabbed screen: a ViewPager2 driven by ViewPagerAdapter, with a TabLayoutMediator that
 * labels tabs by position, under a toolbar set as the action bar. Back presses first unwind the
 * fragment back stack and fall through to the default behaviour only when it is empty.
 */
package installer.xapk.xapkinstaller.appmanager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import installer.xapk.xapkinstaller.appmanager.apps.ViewPagerAdapter;

public class AppManegerActivity extends AppCompatActivity {

    private static final String TAG = "AppManegerActivity";

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ViewPagerAdapter viewPagerAdapter;

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops one entry per press, so with two stacked fragments it takes three presses to reach
        // the default back handling.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(installer.xapk.xapkinstaller.AppResources.layout.appmaneger_home);

        toolbar = findViewById(installer.xapk.xapkinstaller.AppResources.id.toolbar);
        tabLayout = findViewById(installer.xapk.xapkinstaller.AppResources.id.tab_layout);
        viewPager = findViewById(installer.xapk.xapkinstaller.AppResources.id.view_pager);

        setSupportActionBar(toolbar);

        viewPagerAdapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);

        // attach() has to follow setAdapter above because the mediator reads the adapter to build
        // its tabs; labels depend on position alone, and any position past 2 gets no text since
        // the switch has no default.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText("INSTALLED");
                    break;
                case 1:
                    tab.setText("SYSTEM");
                    break;
                case 2:
                    tab.setText("Install APK/XAPK");
                    break;
            }
        }).attach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
