/*
 * Helpers that cut a file path at its last File.separator, read a long stored in the "db.dsl"
 * asset, and close a resource without raising.
 */
package com.jallafen.android.common.utils;

import com.jallafen.android.common.app.Application;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class FileUtils {
    public static String getDirPath(String filePath) {
        String dirPath = null;

        if ((filePath != null)) {
            int lastSeparatorIndex = filePath.lastIndexOf(File.separator);

            if (lastSeparatorIndex >= 0) {
                // The trailing separator is kept: "a/b/c.txt" gives "a/b/". A path already ending
                // in a separator is returned whole, and one with no separator gives null.
                dirPath = ((lastSeparatorIndex == (filePath.length() - 1))) ? new String(filePath) : filePath.substring(0, 1 + filePath.lastIndexOf(File.separator));
            }
        }

        return dirPath;
    }

    public static String getDirPathNoEndSeparator(String filePath) {
        String dirPath = null;

        if ((filePath != null)) {
            int lastSeparatorIndex = filePath.lastIndexOf(File.separator);

            if (lastSeparatorIndex >= 0) {
                // "a/b/c.txt" gives "a/b", but a path that already ends in a separator is returned
                // unchanged, separator included.
                dirPath = ((lastSeparatorIndex == (filePath.length() - 1))) ? new String(filePath) : filePath.substring(0, filePath.lastIndexOf(File.separator));
            }
        }

        return dirPath;
    }

    public static Long readDBModified() {
        Long last = 0l;

        // The asset is read only when Application.useModifiedSince is set. Its first
        // whitespace-separated token is parsed as a long. An empty asset or an IOException leaves
        // 0, while a non-numeric token throws NumberFormatException.
        if (Application.useModifiedSince) {
            try (Scanner scanner = new Scanner(Application.getInstance().getResources().getAssets().open("db.dsl"))) {
                if (scanner.hasNext()) {
                    last = Long.parseLong(scanner.next());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return last;
    }

    /**
     * Closes c, if there is one, ignoring any failure to close.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
