package installer.xapk.xapkinstaller.Billing;

import android.content.Context;
import android.content.SharedPreferences;

import installer.xapk.xapkinstaller.R;

/**
 * Holds the premium status, persisted in its own SharedPreferences (not premium until a purchase
 * activates it). One listener at a time hears every change.
 */
public class PremiumManager {

    private static final String PREFS_NAME = "premium_prefs";
    private static final String KEY_IS_PREMIUM = "is_premium";
    private static PremiumManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private PremiumStatusListener listener;

    public interface PremiumStatusListener {
        void onPremiumStatusChanged(boolean isPremium);
    }

    private PremiumManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PremiumManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PremiumManager(app);
        }
        return instance;
    }

    public boolean isPremium() {
        return prefs.getBoolean(KEY_IS_PREMIUM, false);
    }

    /** One slot: a new listener replaces the old one, and null clears it. */
    public void setPremiumStatusListener(PremiumStatusListener listener) {
        this.listener = listener;
    }

    public void activatePremiumFromPurchase() {
        setPremium(true);
    }

    public void removePremium() {
        setPremium(false);
    }

    private void setPremium(boolean premium) {
        prefs.edit().putBoolean(KEY_IS_PREMIUM, premium).apply();
        if (listener != null) {
            listener.onPremiumStatusChanged(premium);
        }
    }

    public String getPremiumStatusText() {
        return context.getString(R.string.premium) + (isPremium() ? ": active" : ": not active");
    }
}
