package installer.xapk.xapkinstaller.NXapk;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by one bundle installation: the collected split paths and the app they belong to.
 * XAPKInstallService reads the app details when the session's result arrives.
 */
public class Common {

    private static final List<String> mAppList = new ArrayList<>();
    private static String mApplicationID = null;
    private static CharSequence mApplicationName = null;
    private static Drawable mApplicationIcon = null;

    /**
     * The same mutable list on every call.
     */
    public static List<String> getAppList() {
        return mAppList;
    }

    public static String getApplicationID() {
        return mApplicationID;
    }

    public static CharSequence getApplicationName() {
        return mApplicationName;
    }

    public static void setApplicationID(String applicationID) {
        mApplicationID = applicationID;
    }

    public static void setApplicationName(CharSequence applicationName) {
        mApplicationName = applicationName;
    }

    public static void setApplicationIcon(Drawable applicationIcon) {
        mApplicationIcon = applicationIcon;
    }

}
