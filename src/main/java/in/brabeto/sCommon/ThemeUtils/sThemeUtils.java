package in.brabeto.sCommon.ThemeUtils;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public class sThemeUtils {

    /**
     * The app keeps no theme preference, so the night mode follows the system setting.
     */
    public static void initializeAppTheme(Context context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

}
