/*
 * Extends the zip4j ZipFile so entries are extracted, or files added, one at a time while a
 * progress widget moves forward. A caller attaches either a ProgressBar or a ProgressDialog
 * through setProgress before calling unzip or zip. The maximum is then set to the entry or file
 * count, and each item processed adds one. If both widgets are set, only the ProgressBar is
 * updated.
 */
package installer.xapk.xapkinstaller.NXapk;

import android.app.ProgressDialog;
import android.widget.ProgressBar;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipFileUtils extends ZipFile {

    private ProgressBar mProgressBar = null;
    private ProgressDialog mProgressDialog = null;

    public ZipFileUtils(String file) {
        super(file);
    }

    private void advanceProgress() {
        if (mProgressBar != null) {
            // At the maximum the value wraps to 0. With a maximum of 3 and a start at 0, three
            // steps give 1, 2, 3.
            if (mProgressBar.getProgress() < mProgressBar.getMax()) {
                mProgressBar.setProgress(mProgressBar.getProgress() + 1);
            } else {
                mProgressBar.setProgress(0);
            }
        } else if (mProgressDialog != null) {
            if (mProgressDialog.getProgress() < mProgressDialog.getMax()) {
                mProgressDialog.setProgress(mProgressDialog.getProgress() + 1);
            } else {
                mProgressDialog.setProgress(0);
            }
        }
    }

    private void setProgressMax(int max) {
        if (mProgressBar != null) {
            mProgressBar.setMax(max);
        } else if (mProgressDialog != null) {
            mProgressDialog.setMax(max);
        }
    }

    public void setProgress(ProgressDialog progressDialog) {
        mProgressDialog = progressDialog;
    }

    public void setProgress(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void unzip(String destinationPath) throws ZipException {
        // The maximum is the number of headers, which includes directory entries, so each of those
        // also takes one step.
        setProgressMax(getFileHeaders().size());
        for (FileHeader header : getFileHeaders()) {
            // Each entry is extracted under destinationPath, keeping its path from inside the
            // archive.
            extractFile(header, destinationPath);
            advanceProgress();
        }
    }

    public void zip(List<File> filesList) throws ZipException {
        // One progress step is taken per file in filesList.
        setProgressMax(filesList.size());
        for (File file : filesList) {
            addFile(file);
            advanceProgress();
        }
    }
}
