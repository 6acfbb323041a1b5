/*
 * Static helpers for the tasks: reading a response into a string, URL-encoding a parameter table
 * into form or query text, and starting an AsyncTask on the shared thread pool.
 */
package app.tasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public final class NetUtils {

    /**
     * Appends lines without separators, so "a\nb" becomes "ab". Closing the reader also closes the
     * stream, and bytes are decoded with the default charset.
     */
    public static String readAll( InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader( stream));
        String         line;

        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();

        return builder.toString();
    }

    /**
     * THREAD_POOL_EXECUTOR lets tasks run at the same time rather than one after another on the
     * default serial executor.
     */
    public static void executeParallel( AsyncTask task, Object... values) {
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, values);
    }

    /**
     * Joins key=value pairs with "&", encoding only the values in UTF-8. Keys are added unchanged,
     * in Hashtable enumeration order. For example, {"a": "x y"} gives "a=x+y", and an empty table
     * gives "".
     */
    public static String encodeParams( Hashtable<String, String> params) {
        if( params.size() == 0)
            return "";
        StringBuilder       builder = new StringBuilder();
        try {
            Enumeration<String> keys = params.keys();
            String key;

            while( keys.hasMoreElements()) {
                key = keys.nextElement();
                if( builder.length() != 0) {
                    builder.append( "&");
                }
                builder.append( key);
                builder.append( "=");
                builder.append( URLEncoder.encode( params.get( key), "UTF-8"));
            }
        } catch( UnsupportedEncodingException ex) {
        }

        return builder.toString();
    }

    /**
     * Always adds "?", so an empty table gives just "?".
     */
    public static String toQuery( Hashtable<String, String> params) {
        return "?" + encodeParams( params);
    }
}
