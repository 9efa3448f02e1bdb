/*
 * Converts a US dollar amount into the device's local currency and formats it as a price string,
 * returning it through a listener callback. convertAndFormat answers at once for USD or for a
 * cached rate that is still fresh, kept in SharedPreferences. Otherwise it starts
 * FetchExchangeRateTask, which downloads USD-based rates, caches the target rate with a timestamp,
 * and reports back on the main thread. formatPrice, getLocalCurrency and getLocaleForCurrency
 * supply the currency code and the locale-aware formatting used on these paths.
 */
package installer.xapk.xapkinstaller.Billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Utility class for currency conversion using an exchange rate API
 */


public class CurrencyConverter {

    private static final String TAG = "CurrencyConverter";
    private static final String EXCHANGE_API_URL = "https://api.exchangerate-api.com/v4/latest/USD";
    private static final String PREFS_NAME = "currency_prefs";
    /**
     * Joined with a currency code, e.g. "exchange_rate_EUR", so each currency keeps its own cached
     * rate.
     */
    private static final String KEY_EXCHANGE_RATE = "exchange_rate_";
    /**
     * One timestamp shared by every currency, so a fetch for any currency marks every cached rate
     * as fresh.
     */
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final long CACHE_DURATION = 24 * 60 * 60 * 1000; // 24 hours in milliseconds

    private final Context context;
    private final SharedPreferences prefs;


    public interface CurrencyConversionListener {
        void onConversionResult(String convertedPrice);
        void onConversionError(String error);
    }

    public CurrencyConverter(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Calls the listener synchronously for USD or a valid cached rate, and from the task
     * otherwise. Example: with an EUR rate of 0.92 cached within the last day, 3.00 becomes 2.76,
     * formatted as a euro price.
     */
    public void convertAndFormat(double usdAmount, CurrencyConversionListener listener) {
        String localCurrency = getLocalCurrency();

        if ("USD".equals(localCurrency)) {
            listener.onConversionResult(formatPrice(usdAmount, localCurrency));
            return;
        }

        String cacheKey = KEY_EXCHANGE_RATE + localCurrency;
        long lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0);
        long currentTime = System.currentTimeMillis();

        // A missing timestamp reads as 0, so the cache is invalid on first use.
        boolean cacheValid = (currentTime - lastUpdate) < CACHE_DURATION;

        if (cacheValid) {
            float cachedRate = prefs.getFloat(cacheKey, 0f);
            // A fresh timestamp but no stored rate for this currency (default 0f) falls through to
            // a network fetch.
            if (cachedRate > 0) {
                double convertedAmount = usdAmount * cachedRate;
                listener.onConversionResult(formatPrice(convertedAmount, localCurrency));
                return;
            }
        }

        new FetchExchangeRateTask(usdAmount, localCurrency, listener).execute();
    }

    /**
     * doInBackground runs the request off the main thread and onPostExecute runs on the main
     * thread, so callbacks from this path arrive there; errorMessage carries the failure reason
     * between the two.
     */
    public class FetchExchangeRateTask extends AsyncTask<Void, Void, Double> {
        private final double usdAmount;
        private final String targetCurrency;
        private final CurrencyConversionListener listener;
        private String errorMessage;

        public FetchExchangeRateTask(double usdAmount, String targetCurrency, CurrencyConversionListener listener) {
            this.usdAmount = usdAmount;
            this.targetCurrency = targetCurrency;
            this.listener = listener;
        }

        @Override
        public Double doInBackground(Void... voids) {
            try {
                // The system property "exchange.rates.url" can replace the endpoint; the reply
                // must hold a "rates" object keyed by currency code, each value per one USD.
                URL url = new URL(System.getProperty("exchange.rates.url", EXCHANGE_API_URL));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject jsonResponse = new JSONObject(response.toString());
                    JSONObject rates = jsonResponse.getJSONObject("rates");

                    if (rates.has(targetCurrency)) {
                        double rate = rates.getDouble(targetCurrency);

                        // The rate is stored as a float, so later cached conversions can differ
                        // slightly in the last digits from this double result.
                        prefs.edit()
                                .putFloat(KEY_EXCHANGE_RATE + targetCurrency, (float) rate)
                                .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                                .apply();

                        return usdAmount * rate;
                    } else {
                        errorMessage = "Currency not supported: " + targetCurrency;
                        return null;
                    }
                } else {
                    errorMessage = "Failed to fetch exchange rate. Response code: " + responseCode;
                    return null;
                }
            } catch (Exception e) {
                // Any failure, including malformed JSON or a 5-second timeout, ends up as a
                // "Network error" message.
                errorMessage = "Network error: " + e.getMessage();
                return null;
            }
        }

        @Override
        public void onPostExecute(Double convertedAmount) {
            if (convertedAmount != null) {
                String formattedPrice = formatPrice(convertedAmount, targetCurrency);
                listener.onConversionResult(formattedPrice);
            } else {
                // On failure the listener first receives the unconverted amount formatted as USD,
                // then an error callback: two calls in all.
                String fallbackPrice = formatPrice(usdAmount, "USD");
                listener.onConversionResult(fallbackPrice);

                if (errorMessage != null) {
                    listener.onConversionError(errorMessage);
                } else {
                    listener.onConversionError("Unknown error");
                }
            }
        }

    }

    /**
     * An unknown code makes Currency.getInstance throw, giving plain text such as "2.76 EUR".
     */
    private String formatPrice(double amount, String currencyCode) {
        try {
            NumberFormat formatter = NumberFormat.getCurrencyInstance(getLocaleForCurrency(currencyCode));
            formatter.setCurrency(Currency.getInstance(currencyCode));
            return formatter.format(amount);
        } catch (Exception e) {
            return String.format(Locale.US, "%.2f %s", amount, currencyCode);
        }
    }

    /**
     * Falls back to "USD" when the default locale has no country currency, which makes
     * convertAndFormat skip conversion.
     */
    private String getLocalCurrency() {
        try {
            Locale locale = Locale.getDefault();
            Currency currency = Currency.getInstance(locale);
            return currency.getCurrencyCode();
        } catch (Exception e) {
            return "USD";
        }
    }

    /**
     * Returns the first available locale whose country currency matches, so for a shared currency
     * the choice follows the platform's locale order. Locales without a currency fail inside the
     * try and are skipped.
     */
    private Locale getLocaleForCurrency(String currencyCode) {
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            try {
                Currency currency = Currency.getInstance(locale);
                if (currency.getCurrencyCode().equals(currencyCode)) {
                    return locale;
                }
            } catch (Exception e) {
            }
        }
        return Locale.getDefault();
    }
}
