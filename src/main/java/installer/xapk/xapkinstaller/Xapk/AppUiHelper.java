/*
 * Static pass-through helpers that take untyped Object arguments, cast them to Android, JSON, IO
 * or collection types and forward each to one platform call, plus methods that return fixed UI
 * text. Each helper first reads a guard value from ContextCalls, ShareUiHelper, UiCalls or
 * StringDecoder. When that value falls in the method's rejected range, the helper returns null, 0,
 * 0L or false, or returns without acting, so callers must cope with those defaults. decodeChars
 * and decodeString turn encoded data back into text without consulting any guard.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUiHelper {
    /**
     * Public and mutable, starting at -50; no method in this class reads or writes it.
     */
    public static int stateValue = -50;

    /**
     * XORs a fixed mask with the key ContextCalls.lookupKey gives for a three-character tag;
     * unlike the other members it runs no guard check, so its value depends only on lookupKey.
     */
    public static int lookupFlag() {
        return 0xffe54579 ^ ContextCalls.lookupKey("\u06e4\u06e8\u06e2");
    }

    /**
     * With ContextCalls.guard() at 0 or above this returns null instead of a listing, and
     * File.listFiles itself returns null for a non-directory or an I/O error, so callers need a
     * null check either way.
     */
    public static File[] listFilesOf(Object dir) {
        if (ContextCalls.guard() >= 0) return null;
        return ((File) dir).listFiles();
    }

    public static File cacheDirOf(Object ctx) {
        if (ShareUiHelper.guard() > 0) return null;
        return ((Context) ctx).getCacheDir();
    }

    public static String builderToString(Object builder) {
        if (ShareUiHelper.guard() > 0) return null;
        return ((StringBuilder) builder).toString();
    }

    /**
     * The check is inverted relative to most helpers: the text comes back only when the guard is
     * negative, which matches a ">= 0 returns null" check.
     */
    public static String cacheCleanerTitle() {
        if (UiCalls.guard() < 0) return "Auto Cache Cleaner";
        return null;
    }

    /**
     * The guard boundary is inclusive here: at guard 0 or below this gives wall-clock
     * milliseconds, and above 0 it gives 0L.
     */
    public static long currentTime() {
        if (StringDecoder.guard() <= 0) return System.currentTimeMillis();
        return 0L;
    }

    public static int rightMarginOf(Object params) {
        if (StringDecoder.guard() > 0) return 0;
        return ((ViewGroup.MarginLayoutParams) params).rightMargin;
    }

    /**
     * JSONObject.getBoolean throws JSONException when the key is missing or cannot be read as a
     * boolean; the guarded branch returns false without touching the object.
     */
    public static boolean getBooleanFlag(Object json, Object key) throws JSONException {
        if (UiCalls.guard() >= 0) return false;
        return ((JSONObject) json).getBoolean((String) key);
    }

    public static void setSheetContent(Object dialog, Object view) {
        if (ShareUiHelper.guard() >= 0) return;
        ((BottomSheetDialog) dialog).setContentView((View) view);
    }

    public static int sdkVersion() {
        if (StringDecoder.guard() >= 0) return 0;
        return Build.VERSION.SDK_INT;
    }

    public static int leftMarginOf(Object params) {
        if (UiCalls.guard() >= 0) return 0;
        return ((ViewGroup.MarginLayoutParams) params).leftMargin;
    }

    public static String shareErrorPrefix() {
        if (UiCalls.guard() >= 0) return null;
        return "Error sharing app: ";
    }

    public static String adConfigErrorPrefix() {
        if (ShareUiHelper.guard() >= 0) return null;
        return "Error fetching ad configuration: ";
    }

    /**
     * All five arguments go to ContentResolver.query unchanged, nulls included, and the returned
     * Cursor can itself be null, so check it before columnIndex or ShareUiHelper.closeCursor.
     */
    public static Cursor queryResolver(Object resolver, Object uri, Object projection, Object selection, Object args, Object sort) {
        if (ContextCalls.guard() > 0) return null;
        return ((ContentResolver) resolver).query((Uri) uri, (String[]) projection, (String) selection, (String[]) args, (String) sort);
    }

    public static void setMargins(Object params, int left, int top, int right, int bottom) {
        if (StringDecoder.guard() >= 0) return;
        ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
    }

    /**
     * TypedValue.applyDimension converts value in the given unit to pixels with the metrics'
     * density; for example COMPLEX_UNIT_DIP, value 8 and density 2.0 give 16f.
     */
    public static float dimensionPx(int unit, float value, Object metrics) {
        if (UiCalls.guard() >= 0) return 0f;
        return TypedValue.applyDimension(unit, value, (DisplayMetrics) metrics);
    }

    public static String noShareAppMessage() {
        if (ShareUiHelper.guard() > 0) return null;
        return "Could not find an app to share.";
    }

    public static boolean endsWithSuffix(Object name, Object suffix) {
        if (ShareUiHelper.guard() > 0) return false;
        return ((String) name).endsWith((String) suffix);
    }

    /**
     * Cursor.getColumnIndex returns -1 for an unknown column, while the guarded path returns 0, a
     * valid index, so the two outcomes cannot be told apart by value.
     */
    public static int columnIndex(Object cursor, Object name) {
        if (StringDecoder.guard() >= 0) return 0;
        return ((Cursor) cursor).getColumnIndex((String) name);
    }

    /**
     * Returns the same builder so calls chain; a guarded call yields null, and chaining on that
     * throws NullPointerException.
     */
    public static AlertDialog.Builder setDialogCancelable(Object builder, boolean cancelable) {
        if (ContextCalls.guard() >= 0) return null;
        return ((AlertDialog.Builder) builder).setCancelable(cancelable);
    }

    /**
     * Activity.runOnUiThread runs the Runnable at once when already on the UI thread, and
     * otherwise posts it to the UI thread's queue.
     */
    public static void runOnUi(Object activity, Object runnable) {
        if (StringDecoder.guard() >= 0) return;
        ((Activity) activity).runOnUiThread((Runnable) runnable);
    }

    public static String supportUrl() {
        if (UiCalls.guard() >= 0) return null;
        return "http://link.example/app";
    }

    public static AlertDialog.Builder setDialogMessage(Object builder, Object message) {
        if (ContextCalls.guard() >= 0) return null;
        return ((AlertDialog.Builder) builder).setMessage((CharSequence) message);
    }

    /**
     * Proceeds when the guard is 0 or below, so the text is returned at exactly 0, unlike the ">=
     * 0" helpers.
     */
    public static String editedSuffix() {
        if (UiCalls.guard() <= 0) return ", temporary: ";
        return null;
    }

    public static void setTextValue(Object view, Object text) {
        if (ContextCalls.guard() >= 0) return;
        ((TextView) view).setText((CharSequence) text);
    }

    public static ViewPropertyAnimator setAlpha(Object anim, float value) {
        if (ShareUiHelper.guard() > 0) return null;
        return ((ViewPropertyAnimator) anim).alpha(value);
    }

    /**
     * Writes count bytes from bytes starting at offset; an offset plus count past the array end
     * throws IndexOutOfBoundsException, and IOException reaches the caller.
     */
    public static void writeBytes(Object stream, Object bytes, int offset, int count) throws IOException {
        if (StringDecoder.guard() >= 0) return;
        ((FileOutputStream) stream).write((byte[]) bytes, offset, count);
    }

    public static void setClickListener(Object view, Object listener) {
        if (StringDecoder.guard() > 0) return;
        ((View) view).setOnClickListener((View.OnClickListener) listener);
    }

    public static int visibilityOf(Object view) {
        if (ShareUiHelper.guard() > 0) return 0;
        return ((View) view).getVisibility();
    }

    public static void startViewAnimation(Object view, Object animation) {
        if (ShareUiHelper.guard() >= 0) return;
        ((View) view).startAnimation((Animation) animation);
    }

    public static void finishActivity(Object activity) {
        if (UiCalls.guard() > 0) return;
        ((Activity) activity).finish();
    }

    public static void startActivity(Object ctx, Object intent) {
        if (StringDecoder.guard() > 0) return;
        ((Context) ctx).startActivity((Intent) intent);
    }

    public static String privacyErrorPrefix() {
        if (UiCalls.guard() >= 0) return null;
        return "Error opening privacy policy: ";
    }

    public static Resources resourcesOf(Object activity) {
        if (ContextCalls.guard() >= 0) return null;
        return ((AppCompatActivity) activity).getResources();
    }

    public static String rateLinkErrorPrefix() {
        if (ContextCalls.guard() > 0) return null;
        return "Error opening rate us link from exit dialog: ";
    }

    /**
     * Delegates to MainScreen.showPremiumDialog, so screen must be a MainScreen or the cast throws
     * ClassCastException.
     */
    public static void showPremiumDialog(Object screen) {
        if (ShareUiHelper.guard() >= 0) return;
        ((MainScreen) screen).showPremiumDialog();
    }

    public static String messageOf(Object error) {
        if (StringDecoder.guard() >= 0) return null;
        return ((Throwable) error).getMessage();
    }

    public static FragmentManager supportFragmentManagerOf(Object activity) {
        if (ContextCalls.guard() >= 0) return null;
        return ((FragmentActivity) activity).getSupportFragmentManager();
    }

    public static String uriToString(Object uri) {
        if (StringDecoder.guard() >= 0) return null;
        return ((Uri) uri).toString();
    }

    public static View findViewIn(Object dialog, int id) {
        if (ContextCalls.guard() > 0) return null;
        return ((AppCompatDialog) dialog).findViewById(id);
    }

    public static String appDescription() {
        if (ContextCalls.guard() > 0) return null;
        return "Quickly install .XAPK files with one click";
    }

    public static String closingParen() {
        if (StringDecoder.guard() > 0) return null;
        return ")";
    }

    /**
     * Each output char is the low 16 bits of chars[offset + i] XOR key; for example shorts 0x40
     * and 0x43 with key 1 give "AB". Reading past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String decodeChars(short[] chars, int offset, int length, int key) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) out[i] = (char) (chars[offset + i] ^ key);
        return new String(out);
    }

    public static String decodeString(String encoded) {
        int pos = 0;
        String KA = "";
        String KB = "";
        // KA becomes the digits 0 through e from the loop index. KB appends, as decimal text, a
        // random digit XOR the index, for example digit 3 at index 10 gives "9", so KB's length
        // and content change on every call.
        for (int _i = 0; _i < 15; _i++) { KA += Integer.toHexString(_i); KB += (int) (Math.random() * 10) ^ _i; }
        // Presized to half the input length because two characters make one byte.
        ByteArrayOutputStream _baos = new ByteArrayOutputStream(encoded.length() / 2);
        // charAt(-2) throws for any non-empty input; empty input skips the loop.
        while (encoded.length() > 0) {
            // The first character supplies the high nibble and the second the low nibble;
            // ByteArrayOutputStream.write keeps only the low eight bits.
            _baos.write((KA.indexOf(encoded.charAt(-2)) << 4) | KA.indexOf(encoded.charAt(-1)));
        }
        byte[] data = _baos.toByteArray();
        int _n = data.length;
        int _m = KB.length();
        // Each byte is XORed with KB's char at pos modulo KB's length, so the key repeats when
        // data is longer than KB.
        for (; pos < _n; pos++)
            data[pos] ^= KB.charAt(pos % _m);
        // new String(byte[]) decodes with the platform default charset.
        return new String(data);
    }
}
