/*
 * Downloads one or more files over HTTP into a directory on a background thread, then reports one
 * integer status and the last output path to a TextCallback. doInBackground takes the arguments in
 * order and calls downloadFile for each, stopping at the first non-zero status or on cancellation.
 * downloadFile asks the DownloadRequest for the URI and credentials, streams the body through the
 * shared buffer and maps each kind of failure to a negative code. outputPath is written on the
 * worker thread and read by reportResult on the main thread after the task ends.
 */
package app.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Pair;

import app.util.FileUtils;
import app.ui.TextCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.SSLException;

public class FileDownloadTask extends AsyncTask< Object, String, Integer> {
    private final DownloadRequest  source;
    private final TextCallback  listener;
    /**
     * Copy buffer reused for every file this task downloads; the three-argument constructor
     * allocates 32768 bytes.
     */
    private final byte[]  buffer;
    private final String  dirPath;
    /**
     * Path of the file most recently started, set before its request. On failure it names the file
     * that failed, and it is still null if the task stops before any download begins.
     */
    private String  outputPath = null;

    public FileDownloadTask( DownloadRequest source, String dirPath, TextCallback listener) {
        this(source, dirPath, listener, new byte[32768]);
    }

    /**
     * Takes the copy buffer from the caller instead of allocating one.
     */
    public FileDownloadTask( DownloadRequest source, String dirPath, TextCallback listener,
                             byte[] buffer) {
        this.source = source;
        this.dirPath = dirPath;
        this.listener = listener;
        this.buffer = buffer;
    }


    @Override
    protected void onPreExecute() {
    }

    /**
     * Downloads pathKey into dirPath/relPath and returns 0 on success. It returns -20212 when no
     * URI can be built or on socket, TLS or non-I/O errors, -20221 for a non-200 answer or
     * FileNotFoundException, -20222 for a full disk, and -20223 for timeouts and other I/O errors.
     * The connection is disconnected in finally whichever way it ends.
     */
    private int downloadFile( String pathKey, String relPath) {
        // Set before anything can fail, so the catch blocks and reportResult refer to this file.
        outputPath = FileUtils.joinPath(  dirPath, relPath);

        URI uri = source.toUri(pathKey);
        if (uri == null) {
            return -20212;
        }

        HttpURLConnection conn = null;
        try {
            // toASCIIString percent-encodes non-ASCII characters before the string is parsed as a
            // URL.
            URL urlObject      = new URL(uri.toASCIIString());
            conn = (HttpURLConnection) urlObject.openConnection();

            conn.setConnectTimeout( 30000);
            conn.setReadTimeout(30000);
            String username = source.getUsername();
            // A preemptive Basic header is sent only when a username is present; for example,
            // "user" and "pw" give "Basic dXNlcjpwdw==". NO_WRAP keeps the Base64 text on one
            // header line.
            if (!TextUtils.isEmpty(username)) {
                String userpass = username + ":" + source.getPassword();
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
            }

            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            int status           = conn.getResponseCode();
            // Only a 200 answer is a file; any other status counts as a file that is not there.
            if (status != HttpURLConnection.HTTP_OK) {
                return -20221;
            }
            InputStream response = conn.getInputStream();
            FileUtils.copyStreamToFile( response, outputPath, buffer, 32768);
            return 0;
        } catch (FileNotFoundException e) {
            return -20221;
        } catch (SocketException se) {
            FileUtils.deleteFile(new File(outputPath));
            return -20212;
        } catch (SSLException e) {
            FileUtils.deleteFile(new File(outputPath));
            return -20212;
        } catch (InterruptedIOException e) {
            FileUtils.deleteFile(new File(outputPath));
            return -20223;
        } catch (IOException io) {
            // The disk-full case is detected by exact message text. Any other I/O error returns
            // -20223. Any partial file is removed in both cases.
            FileUtils.deleteFile(new File(outputPath));
            if ("No space left on device".equals(io.getMessage())){
                return -20222;
            } else{
                return -20223;
            }
        } catch (Exception e) {
            return -20212;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Passes the result to the listener.
    @Override
    protected void onPostExecute( Integer newPosition) {
        reportResult(newPosition);
    }

    /**
     * AsyncTask calls this instead of onPostExecute when the task was cancelled, so the listener
     * gets one report either way.
     */
    @Override
    protected void onCancelled() {
        reportResult(-10000);
        super.onCancelled();
    }

    /**
     * The listener may be null; the status is passed together with the current outputPath.
     */
    private void reportResult( Integer status) {
        if ( listener != null) {
            listener.onTextLoaded(status, outputPath);
        }
    }

    /**
     * Each argument is either a Pair of (remote key, local relative path) or a String used as
     * both; any other type aborts with -10000. With no arguments the result is -10000, and a run
     * in which every file succeeds returns 0.
     */
    @Override
    protected Integer doInBackground(Object... values) {
        int       position = -10000;
        if( values.length > 0) {
            if( isCancelled()) {
                return -10000;
            }
            position = 0;

            for( Object gen : values) {
                String pathKey = null, relPath = null;

                if( gen instanceof Pair) {
                    @SuppressWarnings("unchecked")
                    Pair< String, String> item = (Pair) gen;
                    pathKey = item.first;
                    relPath = item.second;
                } else if (gen instanceof String) {
                    pathKey = relPath = (String) gen;
                } else {
                    return -10000;
                }
                if( !isCancelled()) {
                    // Creates the parent directories of the target before connecting; cancellation
                    // is checked again afterwards because this step touches the disk.
                    FileUtils.ensureParentOf( dirPath, relPath);
                    if( isCancelled()) {
                        return -10000;
                    }
                    position = downloadFile( pathKey, relPath);
                    if( position != 0) {
                        return position;
                    }
                } else {
                    return -10000;
                }
            }
        }
        return position;
    }

}
