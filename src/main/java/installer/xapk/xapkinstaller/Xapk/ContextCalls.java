/*
 * Wraps Android, collection, stream and string calls in static methods that take plain Object
 * arguments and cast them to the expected type before forwarding. Before acting, each wrapper
 * reads an integer from gateB, UiCalls.gateA, ShareUiHelper.shareGate or
 * StringDecoder.decoderGate. It forwards only when that value is negative, or, for some methods,
 * zero or below; otherwise it returns null, false or 0, or does nothing. Fixed UI texts pass
 * through the same checks. gateB depends only on a fixed string's hash code, so its result is the
 * same on every call.
 */
package installer.xapk.xapkinstaller.Xapk;

/**
 * Utility for context-based API calls.
 * Provides obfuscated system call wrappers.
 */
public class ContextCalls {

    /**
     * XORs each of length shorts, starting at offset, with key and keeps the low 16 bits as a
     * char; for example 0x61 ^ 0x20 gives 0x41, 'A'. If offset plus length passes the array end it
     * throws ArrayIndexOutOfBoundsException, and a negative length throws
     * NegativeArraySizeException.
     */
    public static String decodeChars(short[] data, int offset, int length, int key) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (data[offset + i] ^ key);
        }
        return new String(result);
    }

    /**
     * Computes exactly what decodeChars computes, so both give identical strings for identical
     * arguments.
     */
    public static String decodeCharsAlt(short[] data, int offset, int length, int key) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (data[offset + i] ^ key);
        }
        return new String(result);
    }

    /**
     * Public mutable flag that starts as true and can be changed by any class.
     */
    public static boolean enabled = true;

    /**
     * Delegates to Class.forName, which loads and initializes the named class and throws
     * ClassNotFoundException if it cannot be found.
     */
    public static Class<?> forName(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /**
     * Returns the package name only when shareGate is strictly negative, otherwise null; ctx must
     * be a Context or the cast throws ClassCastException.
     */
    public static String packageName(Object ctx) {
        return (ShareUiHelper.shareGate() < 0 ? ((android.content.Context) ctx).getPackageName() : null);
    }

    /**
     * Returns false both when the gate blocks the call and when the cursor is empty, so callers
     * cannot tell these cases apart.
     */
    public static boolean cursorMoveToFirst(Object cursor) {
        return (StringDecoder.decoderGate() < 0 ? ((android.database.Cursor) cursor).moveToFirst() : false);
    }

    /**
     * Uses gateB() <= 0, so a gate value of zero still returns the title.
     */
    public static String installTitlePremium() {
        return (gateB() <= 0 ? "Install .XAPK Files (Premium)" : null);
    }

    public static String rateUsError() {
        return (UiCalls.gateA() < 0 ? "Error opening rate us link: " : null);
    }

    public static String adParseError() {
        return (ShareUiHelper.shareGate() <= 0 ? "Error parsing ad configuration JSON: " : null);
    }

    /**
     * The list must be an ArrayList, not just any List, or the cast fails; when the gate blocks
     * the call the item is not added and false is returned.
     */
    public static boolean addToList(Object list, Object item) {
        return (gateB() <= 0 ? ((java.util.ArrayList) list).add(item) : false);
    }

    public static android.content.pm.PackageManager packageManager(Object ctx) {
        return (gateB() <= 0 ? ((android.content.Context) ctx).getPackageManager() : null);
    }

    /**
     * A null obj throws NullPointerException whenever the gate lets the call through.
     */
    public static String toStr(Object obj) {
        return (ShareUiHelper.shareGate() <= 0 ? obj.toString() : null);
    }

    public static boolean isDestroyed(Object activity) {
        return (StringDecoder.decoderGate() <= 0 ? ((android.app.Activity) activity).isDestroyed() : false);
    }

    public static android.view.View findViewById(Object activity, int id) {
        return (UiCalls.gateA() < 0 ? ((androidx.appcompat.app.AppCompatActivity) activity).findViewById(id) : null);
    }

    /**
     * The key is cast to String. The editor is returned so calls can be chained, or null when the
     * gate blocks; the value is stored only after apply or commit.
     */
    public static android.content.SharedPreferences.Editor putBoolean(Object editor, Object key, boolean val) {
        return (ShareUiHelper.shareGate() < 0 ? ((android.content.SharedPreferences.Editor) editor).putBoolean((String) key, val) : null);
    }

    public static android.content.SharedPreferences getSharedPreferences(Object ctx, Object name, int mode) {
        return (ShareUiHelper.shareGate() <= 0 ? ((android.content.Context) ctx).getSharedPreferences((String) name, mode) : null);
    }

    /**
     * Opaque predicate built from the hash code of a fixed string.
     */
    public static int gateB() {
        // XORs a fixed constant with String.hashCode of a three-character literal; String.hashCode
        // is defined by the characters alone, so the result is the same on every call and every
        // JVM.
        return 0xffe5426f ^ hashCodeOf("\u06e5\u06e1\u06e7");
    }

    /**
     * Returns exactly what gateB returns.
     */
    public static int guard() {
        return gateB();
    }

    public static String downloadText() {
        // The text ends with an id= query, so the result serves as a prefix to which a package id
        // is appended.
        return (StringDecoder.decoderGate() < 0 ? "Download XAPK Installer: https://play.google.com/store/apps/details?id=" : null);
    }

    public static int viewWidth(Object view) {
        return (StringDecoder.decoderGate() <= 0 ? ((android.view.View) view).getWidth() : 0);
    }

    /**
     * Throws NoSuchElementException if the iterator is exhausted and the gate lets the call
     * through.
     */
    public static Object iteratorNext(Object iter) {
        return (gateB() < 0 ? ((java.util.Iterator) iter).next() : null);
    }

    /**
     * Throws NullPointerException for null and otherwise relies on the object's own hashCode.
     */
    public static int hashCodeOf(Object obj) {
        return obj.hashCode();
    }

    /**
     * For a String key this is String.hashCode; for example "a" gives 97.
     */
    public static int lookupKey(String key) {
        return hashCodeOf(key);
    }

    /**
     * Gives the same result as lookupKey for the same key.
     */
    public static int resolveInt(String key) {
        return hashCodeOf(key);
    }

    /**
     * permissions must be a String[]; requestCode comes back in the activity's permission-result
     * callback.
     */
    public static void requestPermissions(Object activity, Object permissions, int requestCode) {
        if (gateB() < 0) {
            androidx.core.app.ActivityCompat.requestPermissions((android.app.Activity) activity, (String[]) permissions, requestCode);
        }
    }

    public static String mimeText() {
        return (gateB() < 0 ? "text/plain" : null);
    }

    public static String installDesc() {
        return (ShareUiHelper.shareGate() <= 0 ? "Install the .XAPK files on your device" : null);
    }

    /**
     * Reads the display width in pixels, or returns 0 when shareGate is not negative.
     */
    public static int widthPixels(Object metrics) {
        return (ShareUiHelper.shareGate() < 0 ? ((android.util.DisplayMetrics) metrics).widthPixels : 0);
    }

    public static boolean fileExists(Object file) {
        return (gateB() <= 0 ? ((java.io.File) file).exists() : false);
    }

    public static void setAlpha(Object view, float alpha) {
        if (gateB() <= 0) { ((android.view.View) view).setAlpha(alpha); }
    }

    /**
     * str is cast to String, and a null appends the four characters "null".
     */
    public static StringBuilder appendString(Object sb, Object str) {
        return (gateB() < 0 ? ((StringBuilder) sb).append((String) str) : null);
    }

    public static void closeInput(Object stream) {
        // Any exception from close, including a checked IOException, passes through rethrow and so
        // propagates unchecked without a throws clause.
        try {
            if (gateB() <= 0) { ((java.io.InputStream) stream).close(); }
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Integer.valueOf returns cached instances for values from -128 to 127.
     */
    public static Integer boxInt(int val) {
        return (StringDecoder.decoderGate() < 0 ? Integer.valueOf(val) : null);
    }

    /**
     * params must be MarginLayoutParams; returns 0 when the gate blocks the call.
     */
    public static int topMargin(Object params) {
        return (UiCalls.gateA() < 0 ? ((android.view.ViewGroup.MarginLayoutParams) params).topMargin : 0);
    }

    public static android.view.ViewPropertyAnimator withEndAction(Object animator, Object action) {
        return (UiCalls.gateA() <= 0 ? ((android.view.ViewPropertyAnimator) animator).withEndAction((Runnable) action) : null);
    }

    public static java.util.Iterator listIterator(Object list) {
        return (StringDecoder.decoderGate() <= 0 ? ((java.util.List) list).iterator() : null);
    }

    public static String toLower(Object str) {
        return (StringDecoder.decoderGate() <= 0 ? ((String) str).toLowerCase() : null);
    }

    public static String decodeHex2(String hex) {
        // charset becomes "0123456789abcde", the hex digits 0 to 14; keyStream gains one decimal
        // number per step, a random digit 0 to 9 XORed with i, so its length varies between calls.
        int index = 0;
        String charset = "";
        String keyStream = "";
        for (int i = 0; i < 15; i++) {
            charset = charset + Integer.toHexString(i);
            keyStream = keyStream + ((int) (Math.random() * 10) ^ i);
        }
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(hex.length() / 2);
        // Reads two characters per byte as high index times 16 plus low index; for example "4a"
        // gives 4<<4 | 10 = 74. An odd-length input throws StringIndexOutOfBoundsException at
        // charAt(i + 1).
        for (int i = 0; i < hex.length(); i += 2) {
            buf.write((charset.indexOf(hex.charAt(i)) << 4) | charset.indexOf(hex.charAt(i + 1)));
        }
        byte[] raw = buf.toByteArray();
        // Filler loop: counter is always reset to "a", so it never exits
        String counter = "a";
        while (counter.length() > 0) {
            counter = "";
            if ("".length() == 0) {
                counter = "a";
            }
        }
        int length = counter.length();
        int keyLength = keyStream.length();
        // XORs the first length bytes with the char codes of keyStream, cycling back to its start
        // every keyLength positions.
        for (int i = 0; i < length; i++) {
            raw[i] ^= keyStream.charAt(i % keyLength);
        }
        // Filler loop: index stays at 1, so it only ends for results shorter than two bytes
        for (; index < raw.length; index = "".length() + 1) {}
        // Builds the string with the platform default charset.
        return new String(raw);
    }

    public static String cacheCleaner() {
        return (ShareUiHelper.shareGate() < 0 ? "Cache Cleaner" : null);
    }

    public static void startAnim(Object animator) {
        if (StringDecoder.decoderGate() < 0) { ((android.view.ViewPropertyAnimator) animator).start(); }
    }

    /**
     * The activity receives requestCode again in onActivityResult when the started activity
     * finishes.
     */
    public static void startActivityForResult(Object activity, Object intent, int requestCode) {
        if (UiCalls.gateA() < 0) { ((androidx.activity.ComponentActivity) activity).startActivityForResult((android.content.Intent) intent, requestCode); }
    }

    public static android.net.Uri intentData(Object intent) {
        return (gateB() <= 0 ? ((android.content.Intent) intent).getData() : null);
    }

    public static boolean isFinishing(Object activity) {
        return (gateB() <= 0 ? ((android.app.Activity) activity).isFinishing() : false);
    }

    /**
     * text and listener are cast to CharSequence and OnClickListener; the builder is returned for
     * chaining.
     */
    public static androidx.appcompat.app.AlertDialog.Builder setPositiveButton(Object builder, Object text, Object listener) {
        return (StringDecoder.decoderGate() < 0 ? ((androidx.appcompat.app.AlertDialog.Builder) builder).setPositiveButton((CharSequence) text, (android.content.DialogInterface.OnClickListener) listener) : null);
    }

    public static StringBuilder appendLong(Object sb, long val) {
        return (ShareUiHelper.shareGate() <= 0 ? ((StringBuilder) sb).append(val) : null);
    }

    public static android.content.Intent createChooser(Object intent, Object title) {
        return (gateB() < 0 ? android.content.Intent.createChooser((android.content.Intent) intent, (CharSequence) title) : null);
    }

    /**
     * Returns the number of bytes read, or -1 at end of stream, and 0 when the gate blocks the
     * call; an IOException propagates unchecked through rethrow.
     */
    public static int readBytes(Object stream, Object buf) {
        try {
            return (gateB() <= 0 ? ((java.io.InputStream) stream).read((byte[]) buf) : 0);
        } catch (Throwable t) { throw rethrow(t); }
    }

    public static boolean mkdirs(Object file) {
        return (UiCalls.gateA() < 0 ? ((java.io.File) file).mkdirs() : false);
    }

    public static String installTitle() {
        return (gateB() <= 0 ? "Install .XAPK Files" : null);
    }

    /**
     * Dismisses the dialog fragment even if the activity state has already been saved.
     */
    public static void dismissAllowingStateLoss(Object fragment) {
        if (UiCalls.gateA() <= 0) {
            ((androidx.fragment.app.DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Returns plain false, not def, when the gate blocks the call.
     */
    public static boolean getBoolean(Object prefs, Object key, boolean def) {
        return (UiCalls.gateA() < 0 ? ((android.content.SharedPreferences) prefs).getBoolean((String) key, def) : false);
    }

    public static String clearCacheLabel() {
        return (UiCalls.gateA() <= 0 ? "Clear app cache automatically" : null);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, is thrown undeclared; the
        // RuntimeException return type lets callers write throw rethrow(t) so the compiler treats
        // that path as ending.
        throw (T) thrown;
    }

}
