/*
 * Static helpers that decode bytes into a Bitmap, take the file name from a path with or without
 * its extension, and read a text file into a string. For empty or unreadable input they return a
 * fallback, either null or an empty string, instead of throwing, so callers must check the result.
 */
package installer.xapk.xapkinstaller.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Converts byte array to Bitmap
     */
    public static Bitmap Bytes2Bimap(byte[] data) {
        // Null or empty input returns null before decoding is tried, and BitmapFactory also yields
        // null for bytes it cannot decode.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get file name from path
     */
    public static String getFileName(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        try {
            File file = new File(filePath);
            return file.getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get file name without extension
     */
    public static String getFileNoExName(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        try {
            File file = new File(filePath);
            String fileName = file.getName();
            int lastDotIndex = fileName.lastIndexOf(".");
            // The dot must come after the first character: "app.v1.apk" gives "app.v1", while
            // ".hidden" (dot at index 0) and "README" come back whole.
            if (lastDotIndex > 0) {
                return fileName.substring(0, lastDotIndex);
            }
            return fileName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Read file content as string, or null if it cannot be read
     */
    public static String readFile(File file) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file)))) {

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is rejoined with '\n', so "\r\n" endings become "\n". For "a\nb\n" the
                // builder holds "a\nb\n" and the trim below leaves "a\nb", which drops a final
                // newline.
                content.append(line).append('\n');
            }

            // Remove the last newline character if content is not empty
            if (content.length() > 0 && content.charAt(content.length() - 1) == '\n') {
                content.setLength(content.length() - 1);
            }

        } catch (IOException e) {
            return null;
        }
        return content.toString();
    }
}
