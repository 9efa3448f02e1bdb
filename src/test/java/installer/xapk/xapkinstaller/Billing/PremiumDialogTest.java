/*
 * Opens the premium dialog from the launcher screen and checks its status line, a price shown in
 * the locale's currency, and an upgrade with no purchase queued that ends in a failure toast with
 * premium still off. Other billing tests reuse openDialog and closedUrl. Each test sets the
 * default locale before Host.prepare and restores it afterwards, because the price currency
 * follows the locale.
 */
package installer.xapk.xapkinstaller.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Locale;

import installer.xapk.xapkinstaller.Host;
import installer.xapk.xapkinstaller.R;

@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    /** Opens the premium dialog from the launcher's entry and returns its view. */
    static View openDialog(Application app) throws Exception {
        // Sets the settle length here, so callers that have already run Host.prepare get the
        // shorter wait too; prepare must come first because it resets wait.
        Host.wait = 800;
        AppCompatActivity main = (AppCompatActivity) Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.findViewById(R.id.premium).performClick();
        Host.settle();
        // The lookup comes after settle has run the pending fragment transaction; getView would be
        // null had the dialog not been shown.
        return main.getSupportFragmentManager().findFragmentByTag("PremiumDialog").getView();
    }

    static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void upgradeFromMainScreenShowsLocalPriceAndFails() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        Application app = Host.prepare();
        View dialog = openDialog(app);
        assertEquals("Premium: not active", text(dialog, R.id.premiumStatusText));
        String price = text(dialog, R.id.priceText);
        assertTrue(price, price.startsWith("One-time payment: ") && price.contains("€") && price.matches(".*\\b2[.,]76\\b.*"));
        // No purchase was queued on BillingClient, so the flow is expected to end in the failure
        // toast.
        dialog.findViewById(R.id.upgradeButton).performClick();
        Host.settle();
        assertEquals("Purchase failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumManager.getInstance(app).isPremium());
    }

    @Test
    public void usdPriceNeedsNoServer() throws Exception {
        Locale.setDefault(Locale.US);
        Application app = Host.prepare();
        // With the server pointed at a closed port, the USD price must show without any fetch.
        System.setProperty("exchange.rates.url", closedUrl());
        String price = text(openDialog(app), R.id.priceText);
        assertTrue(price, price.matches("One-time payment: \\S*\\$3\\.00"));
    }

    /** An address where nothing listens. */
    static String closedUrl() throws Exception {
        // Binding port 0 lets the OS pick a free port, and closing the socket when the try block
        // ends frees it again.
        try (ServerSocket socket = new ServerSocket(0)) {
            // The URL keeps the /v4/latest/USD path, so only the port differs from a working rates
            // URL.
            return "http://127.0.0.1:" + socket.getLocalPort() + "/v4/latest/USD";
        }
    }
}
