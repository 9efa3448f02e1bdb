/*
 * Robolectric tests for the batch uninstaller screen. setUp registers three user apps, one system
 * app and one updated system app through the app manager test's install helper. It then opens the
 * screen and empties the queue of started activities. Tests select rows, search by label or
 * package name, and check that uninstall requests start one at a time. The selection is checked to
 * survive stop and restart, and a result is checked to reach a recreated activity.
 */
package installer.xapk.xapkinstaller.uninstaller;

import static installer.xapk.xapkinstaller.appmanager.AppManegerActivityTest.install;
import static installer.xapk.xapkinstaller.appmanager.AppManegerActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a screen tall enough to show every row
public class UninstallerActivityTest {
    private Application app;
    private Activity a;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        Host.wait = 800;
        // The labels are chosen so that case-insensitive name order is Alpha, beta, Camera. Sys
        // and Upd carry system flags and are never listed.
        install(app, "com.t.cam", "Camera", 0, 1, 0);
        install(app, "com.t.beta", "beta", 0, 1, 0);
        install(app, "com.t.alpha", "Alpha", 0, 1, 0);
        install(app, "com.t.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, 1, 0);
        install(app, "com.t.upd", "Upd", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 1, 0);
        a = open(app, R.id.uninstaller);
        // The queue is emptied so that later checks see only activities started by the test
        // itself.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Reads visible rows only, which is why the class asks for an 800dp-tall screen.
     */
    private List<String> names() {
        RecyclerView list = a.findViewById(R.id.appsRecyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.appNameTextView)).getText().toString());
        return out;
    }

    private void tap(String name) throws Exception {
        RecyclerView list = a.findViewById(R.id.appsRecyclerView);
        // The named row must be visible: a name not on screen gives index -1 and getChildAt
        // returns null.
        list.getChildAt(names().indexOf(name)).performClick();
        Host.settle();
    }

    private void search(String text) throws Exception {
        ((EditText) a.findViewById(R.id.searchEditText)).setText(text);
        // Advances the main looper clock by 300 ms so that a task the text change posted with a
        // delay runs before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.settle();
    }

    private String count() {
        return ((TextView) a.findViewById(R.id.selectedCountTextView)).getText().toString();
    }

    @Test
    public void uninstallsSelectedUserAppsOneAfterAnother() throws Exception {
        assertEquals(List.of("Alpha", "beta", "Camera"), names());
        tap("Alpha");
        tap("beta");
        assertEquals("2 selected", count());
        // The user looks at another app and comes back: the selection stays.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(a), "controller");
        screen.pause().stop().restart().resume();
        Host.settle();
        assertEquals("2 selected", count());

        a.findViewById(R.id.uninstallButton).performClick();
        Host.settle();
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, first.intent.getAction());
        assertEquals("package:com.t.alpha", first.intent.getDataString());
        // With two apps selected only one uninstall has started. The next one waits for this one's
        // result.
        assertNull(shadow.peekNextStartedActivityForResult());

        // The screen turns while the uninstall screen covers it, and the result reaches the new one.
        screen.pause().recreate();
        Host.settle();
        // After recreate, the controller holds the new activity instance, and every later lookup
        // must use it.
        a = (Activity) screen.get();
        RecyclerView list = a.findViewById(R.id.appsRecyclerView);
        // Sizes the list to 100 pixels tall, so the 200-pixel scroll below runs while the reloaded
        // data may hold fewer rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100); // room for two rows
        shadow = shadowOf(a);
        // The package is removed before the OK result arrives, so the reload no longer lists
        // Alpha.
        shadowOf(app.getPackageManager()).deletePackage("com.t.alpha");
        shadow.receiveResult(first.intent, Activity.RESULT_OK, null);
        screen.resume();
        // The list reloads on return; a scroll before the load ends binds no row it no longer has.
        list.scrollBy(0, 200);
        Host.settle();
        assertEquals(List.of("beta", "Camera"), names());
        // Beta's uninstall starts only after Alpha's result came back OK.
        Intent second = shadow.getNextStartedActivityForResult().intent;
        assertEquals("package:com.t.beta", second.getDataString());
        shadow.receiveResult(second, Activity.RESULT_CANCELED, null);
        assertNull(shadow.peekNextStartedActivityForResult());
        // After a cancel, advancing 500 ms must start nothing more. Beta stays listed and the
        // selection is emptied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.settle();
        assertEquals(List.of("beta", "Camera"), names());
        assertEquals("0 selected", count());
    }

    @Test
    public void searchesNameOrPackageAndSelectsAllShown() throws Exception {
        search("CAM");
        assertEquals(List.of("Camera"), names());
        // "t.be" matches no label, only the package com.t.beta, so search also looks at package
        // names.
        search("t.be");
        assertEquals(List.of("beta"), names());
        // Select-all acts on the filtered rows only, giving "1 selected".
        a.findViewById(R.id.selectAllIcon).performClick();
        assertEquals("1 selected", count());
        search("");
        assertEquals(List.of("Alpha", "beta", "Camera"), names());
        // With 1 of 3 shown rows selected, the first press clears everything to 0 and the second
        // selects all 3.
        a.findViewById(R.id.selectAllIcon).performClick();
        assertEquals("0 selected", count());
        a.findViewById(R.id.selectAllIcon).performClick();
        assertEquals("3 selected", count());
        a.findViewById(R.id.uninstallButton).performClick();
        Host.settle();
        // The first uninstall goes to Alpha, the first app in list order.
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getDataString().endsWith("com.t.alpha"));
    }
}
