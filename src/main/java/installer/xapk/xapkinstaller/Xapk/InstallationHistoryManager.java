/*
 * Keeps, per package, an install count and last-install time in private shared preferences, keyed
 * by the package name plus a fixed suffix. recordInstallation adds one to the count and stamps the
 * current time; getInstallHistory reads both back, returning null while the count is zero.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InstallationHistoryManager {
    private static final String PREFS_NAME = "installation_history";
    private static final String KEY_INSTALL_COUNT = "_install_count";
    private static final String KEY_LAST_INSTALL = "_last_install";

    private SharedPreferences prefs;

    public static class InstallHistory {
        public int installCount;
        public long lastInstallTime;

        public InstallHistory(int installCount, long lastInstallTime) {
            this.installCount = installCount;
            this.lastInstallTime = lastInstallTime;
        }

        public String getFormattedLastInstallDate() {
            // Zero is what getInstallHistory reads when no time was stored, so it means no
            // install.
            if (lastInstallTime == 0) {
                return "Never";
            }
            return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(lastInstallTime));
        }
    }

    public InstallationHistoryManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public InstallHistory getInstallHistory(String packageName) {
        int count = prefs.getInt(packageName + KEY_INSTALL_COUNT, 0);
        long lastTime = prefs.getLong(packageName + KEY_LAST_INSTALL, 0);

        // A package with no recorded install yields null, not a zero-count history, so callers
        // must check for null.
        if (count == 0) return null; // No history

        return new InstallHistory(count, lastTime);
    }

    /**
     * The version name is accepted but not stored; apply() saves the edit in the background.
     */
    public void recordInstallation(String packageName, String versionName) {
        SharedPreferences.Editor editor = prefs.edit();
        int count = prefs.getInt(packageName + KEY_INSTALL_COUNT, 0);
        editor.putInt(packageName + KEY_INSTALL_COUNT, count + 1);
        editor.putLong(packageName + KEY_LAST_INSTALL, System.currentTimeMillis());
        editor.apply();
    }
}
