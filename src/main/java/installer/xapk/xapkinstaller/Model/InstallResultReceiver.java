/*
 * Receives the PackageInstaller result broadcast and acts only on success. When the status message
 * equals "INSTALL_SUCCEEDED", it shows a toast naming the package through ToastUtil. Other
 * outcomes, including failures, produce no visible result.
 */
package installer.xapk.xapkinstaller.Model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class InstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallResultReceiver";
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        // 接收安装广播
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            // 安装成功
        } else {
            // 安装失败
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        }
        String statusText = intent.getStringExtra(PackageInstaller.EXTRA_STATUS);
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        String sessionID = intent.getStringExtra(PackageInstaller.EXTRA_SESSION_ID);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String legacyStatus = intent.getStringExtra("android.content.pm.extra.LEGACY_STATUS");

        // Success is judged from the message text rather than the status code, and the null test
        // stops a missing message from throwing.
        if (statusMessage != null && statusMessage.equals("INSTALL_SUCCEEDED"))
            ToastUtil.show(packageName + " Installation Successful");

    }

}
