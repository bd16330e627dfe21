/*
 * Sends one JSON body per request over HTTPS to a path built from the method name, and returns the
 * server's reply as text or JSON. The static helpers purchase, sendCrash and sync each build an
 * ApiRequest, set timeouts where needed, write a UTF-8 body and read the reply. An instance holds
 * the connection and a lazily opened output stream, so every write must come before readResponse,
 * which closes that stream. On API 16–21 the constructor also installs a socket factory that
 * enables TLS 1.2 only.
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one request to the endpoint named by method. Write the body, then call
 * readResponse once.
 * The system property "service.example" (host:port) points the requests at another host, such as a stand-in.
 */
public class ApiRequest {
    private final HttpsURLConnection connection;
    private OutputStream output;

    /**
     * A null showErrors skips the Play Services provider install and all toasts, but the TLS 1.2
     * factory below is still installed on those API levels.
     */
    public ApiRequest(String method, Context showErrors) throws IOException {
        // On API 16-21 TLS 1.2 has to be enabled explicitly
        if (showErrors != null && Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                // Both failure paths toast on the main thread and then throw IOException, so
                // callers only need to handle one exception type.
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(showErrors);
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                showToast(showErrors, "Please update GooglePlayServices");
                throw new IOException("Missing TLS 1.2");
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                showToast(showErrors, "GooglePlayServices unavailable");
                throw new IOException("Missing TLS 1.2");
            }
        }
        connection = (HttpsURLConnection) new URL("https://" + System.getProperty("service.example", "service.example") + "/android/" + method).openConnection();
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
                connection.setSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
            } catch (Exception e){
                if (showErrors != null) {
                    showToast(showErrors, "Cannot enable TLS 1.2");
                }
                throw new IOException("Missing TLS 1.2");
            }
        }
    }

    /**
     * Returns the reply parsed as an integer, or -1 on any failure, including a reply that is not
     * a number (for example an empty body).
     */
    public static int purchase(String productId, String purchaseToken, Context showErrors) {
        try {
            ApiRequest api = new ApiRequest("purchase", showErrors);
            api.setTimeouts(2000, 4000);
            JSONObject data = new JSONObject();
            data.put("shop", "g");
            data.put("sku", productId);
            data.put("token", purchaseToken);
            // Writing the body sets doOutput, which makes HttpURLConnection send a POST.
            api.writeBytes(data.toString().getBytes("UTF8"));
            return Integer.valueOf(api.readResponse());
        } catch(Exception ignored) {
            return -1;
        }
    }

    /**
     * Returns the raw reply text, or null on any failure; no timeouts are set, so the connection's
     * defaults apply.
     */
    public static String sendCrash(String stacktrace, int versionCode, Context showErrors) {
        try {
            ApiRequest api = new ApiRequest("crash", showErrors);
            JSONObject data = new JSONObject();
            data.put("stacktrace", stacktrace);
            data.put("os", Build.VERSION.SDK_INT);
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("model", Build.MODEL);
            data.put("version", versionCode);
            data.put("shop", "g");
            api.writeBytes(data.toString().getBytes("UTF8"));
            return api.readResponse();
        } catch(Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike the other helpers, errors propagate to the caller, and the longer timeouts allow for
     * larger payloads.
     */
    public static JSONObject sync(JSONObject data, Context showErrors) throws IOException, JSONException {
        ApiRequest api = new ApiRequest("sync", showErrors);
        api.setTimeouts(10_000, 30_000);
        api.writeBytes(data.toString().getBytes("UTF8"));
        return api.readJson();
    }

    private void setTimeouts(int connectTimeoutMs, int readTimeoutMs) {
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
    }

    /**
     * Posting to the main looper lets the constructor run on a background thread, because a Toast
     * must be shown from a looper thread.
     */
    private static void showToast(final Context context, final String message) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the first call opens the output stream; later calls append to the same body.
     */
    private void writeBytes(byte[] data) throws IOException {
        if (output == null) {
            connection.setDoOutput(true);
            output = connection.getOutputStream();
        }
        output.write(data);
    }

    private JSONObject readJson() throws IOException, JSONException {
        return new JSONObject(readResponse());
    }

    /**
     * Closing the body first completes the request; calling write after this fails because the
     * stream is already closed.
     */
    public String readResponse() throws IOException {
        if (output != null) {
            output.flush();
            output.close();
        }
        InputStream input;
        try {
            input = connection.getInputStream();
        } catch (IOException e) {
            if (connection.getResponseCode() == 200) throw e;
            input = connection.getErrorStream();
            if (input == null) throw e;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
        StringBuilder response = new StringBuilder();
        String line;
        try {
            // readLine drops line breaks, so a reply of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } finally {
            reader.close();
        }
        return response.toString();
    }

    /**
     * Encodes the string as UTF-8, the same way the static helpers do.
     */
    public void write(String data) throws IOException {
        writeBytes(data.getBytes("UTF8"));
    }

    // Enables only TLS 1.2 on the sockets created by the wrapped factory
    private static class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Only this protocol stays enabled on each socket created.
         */
        private static final String[] PROTOCOLS = {"TLSv1.2"};
        final SSLSocketFactory delegate;

        private TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Sockets that are not SSLSocket instances are returned unchanged.
         */
        private Socket enableProtocols(Socket s) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(PROTOCOLS);
            }
            return s;
        }

        /**
         * Every createSocket overload delegates first and then restricts the protocols on the
         * result.
         */
        @Override
        public Socket createSocket(String s, int i) throws IOException {
            return enableProtocols(delegate.createSocket(s, i));
        }

        @Override
        public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException {
            return enableProtocols(delegate.createSocket(s, i, inetAddress, i1));
        }

        @Override
        public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
            return enableProtocols(delegate.createSocket(inetAddress, i));
        }

        @Override
        public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
            return enableProtocols(delegate.createSocket(inetAddress, i, inetAddress1, i1));
        }

        @Override
        public Socket createSocket(Socket s, String s1, int i, boolean b) throws IOException {
            return enableProtocols(delegate.createSocket(s, s1, i, b));
        }

        /**
         * Cipher suites pass straight through from the wrapped factory.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }
}
