/*
 * Tests of the accessibility service that clears app caches by clicking through settings windows.
 * page builds a fake window as an AccessibilityNodeInfo tree whose buttons log each click to
 * clicked. A button can also open the next window through show, or set the package's cache to zero
 * through MainActivityTest.cache. show posts the window to the main looper, and idle advances the
 * looper's clock so the service's delayed steps and those windows run in order. Each test connects
 * the service before it runs and unbinds it afterwards.
 */
package installer.xapk.xapkinstaller.appcache.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.appcache.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerAccessibilityServiceTest {
    private CacheCleanerAccessibilityService service;
    private ShadowAccessibilityService screen;
    private final List<String> clicked = new ArrayList<>();

    @Before
    public void turnOn() {
        service = Robolectric.setupService(CacheCleanerAccessibilityService.class);
        // onServiceConnected is called by hand, as the system would call it on connecting.
        service.onServiceConnected();
        screen = shadowOf(service);
    }

    @After
    public void turnOff() {
        service.onUnbind(new Intent());
    }

    /** An app's settings window with a title and buttons: Storage opens its storage window (Clear data beside Clear cache), Clear cache empties its cache. */
    private AccessibilityNodeInfo page(String pkg, String title, String... buttons) {
        // The title is a plain child placed ahead of the buttons; only the buttons are clickable
        // and enabled.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo head = AccessibilityNodeInfo.obtain();
        head.setText(title);
        shadowOf(root).addChild(head);
        for (String text : buttons) {
            AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
            button.setText(text);
            button.setClickable(true);
            button.setEnabled(true);
            shadowOf(button).setOnPerformActionListener((action, args) -> {
                // Every click is logged as "package text", whatever the button is.
                clicked.add(pkg + " " + text);
                // Any button whose text starts with "Storage", such as "Storage & cache", opens
                // the storage window, where "Clear data" sits before "Clear cache".
                if (text.startsWith("Storage")) show(page(pkg, "Storage", "Clear data", "Clear cache"));
                // Clearing sets the package's reported cache to zero, so the cache screen later
                // reads 0 B for it.
                if (text.equals("Clear cache")) MainActivityTest.cache(pkg, 0);
                // Returning true reports the action as performed.
                return true;
            });
            shadowOf(root).addChild(button);
        }
        return root;
    }

    /** As Android does, the window comes to the front some hundred ms after it is asked for, with its event. */
    private void show(AccessibilityNodeInfo root) {
        // Nothing appears until the main looper's clock passes 300 ms. Then the root is swapped
        // and the window change event is sent.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            screen.setRootInActiveWindow(root);
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        }, 300);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void cleansEachAppThroughDetailsAndStorage() throws Exception {
        Activity cache = MainActivityTest.open();
        // Showing system apps brings System UI into the cleaning run.
        shadowOf(cache).getOptionsMenu().performIdentifierAction(R.id.action_show_system_apps, 0);
        cache.findViewById(R.id.clean_button).performClick();
        List<String> opened = new ArrayList<>();
        // 100 steps of 100 ms give the run ten seconds of looper time. Each step takes at most one
        // started activity, and each details screen gets an App info window for its package.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(cache.getApplication()).getNextStartedActivity();
            if (next != null && next.getData() != null) show(page(next.getData().getSchemeSpecificPart(), "App info", "Open", "Force stop", "Uninstall", "Storage & cache"));
            if (next != null) opened.add(next.getAction() + " " + (next.getData() != null ? next.getData().getSchemeSpecificPart() : next.getComponent().getShortClassName()));
            idle(100);
        }
        Host.settle();
        // Apps are visited largest cache first (50, 7, then 2 MB), and those with 0 B are skipped.
        // In each app only "Storage & cache" and "Clear cache" are clicked, never Open, Force
        // stop, Uninstall or Clear data.
        assertEquals(Arrays.asList("com.big Storage & cache", "com.big Clear cache", "android.syscache Storage & cache", "android.syscache Clear cache",
                "com.small Storage & cache", "com.small Clear cache"), clicked);
        // After the three details screens the run returns to the cache screen, an intent with no
        // action.
        assertEquals(Arrays.asList("android.settings.APPLICATION_DETAILS_SETTINGS com.big", "android.settings.APPLICATION_DETAILS_SETTINGS android.syscache",
                "android.settings.APPLICATION_DETAILS_SETTINGS com.small", "null .appcache.MainActivity"), opened);
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Cache cleared: Maps") && ShadowToast.showedToast("Cache cleared: System UI") && ShadowToast.showedToast("Cache cleared: Browser"));
        // The fake Clear cache set all three caches to zero, so the total reads 0 B.
        assertEquals("Total cache: 0 B", ((TextView) cache.findViewById(R.id.cacheSize)).getText().toString());
    }

    @Test
    public void backsOutOfDataDialogAndFailsWhereNoCacheButton() {
        List<String> reports = new ArrayList<>();
        CacheCleanerAccessibilityService.setCleanListener(new CacheCleanerAccessibilityService.OnCacheCleanListener() {
            @Override
            public void onCacheCleanComplete(String packageName, boolean success) {
                reports.add(packageName + " done");
            }

            @Override
            public void onCacheCleanError(String packageName, String error) {
                reports.add(packageName + " " + error);
            }
        });
        // A delete-data confirmation is in front when cleaning starts. Within 2 s the service
        // presses Back once and clicks neither button.
        screen.setRootInActiveWindow(page("com.big", "Delete app data?", "Cancel", "Delete"));
        CacheCleanerAccessibilityService.startCleaningForPackage("com.big");
        idle(2000);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), screen.getGlobalActionsPerformed());

        // This storage window has no Clear cache button. After ten seconds nothing has been
        // clicked, and the listener has received one error and no completion.
        screen.setRootInActiveWindow(page("com.big", "Storage", "Clear storage"));
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        idle(10000);
        assertEquals(Collections.emptyList(), clicked);
        assertEquals(Collections.singletonList("com.big Failed to complete cache cleaning"), reports);
    }
}
