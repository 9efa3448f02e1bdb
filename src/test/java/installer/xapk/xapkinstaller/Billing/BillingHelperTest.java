/*
 * Checks how premium status follows the billing account through the launcher screen, using
 * reflection on static fields of BillingClient to preload owned purchases and the purchase that
 * the next flow returns. The owned list is static and outlives a test, so the @After step empties
 * it. The single test runs in order: premium stays on another screen but is revoked by the
 * launcher when nothing is owned, is granted again by a purchase in the dialog, and is restored at
 * launch from an acknowledged purchase already owned.
 */
package installer.xapk.xapkinstaller.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.uninstaller.UninstallerActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    /** The stand-in's test hook (package-private there). */
    private static Field hook(String name) throws Exception {
        // Looks the field up on BillingClient itself, not on a superclass; setAccessible is needed
        // because the field is not public, and get and set with null work only because these
        // fields are static.
        Field field = BillingClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    private static List<Purchase> owned() throws Exception {
        // The reflective get returns the field's own list object, so the add and clear calls in
        // this class change the field's contents, not a copy.
        return (List<Purchase>) hook("owned").get(null);
    }

    private static Purchase premium(boolean acknowledged) throws Exception {
        // Reaches the non-public four-argument constructor: order id, product ids, purchase state
        // and the acknowledged flag.
        Constructor<Purchase> c = Purchase.class.getDeclaredConstructor(String.class, List.class, int.class, boolean.class);
        c.setAccessible(true);
        // The flag set to false models a fresh purchase that still needs acknowledging; set to
        // true, it models one acknowledged earlier.
        return c.newInstance("order-1", Collections.singletonList("premium_upgrade_one_time_v1"), Purchase.PurchaseState.PURCHASED, acknowledged);
    }

    @After
    public void clear() throws Exception {
        // Runs after each test so that purchases added here cannot reach later tests in the same
        // JVM through the static list.
        owned().clear();
    }

    @Test
    public void purchasesGrantAndOnlyMainScreenRevokes() throws Exception {
        Application app = Host.prepare();
        // Host.prepare resets wait to its default, so shortening it to 800 ms (eight 100 ms steps
        // per settle) has to come after prepare.
        Host.wait = 800;
        PremiumManager premium = PremiumManager.getInstance(app);
        premium.activatePremiumFromPurchase();
        // No purchase on the account: another screen keeps premium, the launcher removes it.
        Host.start(new Intent(app, UninstallerActivity.class));
        assertTrue(premium.isPremium());
        // openDialog starts the launcher screen, and that start is what clears premium here.
        View dialog = PremiumDialogTest.openDialog(app);
        assertFalse(premium.isPremium());
        // A purchase made in the dialog is acknowledged and activates premium.
        hook("nextPurchase").set(null, premium(false));
        dialog.findViewById(R.id.upgradeButton).performClick();
        Host.settle();
        assertTrue(premium.isPremium());
        assertEquals("Premium activated! Thank you.", ShadowToast.getTextOfLatestToast());
        // A purchase already on the account restores premium when the launcher starts.
        premium.removePremium();
        owned().add(premium(true));
        // The package's launch intent starts the launcher again, which now finds the acknowledged
        // purchase in the owned list.
        Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(premium.isPremium());
    }
}
