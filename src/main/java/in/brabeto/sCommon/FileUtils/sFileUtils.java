package in.brabeto.sCommon.FileUtils;

import java.io.File;

public class sFileUtils {

    /**
     * Deletes a file, or a folder with everything inside it.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Creates the folder and any missing parents.
     */
    public static boolean mkdir(File file) {
        return file.mkdirs();
    }

    public static boolean exist(File file) {
        return file.exists();
    }

}
