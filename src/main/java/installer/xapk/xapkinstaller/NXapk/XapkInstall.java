/*
 * Extracts an XAPK archive into a cache folder, gathers the APKs inside it and installs them
 * together as one PackageInstaller session. onPreExecute shows a progress dialog and clears the
 * shared Common state and any old extraction. doInBackground unzips the archive, collects APK
 * paths into Common's app list and reads the first APK's package, name and icon. onPostExecute
 * then starts a thread for performInstallation, which sizes, writes and commits the session with
 * XAPKInstallService as the result target. The volatile flags carry cancellation and errors across
 * threads.
 */
package installer.xapk.xapkinstaller.NXapk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import in.brabeto.sCommon.APKUtils.sAPKUtils;
import in.brabeto.sCommon.CommonUtils.sCommonUtils;
import in.brabeto.sCommon.CommonUtils.sExecutor;
import in.brabeto.sCommon.FileUtils.sFileUtils;
import in.brabeto.sCommon.InstallerUtils.sInstallerUtils;

import installer.xapk.xapkinstaller.R;

import java.io.File;
import java.io.IOException;

/**
 * XAPK安装类 - 用于处理XAPK文件的安装
 */
public class XapkInstall extends sExecutor {
    private static final String TAG = "XapkInstall";
    private final File mXAPKFile;
    private final Activity mActivity;
    private ProgressDialog mProgressDialog;
    /**
     * Set by cancel and polled by the worker and install threads; being volatile makes the change
     * visible to them.
     */
    private volatile boolean mIsCancelled = false;
    /**
     * Written only by doInBackground. A non-null value makes onPostExecute show it and skip
     * installation.
     */
    private volatile String mErrorMessage = null;
    private Handler mMainHandler;
    
    public XapkInstall(Activity activity, File file) {
        mActivity = activity;
        mXAPKFile = file;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 递归收集目录中的所有APK文件
     */
    private void collectApksRecursively(File directory) {
        // Depth-first walk that adds absolute paths to Common's list in listFiles order, which
        // File leaves unspecified, so the file system decides which path counts as the first APK.
        // The suffix check is case-sensitive, so "base.APK" is skipped.
        if (mIsCancelled) return;
        
        try {
            File[] files = directory.listFiles();
            // listFiles returns null for an unreadable path or one that is not a directory, and
            // the list is then left unchanged.
            if (files == null) return;
            
            for (File file : files) {
                if (mIsCancelled) return;
                
                if (file.isDirectory()) {
                    // 递归处理子目录
                    collectApksRecursively(file);
                } else if (file.isFile() && file.getName().endsWith(".apk")) {
                    // 添加APK文件到列表
                    Common.getAppList().add(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // 保留已收集的APK
        }
    }

    /**
     * 计算总文件大小
     */
    private long getTotalSize() {
        // Sums the sizes of entries that still exist and end in ".apk". For a 20 MB base.apk and a
        // 5 MB config.apk, the session is created for 25 MB. Missing files add nothing.
        long totalSize = 0;
        if (Common.getAppList().size() > 0) {
            for (String filePath : Common.getAppList()) {
                try {
                    if (sFileUtils.exist(new File(filePath))) {
                        File file = new File(filePath);
                        if (file.exists() && file.getName().endsWith(".apk")) {
                            totalSize += file.length();
                        }
                    }
                } catch (Exception e) {
                    // 跳过无法读取大小的文件
                }
            }
        }
        return totalSize;
    }

    /**
     * 执行安装
     */
    private void performInstallation() {
        // Runs on the thread started by onPostExecute. Every failure after the session exists
        // abandons it and returns before cleanup, so the extraction folder is deleted only when
        // the commit did not throw.
        long length = getTotalSize();
        
        int sessionId;
        try {
            // If creation throws, no session exists yet, so there is nothing to abandon.
            sessionId = sInstallerUtils.runInstallCreate(sInstallerUtils.makeInstallParams(length), mActivity);
        } catch (Exception e) {
            showToastOnMainThread("Failed to create installation session: " + e.getMessage());
            return;
        }
        
        try {
            for (String filePath : Common.getAppList()) {
                // Cancelling here abandons the session before commit, so nothing is installed and
                // the extracted files stay.
                if (mIsCancelled) {
                    abandonSession(sessionId);
                    return;
                }
                
                File file = new File(filePath);
                // Entries that were removed after collection, or that lack the suffix, are skipped
                // instead of failing the whole session.
                if (!file.exists() || !file.getName().endsWith(".apk")) {
                    continue;
                }
                
                sInstallerUtils.runInstallWrite(file.length(), sessionId, file.getName(), file.toString(), mActivity);
            }
        } catch (NullPointerException e) {
            abandonSession(sessionId);
            showToastOnMainThread(mActivity.getString(R.string.installation_status_aborted));
            return;
        } catch (Exception e) {
            abandonSession(sessionId);
            showToastOnMainThread("Installation failed: " + e.getMessage());
            return;
        }
        
        try {
            // The outcome goes to XAPKInstallService through this intent, and this method never
            // learns the result, so the toast below only says that installation started.
            sInstallerUtils.doCommitSession(sessionId, new Intent(mActivity, XAPKInstallService.class),
                    mActivity);
        } catch (Exception e) {
            abandonSession(sessionId);
            showToastOnMainThread("Failed to commit installation: " + e.getMessage());
            return;
        }
        
        // 清理临时文件
        try {
            sFileUtils.delete(new File(mActivity.getCacheDir(), "xapk_extracted"));
        } catch (Exception e) {
            // 清理失败不影响安装
        }
        
        showToastOnMainThread("Installation started for " + mXAPKFile.getName());
    }
    
    /**
     * Drops a session that will not be committed, so its staged APKs are not left behind. A
     * refused session (-1) has nothing to drop.
     */
    private void abandonSession(int sessionId) {
        try {
            mActivity.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (Exception e) {
            // 忽略
        }
    }

    /**
     * 在主线程显示Toast
     */
    private void showToastOnMainThread(final String message) {
        // Messages are dropped once the activity is finishing or destroyed, so posted work never
        // touches a closing activity.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) return;
        
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sCommonUtils.toast(message, mActivity).show();
                } catch (Exception e) {
                    // 忽略
                }
            }
        });
    }
    
    /**
     * 在主线程更新进度
     */
    private void updateProgressOnMainThread(final int progress, final String message) {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) return;
        
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Updates are ignored once the dialog is gone, for example after cancel
                    // dismisses it, so late posts from the worker do nothing.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setProgress(progress);
                        if (message != null) {
                            mProgressDialog.setMessage(message);
                        }
                    }
                } catch (Exception e) {
                    // 忽略
                }
            }
        });
    }

    /**
     * 取消任务
     */
    public void cancel() {
        // The flag is set first so the worker stops at its next check. The user cannot cancel the
        // dialog, so this call closes it early.
        mIsCancelled = true;
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            // 忽略
        }
    }

    @Override
    public void doInBackground() {
        // The same cache folder that onPreExecute empties and performInstallation deletes.
        File extractDir = new File(mActivity.getCacheDir(), "xapk_extracted");
        try {
            // 确保目录存在
            if (!extractDir.exists()) {
                sFileUtils.mkdir(extractDir);
            }
            
            // 更新进度
            updateProgressOnMainThread(10, "Extracting XAPK file...");
            
            // 解压XAPK文件到临时目录
            try (ZipFileUtils zipFileUtils = new ZipFileUtils(mXAPKFile.getAbsolutePath())) {
                // The dialog created in onPreExecute is passed to the extractor, so onPreExecute
                // must already have run.
                zipFileUtils.setProgress(mProgressDialog);
                zipFileUtils.unzip(extractDir.getAbsolutePath());
            } catch (IOException e) {
                mErrorMessage = "Extraction failed: " + e.getMessage();
                // Returning with mErrorMessage set makes onPostExecute show the message and skip
                // installation.
                return;
            } catch (Exception e) {
                mErrorMessage = "Unexpected error during extraction: " + e.getMessage();
                return;
            }
            
            // A cancel returns without an error. Before collection the list is empty and
            // onPostExecute reports bad APKs. After collection, installation still starts and
            // performInstallation abandons the session at its first flag check.
            if (mIsCancelled) return;
            
            // 扫描解压目录中的所有APK文件
            updateProgressOnMainThread(50, "Collecting APK files...");
            collectApksRecursively(extractDir);
            
            if (mIsCancelled) return;
            
            // 如果找到APK文件，获取第一个APK的应用信息
            updateProgressOnMainThread(70, "Processing APK information...");
            if (!Common.getAppList().isEmpty()) {
                String firstApkPath = Common.getAppList().get(0);
                try {
                    String packageName = sAPKUtils.getPackageName(firstApkPath, mActivity);
                    // Details are stored only when a package name was read, so an unreadable first
                    // APK leaves the ID and name null from onPreExecute.
                    if (packageName != null) {
                        Common.setApplicationID(packageName);
                        Common.setApplicationName(sAPKUtils.getAPKName(firstApkPath, mActivity));
                        Common.setApplicationIcon(sAPKUtils.getAPKIcon(firstApkPath, mActivity));
                    }
                } catch (Exception e) {
                    // 无法读取应用信息时继续
                }
            }
            
            updateProgressOnMainThread(90, "Preparing installation...");
            
        } catch (Exception e) {
            // Catches failures outside extraction, such as creating the folder, and sends them
            // through the same error path.
            mErrorMessage = "Processing failed: " + e.getMessage();
        }
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onPostExecute() {
        try {
            // Dismissing can throw IllegalArgumentException when the dialog's window is already
            // detached.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // 对话框已关闭
        }
        
        // 显示错误消息（如果有）
        if (mErrorMessage != null) {
            showToastOnMainThread(mErrorMessage);
            return;
        }
        
        // An empty list means no .apk file was collected, which is reported with the bad-APKs
        // string.
        if (Common.getAppList().isEmpty()) {
            showToastOnMainThread(mActivity.getString(R.string.installation_status_bad_apks));
        } else {
            // 在后台线程执行安装，防止阻塞UI线程
            Thread installThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        performInstallation();
                    } catch (Exception e) {
                        showToastOnMainThread("Installation failed: " + e.getMessage());
                    }
                }
            });
            installThread.start();
        }
    }

    @Override
    public void onPreExecute() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.preparing_message));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIcon(R.mipmap.ic_launcher);
        mProgressDialog.setTitle(R.string.app_name);
        // The user cannot close it with Back while extraction runs. cancel and onPostExecute are
        // what dismiss it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // 清理之前的APK列表
        Common.getAppList().clear();
        Common.setApplicationID(null);
        Common.setApplicationName(null);
        
        // 确保解压目录不存在旧文件
        File extractDir = new File(mActivity.getCacheDir(), "xapk_extracted");
        // The list and app are cleared and any old extraction removed, so APKs from an earlier
        // XAPK are neither collected nor installed or reported with this one.
        if (extractDir.exists()) {
            sFileUtils.delete(extractDir);
        }
    }
}
