/*
 * Wraps Android view, intent, preference, fragment and stream calls, plus fixed UI and share
 * texts, in static methods that cast Object arguments to the needed types. Each one reads gateA,
 * ContextCalls.gateB, ShareUiHelper.shareGate or StringDecoder.decoderGate and forwards only when
 * the value is negative, or zero or below for some methods; otherwise it returns null or false, or
 * does nothing. gateA uses ContextCalls.hashCodeOf, so both classes share that helper. It also
 * holds XOR decoders for short arrays and hex strings.
 */
package installer.xapk.xapkinstaller.Xapk;

/**
 * Utility for UI-related API calls.
 * Provides obfuscated system call wrappers.
 */
public class UiCalls {

    /**
     * Computes the same result as ContextCalls.decodeChars for the same arguments.
     */
    public static String decodeChars(short[] data, int offset, int length, int key) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (data[offset + i] ^ key);
        }
        return new String(result);
    }

    /**
     * Public mutable int that starts at 82 and can be changed by any class.
     */
    public static int seed = 82;

    /**
     * Opaque predicate built from the hash code of a fixed string.
     */
    public static int gateA() {
        // Built like ContextCalls.gateB but with a different constant and literal, so it returns
        // the same fixed value on every call.
        return 0xffe554fc ^ ContextCalls.hashCodeOf("\u06e0\u06e4\u06df");
    }

    /**
     * Returns exactly what gateA returns.
     */
    public static int guard() {
        return gateA();
    }

    /**
     * Returns a preference key text under the gateA check.
     */
    public static String adsEnabledKey() {
        return (UiCalls.gateA() < 0 ? "ads_enabled" : null);
    }

    public static String enabledLabel() {
        return (UiCalls.gateA() <= 0 ? "ENABLED" : null);
    }

    public static String absolutePath(Object file) {
        return (StringDecoder.decoderGate() < 0 ? ((java.io.File) file).getAbsolutePath() : null);
    }

    /**
     * Sets the animation duration in milliseconds only when gateB is negative.
     */
    public static void setAnimDuration(Object anim, long ms) {
        if (ContextCalls.gateB() < 0) ((android.view.animation.Animation) anim).setDuration(ms);
    }

    /**
     * Returns the same Intent for chaining, or null when the gate blocks the call.
     */
    public static android.content.Intent setIntentType(Object i, Object type) {
        return (UiCalls.gateA() < 0 ? ((android.content.Intent) i).setType((String) type) : null);
    }

    public static android.net.Uri toUri(Object obj) {
        return (ShareUiHelper.shareGate() <= 0 ? android.net.Uri.parse((String) obj) : null);
    }

    public static android.util.DisplayMetrics displayMetrics(Object res) {
        return (UiCalls.gateA() < 0 ? ((android.content.res.Resources) res).getDisplayMetrics() : null);
    }

    public static boolean isFragmentAdded(Object frag) {
        return (ShareUiHelper.shareGate() < 0 ? ((androidx.fragment.app.Fragment) frag).isAdded() : false);
    }

    /**
     * The text equals the value of Intent.ACTION_SEND.
     */
    public static String actionSend() {
        return (ShareUiHelper.shareGate() < 0 ? "android.intent.action.SEND" : null);
    }

    public static String shareTitle() {
        return (ShareUiHelper.shareGate() <= 0 ? "Check out XAPK Installer" : null);
    }

    public static String settingsMessage() {
        return (ShareUiHelper.shareGate() < 0 ? "Settings not implemented yet" : null);
    }

    /**
     * Changes made through the returned editor take effect only after apply or commit.
     */
    public static android.content.SharedPreferences.Editor editPrefs(Object prefs) {
        return (StringDecoder.decoderGate() < 0 ? ((android.content.SharedPreferences) prefs).edit() : null);
    }

    /**
     * NameNotFoundException from the package manager propagates as declared; a blocking gate gives
     * null instead.
     */
    public static android.content.pm.PackageInfo getPackageInfo(Object pm, Object pkg, int flags) throws android.content.pm.PackageManager.NameNotFoundException {
        return (StringDecoder.decoderGate() < 0 ? ((android.content.pm.PackageManager) pm).getPackageInfo((String) pkg, flags) : null);
    }

    /**
     * The toast is only built here and appears once show() is called on it.
     */
    public static android.widget.Toast makeToast(Object ctx, Object msg, int duration) {
        return (StringDecoder.decoderGate() <= 0 ? android.widget.Toast.makeText((android.content.Context) ctx, (CharSequence) msg, duration) : null);
    }

    public static android.view.LayoutInflater inflater(Object ctx) {
        return (UiCalls.gateA() < 0 ? android.view.LayoutInflater.from((android.content.Context) ctx) : null);
    }

    public static androidx.appcompat.app.AlertDialog.Builder setDialogTitle(Object builder, Object title) {
        return (ContextCalls.gateB() <= 0 ? ((androidx.appcompat.app.AlertDialog.Builder) builder).setTitle((CharSequence) title) : null);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk asynchronously.
     */
    public static void applyEditor(Object editor) {
        if (ShareUiHelper.shareGate() <= 0) { ((android.content.SharedPreferences.Editor) editor).apply(); }
    }

    /**
     * col is the zero-based column index of the cursor's current row.
     */
    public static String cursorString(Object cursor, int col) {
        return (UiCalls.gateA() < 0 ? ((android.database.Cursor) cursor).getString(col) : null);
    }

    public static android.view.ViewPropertyAnimator animateDuration(Object animator, long ms) {
        return (ShareUiHelper.shareGate() <= 0 ? ((android.view.ViewPropertyAnimator) animator).setDuration(ms) : null);
    }

    /**
     * Searches parent and all its descendants for the id.
     */
    public static android.view.View findView(Object parent, int id) {
        return (UiCalls.gateA() < 0 ? ((android.view.View) parent).findViewById(id) : null);
    }

    public static void dismissDialog(Object d) {
        if (UiCalls.gateA() <= 0) { ((androidx.appcompat.app.AppCompatDialog) d).dismiss(); }
    }

    public static StringBuilder appendBool(Object sb, boolean val) {
        return (ContextCalls.gateB() < 0 ? ((StringBuilder) sb).append(val) : null);
    }

    public static void setVisibility(Object view, int vis) {
        if (ContextCalls.gateB() < 0) { ((android.view.View) view).setVisibility(vis); }
    }

    /**
     * Converts hex to bytes the same way as ContextCalls.decodeHex2, for example "4a" to 74, then
     * XORs every byte, since length is raw.length.
     */
    public static String decodeHex(String hex) {
        int index = 0;
        String charset = "";
        String keyStream = "";
        // keyStream gains one number per step, such as i = 5 with digit 3 giving "6"; values run
        // from 0 to 15, so each adds one or two characters.
        for (int i = 0; i < 15; i++) {
            charset = charset + Integer.toHexString(i);
            keyStream = keyStream + ((int) (Math.random() * 10) ^ i);
        }
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(hex.length() / 2);
        for (int i = 0; i < hex.length(); i += 2) {
            buf.write((charset.indexOf(hex.charAt(i)) << 4) | charset.indexOf(hex.charAt(i + 1)));
        }
        byte[] raw = buf.toByteArray();
        int length = raw.length;
        int keyLength = keyStream.length();
        // Cycles through the key; with keyLength 20, byte 21 uses key char 1.
        for (int i = 0; i < length; i++) {
            raw[i] ^= keyStream.charAt(i % keyLength);
        }
        // Filler loop: index stays at 1, so it only ends for results shorter than two bytes
        for (; index < raw.length; index = "".length() + 1) {}
        // Builds the string with the platform default charset.
        return new String(raw);
    }

    public static android.content.Intent addCategory(Object intent, Object cat) {
        return (ContextCalls.gateB() < 0 ? ((android.content.Intent) intent).addCategory((String) cat) : null);
    }

    public static android.content.Intent setDataAndType(Object intent, Object uri, Object type) {
        return (ContextCalls.gateB() <= 0 ? ((android.content.Intent) intent).setDataAndType((android.net.Uri) uri, (String) type) : null);
    }

    /**
     * Returns null when no fragment has that tag.
     */
    public static androidx.fragment.app.Fragment findFragment(Object fm, Object tag) {
        return (ContextCalls.gateB() < 0 ? ((androidx.fragment.app.FragmentManager) fm).findFragmentByTag((String) tag) : null);
    }

    /**
     * Throwable.addSuppressed throws IllegalArgumentException when target and suppressed are the
     * same object, and NullPointerException for null.
     */
    public static void addSuppressed(Object target, Object suppressed) {
        if (StringDecoder.decoderGate() <= 0) { ((java.lang.Throwable) target).addSuppressed((java.lang.Throwable) suppressed); }
    }

    public static String marketPrefix() {
        return (UiCalls.gateA() <= 0 ? "market://details?id=" : null);
    }

    /**
     * ORs flags into the intent's existing flags.
     */
    public static android.content.Intent addFlags(Object intent, int flags) {
        return (ShareUiHelper.shareGate() < 0 ? ((android.content.Intent) intent).addFlags(flags) : null);
    }

    /**
     * Returns the view's ViewPropertyAnimator for configuring an animation.
     */
    public static android.view.ViewPropertyAnimator animate(Object view) {
        return (StringDecoder.decoderGate() < 0 ? ((android.view.View) view).animate() : null);
    }

    public static String ratingError() {
        return (UiCalls.gateA() <= 0 ? "Could not open Play Store for rating." : null);
    }

    public static android.view.ViewGroup.LayoutParams layoutParams(Object view) {
        return (ShareUiHelper.shareGate() <= 0 ? ((android.view.View) view).getLayoutParams() : null);
    }

    public static void setContentView(Object activity, int layoutRes) {
        if (StringDecoder.decoderGate() <= 0) { ((androidx.appcompat.app.AppCompatActivity) activity).setContentView(layoutRes); }
    }

    /**
     * set is cast to List; the result is true for an empty collection.
     */
    public static boolean containsAll(Object set, Object collection) {
        return (UiCalls.gateA() <= 0 ? ((java.util.List) set).containsAll((java.util.Collection) collection) : false);
    }

    /**
     * Limits intent resolution to components in the given package.
     */
    public static android.content.Intent setPackage(Object intent, Object pkg) {
        return (ContextCalls.gateB() <= 0 ? ((android.content.Intent) intent).setPackage((String) pkg) : null);
    }

    /**
     * The stream must be a FileOutputStream; an IOException from close propagates as declared.
     */
    public static void closeStream(Object stream) throws java.io.IOException {
        if (ShareUiHelper.shareGate() <= 0) { ((java.io.FileOutputStream) stream).close(); }
    }

    public static StringBuilder appendObject(Object sb, Object obj) {
        return (UiCalls.gateA() < 0 ? ((StringBuilder) sb).append(obj) : null);
    }

    public static void addView(Object group, Object view) {
        if (ContextCalls.gateB() < 0) { ((android.view.ViewGroup) group).addView((android.view.View) view); }
    }

    /**
     * FileNotFoundException propagates when the content resolver cannot open the uri.
     */
    public static java.io.InputStream openInputStream(Object resolver, Object uri) throws java.io.FileNotFoundException {
        return (StringDecoder.decoderGate() <= 0 ? ((android.content.ContentResolver) resolver).openInputStream((android.net.Uri) uri) : null);
    }
}
