package installer.xapk.xapkinstaller.NXapk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.brabeto.sCommon.CommonUtils.sCommonUtils;

import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.Xapk.ApksActivity;

/**
 * Receives the status of a committed session (XapkInstall, XapkMain). It opens the system's
 * confirmation screen when the user must act, and reports a final status to the files screens
 * through ApksActivity.ACTION_INSTALL_COMPLETE and to the user as a toast.
 */
public class XAPKInstallService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(confirmIntent);
        } else {
            // The installer names the package; Common holds the one read from the bundle's first
            // split, which also gives the app name.
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            if (packageName == null) packageName = Common.getApplicationID();
            CharSequence appName = Common.getApplicationName();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ApksActivity.ACTION_INSTALL_COMPLETE)
                    .putExtra(ApksActivity.EXTRA_PACKAGE_NAME, packageName)
                    .putExtra(ApksActivity.EXTRA_STATUS, status == PackageInstaller.STATUS_SUCCESS)
                    .putExtra(ApksActivity.EXTRA_APP_NAME, appName != null ? appName.toString() : null));
            sCommonUtils.toast(getString(getStatusMessage(status)), this).show();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static int getStatusMessage(int status) {
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                return AppResources.string.installation_status_success;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return AppResources.string.installation_status_aborted;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return AppResources.string.installation_status_invalid_apk;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return AppResources.string.installation_status_insufficient_storage;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return AppResources.string.installation_status_incompatible;
            default:
                return AppResources.string.installation_status_failed;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
