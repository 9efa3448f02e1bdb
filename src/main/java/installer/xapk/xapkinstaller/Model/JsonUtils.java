/*
 * Reads a whole JSON text file into one string. It returns an empty string when the path does not
 * exist, is not a regular file, or cannot be read.
 */
package installer.xapk.xapkinstaller.Model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * Read JSON file content as string
     */
    public static String readJsonFile(String filePath) {
        StringBuilder result = new StringBuilder();
        try {
            // Check if file exists
            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                return "";
            }

            // Read file content
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so "{\n  \"a\": 1\n}" becomes "{  \"a\":
                    // 1}". Spaces between tokens are kept and line breaks are dropped.
                    result.append(line);
                }
            }
            return result.toString();
        } catch (IOException e) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }
}
