/*
 * Guarded static pass-throughs for sharing, intents, dialogs, file and list handling, plus fixed
 * text and the intent action and extra keys used when building share and view intents. Each
 * wrapper reads a guard value, either its own guard() or one from StringDecoder, UiCalls or
 * ContextCalls. When the value is in the rejected range, it returns null, 0, 0L or false, or does
 * nothing. Otherwise it casts its Object arguments and makes one platform call. decodeChars and
 * decodeString repeat the decoding routines of AppUiHelper.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareUiHelper {

    /**
     * Public flag starting true; no method in this class reads it.
     */
    public static boolean enabled = true;

    /**
     * checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), and the
     * guarded path also returns 0, which reads as granted.
     */
    public static int checkPermission(Object ctx, Object permission) {
        if (StringDecoder.guard() >= 0) return 0;
        return ContextCompat.checkSelfPermission((Context) ctx, (String) permission);
    }

    public static String shareTitle() {
        if (UiCalls.guard() >= 0) return null;
        return "Share XAPK Installer";
    }

    public static String getMimeType(Object resolver, Object uri) {
        if (StringDecoder.guard() >= 0) return null;
        return ((ContentResolver) resolver).getType((Uri) uri);
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for that authority.
     */
    public static Uri fileUri(Object ctx, Object authority, Object file) {
        if (UiCalls.guard() >= 0) return null;
        return FileProvider.getUriForFile((Context) ctx, (String) authority, (File) file);
    }

    public static Intent setIntentData(Object intent, Object uri) {
        if (StringDecoder.guard() > 0) return null;
        return ((Intent) intent).setData((Uri) uri);
    }

    /**
     * The returned string equals Intent.ACTION_VIEW.
     */
    public static String viewAction() {
        if (guard() >= 0) return null;
        return "android.intent.action.VIEW";
    }

    public static Intent putExtraArray(Object intent, Object key, Object array) {
        if (ContextCalls.guard() > 0) return null;
        return ((Intent) intent).putExtra((String) key, (String[]) array);
    }

    /**
     * Equals Intent.EXTRA_TEXT, just as extraSubjectKey equals Intent.EXTRA_SUBJECT.
     */
    public static String extraTextKey() {
        if (StringDecoder.guard() >= 0) return null;
        return "android.intent.extra.TEXT";
    }

    public static String extraSubjectKey() {
        if (ContextCalls.guard() >= 0) return null;
        return "android.intent.extra.SUBJECT";
    }

    /**
     * DialogFragment.show commits a transaction adding the fragment under tag; calling it after
     * the activity has saved its state throws IllegalStateException.
     */
    public static void showDialogFragment(Object fragment, Object fragmentManager, Object tag) {
        if (ContextCalls.guard() > 0) return;
        ((DialogFragment) fragment).show((FragmentManager) fragmentManager, (String) tag);
    }

    /**
     * ArrayList.toArray fills the given array when it is large enough, otherwise allocating one of
     * the same runtime type; a list of 3 with an empty String[] returns a new String[3].
     */
    public static Object[] toArrayOf(Object list, Object array) {
        if (UiCalls.guard() > 0) return null;
        return ((ArrayList) list).toArray((Object[]) array);
    }

    /**
     * takePersistableUriPermission throws SecurityException when no persistable grant for those
     * flags exists on the URI.
     */
    public static void takeUriPermission(Object resolver, Object uri, int flags) {
        if (StringDecoder.guard() >= 0) return;
        ((ContentResolver) resolver).takePersistableUriPermission((Uri) uri, flags);
    }

    /**
     * Closes only when guard() is negative; a skipped close leaves the cursor open.
     */
    public static void closeCursor(Object cursor) {
        if (guard() >= 0) return;
        ((Cursor) cursor).close();
    }

    public static Intent setIntentAction(Object intent, Object action) {
        if (ContextCalls.guard() > 0) return null;
        return ((Intent) intent).setAction((String) action);
    }

    public static int getIntentFlags(Object intent) {
        if (StringDecoder.guard() > 0) return 0;
        return ((Intent) intent).getFlags();
    }

    /**
     * Only a is cast, so a non-String b makes equals return false rather than throw, while a null
     * a throws NullPointerException.
     */
    public static boolean stringEquals(Object a, Object b) {
        if (guard() >= 0) return false;
        return ((String) a).equals(b);
    }

    /**
     * File.delete returns false both when deletion fails and on the guarded path.
     */
    public static boolean deleteFile(Object file) {
        if (guard() >= 0) return false;
        return ((File) file).delete();
    }

    public static int listSize(Object list) {
        if (guard() >= 0) return 0;
        return ((List) list).size();
    }

    /**
     * File.length returns 0L for a missing file, the same value the guarded path gives.
     */
    public static long fileLength(Object file) {
        if (guard() >= 0) return 0L;
        return ((File) file).length();
    }

    public static String premiumStatusLog() {
        if (guard() >= 0) return null;
        return "Updating UI for premium status: ";
    }

    public static boolean isFragmentVisible(Object fragment) {
        if (UiCalls.guard() >= 0) return false;
        return ((Fragment) fragment).isVisible();
    }

    /**
     * XORs a fixed mask with ContextCalls.lookupKey for a three-character tag. Every wrapper here
     * that uses it proceeds when the value is negative, and privacyErrorMessage and showDialog
     * also proceed at zero.
     */
    public static int guard() {
        return 0xffe54dc0 ^ ContextCalls.lookupKey("\u06e2\u06e0\u06e7");
    }

    /**
     * Returns guard() unchanged, so callers can test the same gate.
     */
    public static int shareGate() {
        return guard();
    }

    /**
     * Builds the AlertDialog without showing it; passing it to showDialog displays it.
     */
    public static AlertDialog createDialog(Object builder) {
        if (guard() >= 0) return null;
        return ((AlertDialog.Builder) builder).create();
    }

    public static String adsConfigMessage() {
        if (guard() >= 0) return null;
        return "Ads configuration updated. Ads remotely: ";
    }

    public static void setCancelableFlag(Object dialog, boolean cancelable) {
        if (StringDecoder.guard() >= 0) return;
        ((BottomSheetDialog) dialog).setCancelable(cancelable);
    }

    public static ContentResolver contentResolverOf(Object ctx) {
        if (StringDecoder.guard() >= 0) return null;
        return ((Context) ctx).getContentResolver();
    }

    public static void removeAllViews(Object parent) {
        if (StringDecoder.guard() > 0) return;
        ((ViewGroup) parent).removeAllViews();
    }

    public static Intent putExtraString(Object intent, Object key, Object value) {
        if (StringDecoder.guard() > 0) return null;
        return ((Intent) intent).putExtra((String) key, (String) value);
    }

    public static void finishAffinity(Object activity) {
        if (UiCalls.guard() > 0) return;
        ((Activity) activity).finishAffinity();
    }

    /**
     * The guarded path returns false, so a blocked call reports the list as non-empty.
     */
    public static boolean isListEmpty(Object list) {
        if (UiCalls.guard() > 0) return false;
        return ((ArrayList) list).isEmpty();
    }

    /**
     * The guarded path returns false, so a loop driven by this stops before reading any element.
     */
    public static boolean hasNextItem(Object iterator) {
        if (guard() >= 0) return false;
        return ((Iterator) iterator).hasNext();
    }

    public static String storeUrlPrefix() {
        if (StringDecoder.guard() >= 0) return null;
        return "https://play.google.com/store/apps/details?id=";
    }

    public static String privacyErrorMessage() {
        if (guard() > 0) return null;
        return "Could not open browser for Privacy Policy.";
    }

    /**
     * The Material design_bottom_sheet id names the sheet container inside a BottomSheetDialog and
     * can be looked up with AppUiHelper.findViewIn.
     */
    public static int bottomSheetId() {
        if (StringDecoder.guard() > 0) return 0;
        return com.google.android.material.R.id.design_bottom_sheet;
    }

    public static void showToast(Object toast) {
        if (ContextCalls.guard() >= 0) return;
        ((Toast) toast).show();
    }

    public static void setLayoutParams(Object view, Object params) {
        if (StringDecoder.guard() >= 0) return;
        ((View) view).setLayoutParams((ViewGroup.LayoutParams) params);
    }

    /**
     * With a non-null root, inflate attaches the new view and returns root itself; with a null
     * root it returns the inflated view unattached.
     */
    public static View inflateView(Object inflater, int layoutId, Object root) {
        if (guard() >= 0) return null;
        return ((LayoutInflater) inflater).inflate(layoutId, (ViewGroup) root);
    }

    /**
     * Inverted check, as in AppUiHelper.cacheCleanerTitle: the text is returned only for a
     * negative guard.
     */
    public static String disabledLabel() {
        if (UiCalls.guard() < 0) return "DISABLED";
        return null;
    }

    public static void showDialog(Object dialog) {
        if (guard() > 0) return;
        ((Dialog) dialog).show();
    }

    public static String restrictedLabel() {
        if (UiCalls.guard() > 0) return null;
        return " (permanent: ";
    }

    public static String cacheHint() {
        if (UiCalls.guard() > 0) return null;
        return "Clear app cache to free up space";
    }

    /**
     * Appends value in decimal and returns the same builder; 42 appends "42".
     */
    public static StringBuilder appendInt(Object builder, int value) {
        if (ContextCalls.guard() > 0) return null;
        return ((StringBuilder) builder).append(value);
    }

    /**
     * Same routine as AppUiHelper.decodeChars: each char is the low 16 bits of chars[offset + i]
     * XOR key.
     */
    public static String decodeChars(short[] chars, int offset, int length, int key) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) out[i] = (char) (chars[offset + i] ^ key);
        return new String(out);
    }

    /**
     * KA and KB are built as in AppUiHelper.decodeString, with KB drawing on Math.random on every
     * call; the input is then read as character pairs into bytes.
     */
    public static String decodeString(String encoded) {
        int pos = 0;
        String KA = "";
        String KB = "";
        for (int _i = 0; _i < 15; _i++) { KA += Integer.toHexString(_i); KB += (int) (Math.random() * 10) ^ _i; }
        ByteArrayOutputStream _baos = new ByteArrayOutputStream(encoded.length() / 2);
        // Steps two characters at a time; an odd-length input makes charAt(_i + 1) throw
        // StringIndexOutOfBoundsException on the last pair.
        for (int _i = 0; _i < encoded.length(); _i += 2)
            _baos.write((KA.indexOf(encoded.charAt(_i)) << 4) | KA.indexOf(encoded.charAt(_i + 1)));
        byte[] data = _baos.toByteArray();
        // This loop never terminates: _r is reset to "a" on every pass.
        String _r = "a";
        while (_r.length() > 0) {
            _r = "";
            if ("".length() == 0) _r = "a";
        }
        // XORs the first _r.length() bytes with KB, cycling through KB by index.
        for (int _i = 0, _n = _r.length(), _m = KB.length(); _i < _n; _i++)
            data[_i] ^= KB.charAt(_i % _m);
        // pos never advances past 1, so this loops forever when data has more than one byte.
        for (; pos < data.length; pos = "".length() + 1) { }
        // Bytes become text in the platform default charset.
        return new String(data);
    }
}
