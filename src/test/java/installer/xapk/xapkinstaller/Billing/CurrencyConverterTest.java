/*
 * Checks the local-price conversion of a 3.00 USD price: a fetched rate is cached and reused when
 * the server is unreachable, and a server error or an unquoted currency gives the USD price
 * followed by an error callback. The rates URL comes from the exchange.rates.url system property,
 * which Host.prepare points at a local server and the test then redirects. The default locale
 * picks the target currency, so it is restored after the test.
 */
package installer.xapk.xapkinstaller.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import installer.xapk.xapkinstaller.Host;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {
    /**
     * Captured when the test instance is built, before any test changes it, so restore can put it
     * back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    private static List<String> convert(Application app, Locale locale) throws Exception {
        Locale.setDefault(locale);
        List<String> out = new ArrayList<>();
        // Both callbacks append to one list in order, so a list of two entries means a result
        // followed by an error.
        new CurrencyConverter(app).convertAndFormat(3.00, new CurrencyConverter.CurrencyConversionListener() {
            @Override public void onConversionResult(String price) { out.add(price); }
            @Override public void onConversionError(String error) { out.add("error: " + error); }
        });
        // Lets the background fetch finish and post back to the main thread before the list is
        // read.
        Host.settle();
        return out;
    }

    @Test
    public void cachedRateOrUsdFallback() throws Exception {
        Application app = Host.prepare();
        Host.wait = 800;
        String server = System.getProperty("exchange.rates.url");
        // A fetched rate is kept and used while the server is gone.
        assertTrue(convert(app, Locale.GERMANY).get(0).contains("€"));
        // closedUrl names a port with no listener, so this call can only succeed from the cached
        // rate; [.,] accepts 2.76 with either decimal separator.
        System.setProperty("exchange.rates.url", PremiumDialogTest.closedUrl());
        List<String> cached = convert(app, Locale.GERMANY);
        assertEquals(1, cached.size());
        assertTrue(cached.get(0), cached.get(0).contains("€") && cached.get(0).matches(".*\\b2[.,]76\\b.*"));
        // A server error gives the USD price, then the error.
        System.setProperty("exchange.rates.url", server.replace("/USD", "/XXX"));
        List<String> failed = convert(app, Locale.UK);
        assertEquals(2, failed.size());
        // \S* lets any non-space prefix come before the $ sign.
        assertTrue(failed.get(0), failed.get(0).matches("\\S*\\$3\\.00"));
        assertEquals("error: Failed to fetch exchange rate. Response code: 404", failed.get(1));
        // A currency the server does not quote does the same.
        System.setProperty("exchange.rates.url", server);
        // A German-Swiss locale targets CHF, which the server's quotes lack.
        List<String> missing = convert(app, new Locale("de", "CH"));
        assertTrue(missing.get(0), missing.get(0).matches("\\S*\\$3\\.00"));
        assertEquals("error: Currency not supported: CHF", missing.get(1));
    }
}
