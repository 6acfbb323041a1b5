/*
 * Extracts the entries of a zip stream under targetDir on a background thread and reports a status
 * to a PlaybackListener. doInBackground takes a version number as its first argument, checks or
 * creates the directory and deletes any "cachecheck.dat" marker. It then writes each entry that
 * resolves inside targetDir and does not already exist. onPrepared fires on the worker thread
 * after a clean extraction. onPostExecute writes the marker when the version is 19 and passes the
 * status to onPositionChanged on the main thread.
 */
package app.tasks;

import android.os.AsyncTask;

import app.util.FileUtils;
import app.ui.PlaybackListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip stream into a target directory in the background.
 */
public class UnzipTask extends AsyncTask< Object, String, Integer> {
    private ZipInputStream zipStream;
    private String         targetDir;
    private final PlaybackListener     listener;
    /**
     * Set from the first argument in doInBackground and read in onPostExecute; it stays 0 when no
     * argument is given.
     */
    private int               version = 0;

    public UnzipTask( InputStream zipFile, String targetDir, PlaybackListener listener) {
        zipStream = new ZipInputStream(zipFile);
        this.targetDir = targetDir;
        this.listener = listener;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns -20221 when the path exists but is not a directory, -20223 when it is missing and
     * cannot be created, and 0 otherwise.
     */
    private int prepareTargetDir() {
        int         result;
        File        dir = new File( targetDir);
        if( dir.exists() && !dir.isDirectory()) {
            result = -20221;
        } else {
            if( !dir.exists() && !dir.mkdirs()) {
                result= -20223;
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so an entry named "../x" lands outside and
     * is rejected. The trailing separator stops "/data/out2" from counting as inside "/data/out".
     */
    private boolean isInsideTargetDir( File file) throws IOException {
        String base = new File( targetDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith( File.separator) ? base : base + File.separator;
        return path.equals( base) || path.startsWith( prefix);
    }

    /**
     * Closes and drops the stream, then returns result unchanged so that callers can write return
     * releaseStream(code).
     */
    private int releaseStream( int result) {
        FileUtils.closeQuietly( zipStream);
        zipStream = null;
        return result;
    }

    // Removes a leftover cache marker; extraction always runs afterwards.
    private boolean checkCacheFile() {
        boolean result = false;
        if( FileUtils.childExists( targetDir, "cachecheck.dat")) {
            FileUtils.deleteChild( targetDir, "cachecheck.dat");
        }
        return result;
    }

    @Override
    protected Integer doInBackground( Object... objects) {

        int         position = 0;
        if( objects.length > 0) {
            int             result = 0;

            // The first argument must be an Integer; it is unboxed into version.
            version = (int) objects[0];

            if( isCancelled()) {
                return releaseStream( -10000);
            }
            result = prepareTargetDir();
            if( result != 0) {
                return releaseStream( result);
            }

            if( isCancelled()) {
                return releaseStream( -10000);
            }

            if( checkCacheFile()) {
                if( listener != null) {
                    listener.onPrepared();
                }
                return releaseStream( 0);
            }

            ZipEntry         entry = null;
            File               outFile;
            // This 1 KB buffer is reused for every entry.
            byte[]             buffer = new byte[1024];

            try {
                do {
                    entry = zipStream.getNextEntry();
                    if( entry != null) {
                        outFile = new File( targetDir, entry.getName());
                        // In a do-while, continue jumps to the loop condition; entry is not null
                        // there, so the next entry is read.
                        if( !isInsideTargetDir( outFile)) {
                            continue;
                        }
                        FileUtils.ensureParentDirectory( outFile.getPath());
                        if (entry.isDirectory()) {
                            outFile.mkdirs();
                        } else {
                            // Files that already exist are kept, so a repeated run over the same
                            // directory only fills in missing files.
                            if( outFile.exists()) {
                                continue;
                            }
                            FileUtils.writeStreamToFile( zipStream, outFile.getAbsolutePath(), buffer);
                        }
                        zipStream.closeEntry();
                        // Cancellation is checked only after an entry is finished, so the current
                        // file is completed first.
                        if (isCancelled()) {
                            result = -10000;
                            break;
                        }
                    }
                } while( entry != null);
            } catch( FileNotFoundException ex) {
                result = -20221;
            } catch( IOException ex) {
                // A full disk is recognised by the exact message text; any other I/O error gives
                // -20223.
                if ("No space left on device".equals(ex.getMessage())) {
                    result = -20222;
                } else {
                    result = -20223;
                }
            } finally {
                FileUtils.closeQuietly( zipStream);
                zipStream = null;
            }
            // Reached only when the loop ran out of entries with no error and no cancellation.
            if( result == 0) {
                if( listener != null) {
                    listener.onPrepared();
                }
            } else {
                return result;
            }
        } else {
            // With no arguments, nothing is extracted: the stream is closed and 0 is returned,
            // which onPostExecute still reports.
            return releaseStream( position);
        }
        return position;
    }

    // Writes the cache marker for version 19 and passes the result to the listener.
    @Override
    protected void onPostExecute( Integer newPosition) {
        // AsyncTask skips onPostExecute after cancellation, so a cancelled run reaches neither the
        // marker write nor the listener.
        super.onPostExecute(newPosition);
        if( version == 19) {
            FileUtils.writeText(targetDir, "cachecheck.dat", String.valueOf(version), false);
        }
        if( listener != null) {
            listener.onPositionChanged( newPosition);
        }
    }

}
