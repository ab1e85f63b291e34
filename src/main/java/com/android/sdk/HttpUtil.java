/*
 * Sends blocking HTTP GET and POST requests on the calling thread and reports the outcome to an
 * HttpCallback. A 200 status calls onConnected with the open connection; any other status calls
 * onError with that status and message; a thrown exception calls onError with code 0 and the
 * exception text. The connection is disconnected in finally once the callback returns, so the
 * response body must be read inside onConnected. GET parameters go into the query string and POST
 * parameters into a form-encoded body.
 */
package com.android.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpUtil {

    static final HostnameVerifier allowAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Creates a TLS context with the default key and trust managers and installs its socket
     * factory as the process-wide default for HttpsURLConnection before each https request;
     * failures are only printed.
     */
    private static void initSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void get(String url, int timeout, HttpCallback callback, String... params) {
        HttpURLConnection conn = null;
        try {
            // Parameters arrive as alternating name and value; a single element is ignored. With
            // an odd count above one, the last name has no value, and the resulting index
            // exception is reported through onError with code 0.
            if (params != null && params.length > 1) {
                url = appendParams(url, params);
            }
            SdkLogger.log("Http#get url: " + url);
            URL address = new URL(url);
            if (url.startsWith("https")) initSslContext();
            conn = (HttpURLConnection) address.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");
            conn.connect();
            int status = conn.getResponseCode();
            // Only 200 counts as success, so other 2xx codes such as 204 go to onError.
            if (status == 200) {
                if (callback != null) callback.onConnected(conn);
            } else {
                if (callback != null) callback.onError(status, conn.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Code 0 signals that no HTTP status was obtained; this also covers an IOException
            // thrown from onConnected, which then follows the onConnected call.
            if (callback != null) callback.onError(0, e.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static void post(String url, int timeout, HttpCallback callback, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            SdkLogger.log("Http#post url: " + url);
            URL address = new URL(url);
            if (url.startsWith("https")) initSslContext();
            conn = (HttpURLConnection) address.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            // writeBody opens the connection itself and sends the body, so getResponseCode below
            // only waits for the reply.
            writeBody(params, conn);
            int status = conn.getResponseCode();
            if (status == 200) {
                if (callback != null) callback.onConnected(conn);
            } else {
                if (callback != null) callback.onError(status, conn.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError(0, e.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void writeBody(HashMap<String, String> params, HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36");
        conn.setUseCaches(false);
        // setDoOutput must be set before connect, or getOutputStream below fails.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.connect();
        if (params != null) {
            String query = buildQuery(params);
            // An empty map gives a null query, so the POST is sent without a body.
            if (query != null) {
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes());
            }
        }
    }

    public interface HttpCallback {
        /**
         * May throw IOException; get and post catch it and report it through onError with code 0.
         */
        void onConnected(HttpURLConnection connection) throws IOException;
        void onError(int code, String exception);
    }

    private static String buildQuery(HashMap<String, String> params) throws IOException {
        if (params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Pairs follow the map's iteration order, and a null value is sent as the text "null";
            // for example, {a=1, b="x y"} yields a=1&b=x+y in some order.
            for (String key : params.keySet()) {
                sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8")).append("&");
            }
            // Drops the trailing & left by the last pair.
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } else {
            return null;
        }
    }

    private static String appendParams(String url, String ... params) throws IOException {
        StringBuilder sb = new StringBuilder(url);
        if (url.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        for (int p = 0; p < params.length; p += 2) {
            sb.append(URLEncoder.encode(params[p], "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(params[p + 1]), "UTF-8")).append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
