package in.brabeto.sCommon.CommonUtils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onPreExecute on the calling thread, doInBackground on one background thread, then
 * onPostExecute on the main looper.
 */
public abstract class sExecutor {

    public abstract void onPreExecute();

    public abstract void doInBackground();

    public abstract void onPostExecute();

    public void execute() {
        onPreExecute();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            doInBackground();
            mainHandler.post(this::onPostExecute);
        });
        // The submitted task still runs; the thread ends after it.
        executor.shutdown();
    }

}
