/*
 * Helpers for joining paths, checking existence, formatting sizes and copying a stream into a
 * file. copyStreamToFile sets up an 8 KB buffer and hands it to copyStream, which creates missing
 * parent directories, overwrites the target and deletes the partial file on an IOException. Both
 * streams are closed in finally through closeQuietly, which swallows any exception from close.
 */
package app.common;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    /**
     * Adds a separator only when path1 lacks a trailing one: a/b with c and a/b/ with c both give
     * a/b/c; path2 is appended as is, even if it starts with a separator.
     */
    public static String joinPath(String path1, String path2) {
        String separator = File.separator;
        String endWithSeparator;
        if (!path1.endsWith(separator)) {
            endWithSeparator = String.format("%s%s", path1, separator);
        } else {
            endWithSeparator = path1;
        }
        return String.format("%s%s", endWithSeparator, path2);
    }

    @Deprecated
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception ignore) {
            // never mind noticing the exception.
        }
    }

    public static boolean fileExists(String filePath) {
        // Null or empty paths return false without touching the file system.
        if (TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
        return file.exists();
    }

    public static String formatFileSize(long filesize) {
        String result;
        long kb = 1024;
        long mb = (kb * 1024);
        long gb = (mb * 1024);
        long tb = (gb * 1024);

        // Each unit divides with integer truncation: 1536 bytes shows as 1KB, and 1048575 bytes
        // still shows as 1023KB.
        if (filesize < kb) {
            result = String.valueOf(filesize) + "B";
        } else if (filesize < mb) {
            result = String.valueOf(filesize / kb) + "KB";
        } else if (filesize < gb) {
            result = String.valueOf(filesize / mb) + "MB";
        } else if (filesize < tb) {
            result = String.valueOf(filesize / gb) + "GB";
        } else {
            result = String.valueOf(filesize / tb) + "TB";
        }
        return result;
    }

    public static void copyStreamToFile(final InputStream srcStream, final String destPath) {
        int bufferSize = 8192; // 8KB
        byte[] workBuf = new byte[bufferSize];
        copyStream(srcStream, destPath, workBuf, bufferSize);
    }

    private static void copyStream(InputStream srcStream, String destPath, byte[] workBuf, int bufferSize) {
        File destFile = new File(destPath);
        File dirToMake = destFile.getParentFile();
        if (dirToMake != null) {
            dirToMake.mkdirs();
        }

        // Closing bufIn in finally also closes the caller's srcStream.
        InputStream bufIn = new BufferedInputStream(srcStream, bufferSize);
        OutputStream os = null;
        BufferedOutputStream bufOut = null;

        int n;
        try {
            // false opens in overwrite mode, replacing any existing content of the file.
            os = new FileOutputStream(destPath, false);
            bufOut = new BufferedOutputStream(os, bufferSize);

            while (-1 != (n = bufIn.read(workBuf))) {
                bufOut.write(workBuf, 0, n);
            }
            bufOut.flush();

        } catch (IOException e) {
            // the copy is abandoned and its partial file removed, so callers that check the file
            // see the failure; the streams are closed below.
            destFile.delete();
        } finally {
            closeQuietly(bufIn);
            closeQuietly(bufOut);
        }
    }
}
