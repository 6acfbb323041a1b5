/*
 * Sends one HTTP request on a background thread and hands the response body, or null, to a
 * ResponseListener on the main thread. The first constructor takes a method and a parameter table,
 * which are sent as a query string for GET or as a form body for POST. The second constructor
 * posts a JSON string. Optional credentials come as the first two execute arguments. Both an
 * exception and a non-200 status produce a null result.
 */
package app.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import app.callbacks.ResponseListener;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/** Performs an HTTP request in the background and passes the response body to a listener.
 */
public class HttpRequestTask extends AsyncTask< Object, Void, String> {

    private       String                     method;
    private       String                     url;
    /**
     * Stays null with the first constructor, and params stays null with the second. A POST sends
     * params when present and jsonBody otherwise.
     */
    private       String                     jsonBody;
    private       Hashtable<String, String>  params;
    private final ResponseListener           callback;

    public HttpRequestTask( String method, String url, Hashtable<String, String> parameters, ResponseListener listener) {
        this.method     = method;
        this.url        = url;
        this.params     = parameters;
        this.callback   = listener;
    }

    /**
     * Always POSTs; because params stays null, doInBackground takes the JSON branch.
     */
    public HttpRequestTask( String url, String jsonBody, ResponseListener listener) {
        this.method     = "POST";
        this.url        = url;
        this.jsonBody   = jsonBody;
        this.callback   = listener;
    }

    /**
     * When at least two values are given, values[0] and values[1] are joined as "user:password";
     * any further values are ignored.
     */
    @Override
    protected String doInBackground(Object... values) {
        String      result = null;
        HttpURLConnection conn = null;

        try {
            String            userpass = null;

            if ( values.length >= 2) {
                userpass = values[0] + ":" + values[1];
            }

            // Only GET appends the parameters; for example, {"q": "a b"} turns url into url +
            // "?q=a+b". Other methods open the bare url.
            if(method.equals("GET") && params != null) {
                URL urlObject       = new URL( url + NetUtils.toQuery( params));
                conn = (HttpURLConnection) urlObject.openConnection();
            } else {
                URL urlObject = new URL(url);
                conn = (HttpURLConnection) urlObject.openConnection();
            }

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // TextUtils.isEmpty is true for null, so no Authorization header is sent without
            // credentials. getBytes uses the platform default charset.
            if (!TextUtils.isEmpty( userpass)) {
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
            }
            conn.setRequestMethod( method);
            conn.setDoInput(true);

            // setDoOutput must be set before getOutputStream. A POST with neither params nor
            // jsonBody sends no body, and other methods write nothing.
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                OutputStream os;
                BufferedWriter writer;

                if (params != null) {
                    os = conn.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(NetUtils.encodeParams(params));
                    writer.flush();
                    writer.close();
                    os.close();
                } else if (jsonBody != null) {
                    // The header must be set before getOutputStream, which connects and sends the
                    // headers.
                    conn.setRequestProperty("Content-Type", "application/json");

                    os = conn.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(jsonBody);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int status                   = conn.getResponseCode();

            // Only 200 is read; any other status, including other 2xx codes, leaves result null.
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream response = conn.getInputStream();
                try {
                    result = NetUtils.readAll( response);
                } finally {
                    response.close();
                }
            }
        } catch( Exception ex) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Runs on the main thread; the callback may be null.
     */
    @Override
    protected void onPostExecute( String result) {
        if( callback != null) {
            callback.onResponse(result);
        }
    }

}
