package in.brabeto.sCommon.InstallerUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs split APKs through one PackageInstaller session: create, write each split, commit.
 */
public class sInstallerUtils {

    public static sInstallerParams makeInstallParams(long totalSize) {
        sInstallerParams installParams = new sInstallerParams();
        installParams.sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        installParams.sessionParams.setSize(totalSize);
        return installParams;
    }

    /**
     * Returns the new session's id, or -1 when no session could be created.
     */
    public static int runInstallCreate(sInstallerParams installParams, Context context) {
        try {
            return context.getPackageManager().getPackageInstaller().createSession(installParams.sessionParams);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies one split into the session under splitName. A failed write, or a session the
     * installer refused (-1), is thrown as a NullPointerException, which callers take as an
     * aborted installation.
     */
    public static void runInstallWrite(long size, int sessionId, String splitName, String path, Context context) {
        try (PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId);
             InputStream in = new FileInputStream(path);
             OutputStream out = session.openWrite(splitName, 0, size)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            session.fsync(out);
        } catch (IOException | SecurityException e) {
            throw (NullPointerException) new NullPointerException(e.getMessage()).initCause(e);
        }
    }

    /**
     * Commits the session. The installer reports its status by starting the service that
     * callbackIntent names, filling in its extras, so the PendingIntent is mutable on S and later.
     */
    public static void doCommitSession(int sessionId, Intent callbackIntent, Context context) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getService(context, sessionId, callbackIntent, flags);
        try (PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId)) {
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
