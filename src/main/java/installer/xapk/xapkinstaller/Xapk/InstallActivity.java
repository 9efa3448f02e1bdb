package installer.xapk.xapkinstaller.Xapk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.NXapk.Common;
import installer.xapk.xapkinstaller.NXapk.XapkInstall;
import installer.xapk.xapkinstaller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Installs one file picked in the system file picker, started with ACTION_VIEW and its content
 * URI. The file is copied to the external cache under its display name, where the FileProvider can
 * serve an .apk to the system installer. .xapk and .apks bundles go through XapkInstall, as on the
 * list screens.
 */
public class InstallActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView statusText;

    /** A bundle's result arrives in the broadcast the list screens receive too. */
    private final BroadcastReceiver installCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResult(getString(intent.getBooleanExtra(XApksActivity.EXTRA_STATUS, false)
                    ? R.string.installation_status_success : R.string.installation_status_failed));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        // As on the list screens: InstallerUtils finds the system installer through AppUtils.
        AppUtils.init(getApplicationContext());
        progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.status_text);
        LocalBroadcastManager.getInstance(this).registerReceiver(installCompleteReceiver,
                new IntentFilter(XApksActivity.ACTION_INSTALL_COMPLETE));

        Uri uri = getIntent().getData();
        if (uri == null) {
            showResult(getString(R.string.installation_status_invalid_uri));
            return;
        }
        statusText.setText(R.string.installation_status_in_progress);
        // The copy runs off the main thread; a large bundle would otherwise block the screen.
        new Thread(() -> {
            File file = copyToCache(uri);
            runOnUiThread(() -> install(file));
        }).start();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(installCompleteReceiver);
        super.onDestroy();
    }

    /** Null when the URI cannot be read. */
    private File copyToCache(Uri uri) {
        try {
            String name = uri.getLastPathSegment();
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
            }
            // Only the last part of the name is kept, so it cannot point outside the cache folder.
            File file = new File(getExternalCacheDir(), new File(name).getName());
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                AppUtils.copy(in, new FileOutputStream(file));
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    private void install(File file) {
        String name = file == null ? "" : file.getName().toLowerCase();
        if (file == null) {
            showResult(getString(R.string.installation_status_invalid_uri));
        } else if (name.endsWith(".apk")) {
            // The system installer reports nothing back, so the hand-over is the last state shown.
            InstallerUtils.install(this, file, "APK");
            showResult(getString(R.string.installation_status_pending));
        } else if (name.endsWith(".xapk") || name.endsWith(".apks")) {
            new XapkInstall(this, file) {
                @Override
                public void onPostExecute() {
                    super.onPostExecute();
                    // An unreadable bundle or one without APKs fails before any session is made.
                    if (Common.getAppList().isEmpty()) showResult(getString(R.string.installation_status_bad_apks));
                }
            }.execute();
        } else {
            showResult(getString(R.string.error_unsupported_file_type));
        }
    }

    private void showResult(String message) {
        progressBar.setVisibility(View.GONE);
        statusText.setText(message);
    }
}
