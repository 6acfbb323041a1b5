/*
 * Copies one named entry out of a local zip archive into a file on a background thread, then
 * reports a status and the output path to a TextCallback. The archive path is the URI-decoded path
 * part of the URL given to the constructor. The output path joins fileName with either the second
 * execute argument or the entry name. Extraction runs under a class-wide lock, so tasks extract
 * one at a time, and closeZip clears the static ZipFile under the same lock.
 */
package app.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.util.FileUtils;
import app.ui.TextCallback;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

public class ZipLoadTask extends AsyncTask< Object, String, Integer> {
    private static       Object    lock = new Object();
    private static       String    zipPath;
    private static       ZipFile   zipFile;

    private final String             url;
    private final String             fileName;
    private       String             path;
    private       String             resultPath = null;

    private final TextCallback       listener;
    private final byte[]         buffer;

    public ZipLoadTask( String url, String fileName, TextCallback listener) {
        this( url, fileName, listener, new byte[32768]);
    }

    public ZipLoadTask( String url, String fileName, TextCallback listener, byte[] buffer) {
        this.fileName = fileName;
        this.url      = url;
        this.listener = listener;
        this.buffer   = buffer;
        try {
            path = Uri.decode( new URL( url).getPath());
        } catch (MalformedURLException murle) {
        }
    }

    /**
     * Does nothing when no archive is held. A close error is ignored, and both static fields are
     * cleared either way.
     */
    public static void closeZip() {
        synchronized(lock) {
            if( zipFile != null) {
                try {
                    zipFile.close();
                } catch( IOException io) {
                }
                zipFile = null;
                zipPath = null;
            }
        }
    }

    /**
     * Returns -20221 when the archive path or entry name is null or empty, and copyEntry's status
     * otherwise. The parent directory of resultPath is created before the lock is taken.
     */
    private int extractEntry( String relPath) {
        FileUtils.ensureParentDirectory( resultPath);
        synchronized (lock) {
            if( path != null && !TextUtils.isEmpty( path)) {
                if( relPath != null && !TextUtils.isEmpty( relPath)) {
                    return copyEntry(relPath, resultPath);
                }
            }
            return -20221;
        }
    }

    /**
     * Returns -20221 when the archive file does not exist, -20223 when extractZipEntry reports
     * failure, and 0 on success.
     */
    private int copyEntry( String name, String localPath) {
        if( new File( path).exists()) {
            if (FileUtils.extractZipEntry(path, name, localPath)) {
                return 0;
            } else {
                return -20223;
            }
        } else {
            return -20221;
        }
    }

    @Override
    protected void onPreExecute() {
    }

    // Passes the result to the listener.
    @Override
    protected void onPostExecute( Integer newPosition) {
        reportResult(newPosition);
    }

    /**
     * Called instead of onPostExecute after cancellation, so the listener receives -10000.
     */
    @Override
    protected void onCancelled() {
        reportResult(-10000);
        super.onCancelled();
    }

    private void reportResult( Integer status) {
        if ( listener != null) {
            listener.onTextLoaded( status, resultPath);
        }
    }

    /**
     * The first argument is the entry name; an optional second argument is the local relative
     * path. With no arguments the result is -10000 and resultPath stays null.
     */
    @Override
    protected Integer doInBackground(Object... values) {
        int          position = -10000;

        if( values.length > 0) {
            if( isCancelled()) {
                return -10000;
            }
            String name = (String) values[0];

            if (values.length > 1) {
                resultPath = FileUtils.joinPath( fileName, (String) values[1]);
            } else {
                resultPath = FileUtils.joinPath(fileName, name);
            }

            if( isCancelled()) {
                return -10000;
            }
            position = extractEntry(name);
        }

        return position;
    }

}
