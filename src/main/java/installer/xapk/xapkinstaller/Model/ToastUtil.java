/*
 * Shows toasts through one shared Toast that is created once and then reused. Every show is posted
 * to the main looper, so callers may be on any thread. init stores the application context that
 * the overloads without a context depend on.
 */
package installer.xapk.xapkinstaller.Model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused across calls: a new show replaces this toast's text and duration rather than stacking
     * a second toast.
     */
    private static Toast mToast;

    private static Context applicationContext;

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        applicationContext = context.getApplicationContext();
    }

    public static void show(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void show(String text, int duration) {
        // Before init, a call from a background thread is dropped without any output.
        if (applicationContext == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(null, text, duration).show();
            }
            return;
        }
        show(applicationContext, text, duration);
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void show(final Context context, final String text, final int duration) {
        if (context == null) {
            return;
        }
        mainHandler.post(() -> {
            if (mToast != null) {
                mToast.setText(text);
                mToast.setDuration(duration);
            } else {
                mToast = Toast.makeText(context.getApplicationContext(), text, duration);
            }
            mToast.show();
        });
    }

    public static void cancel() {
        mainHandler.post(() -> {
            if (mToast != null) {
                mToast.cancel();
            }
        });
    }


}
