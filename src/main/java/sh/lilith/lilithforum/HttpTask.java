/*
 * Performs one request on a background thread with HttpURLConnection and returns the text on the
 * main thread. fetch opens a plain or TLS connection according to protocol, sets 5-second timeouts
 * and a JSON content type, writes the body only for POST, and reads the response only for status
 * 200. Each call ends in exactly one callback: null when the url is null, otherwise the collected
 * text, which is empty after a non-200 status or any exception.
 */
package sh.lilith.lilithforum;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import sh.lilith.lilithforum.HttpRequest.HttpMethod;
import sh.lilith.lilithforum.HttpRequest.Protocol;
import sh.lilith.lilithforum.common.network.IHttpCallback;

public class HttpTask {
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final int READ_TIMEOUT_MS = 5000;
    public static TrustManager[] TRUST_MANAGERS = new SystemTrustManager[]{new SystemTrustManager()};
    /**
     * Delegates to the platform's default verifier and is set on each HTTPS connection.
     */
    public static HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // 使用系统默认的主机名校验
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public IHttpCallback callback;
    public HttpMethod method;
    public String body;
    public Protocol protocol;

    public HttpTask(IHttpCallback callback, HttpMethod method, Protocol protocol, String body) {
        this.callback = callback;
        this.method = method;
        this.body = body;
        this.protocol = protocol;
    }

    /**
     * Null key and trust managers make init use the platform defaults. Setting the default socket
     * factory is process-wide and applies to every HttpsURLConnection opened afterwards. It runs
     * before each HTTPS open.
     */
    public static void installDefaultSsl() {
        SSLContext tlsContext;
        try {
            tlsContext = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            tlsContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(tlsContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetch(final String url_str) {
        ThreadHelper.runOnBackground(() -> {
            String result_str = "";
            BufferedReader buf_reader;
            InputStreamReader input_reader;
            URL url;
            HttpURLConnection connection = null;
            if (url_str == null) {
                ThreadHelper.runOnMainThread(() -> callback.onResponse(null));
                return;
            }

            try {
                url = new URL(url_str);
                switch (protocol) {
                    case HTTP:
                        connection = (HttpURLConnection) url.openConnection();
                        break;
                    case HTTPS:
                        HttpsURLConnection httpsConnection;
                        installDefaultSsl();
                        httpsConnection = (HttpsURLConnection)url.openConnection();
                        connection = httpsConnection;
                        httpsConnection.setHostnameVerifier(HOSTNAME_VERIFIER);
                        break;
                    default:
                        break;
                }
                // Timeouts, headers, method and doOutput must all be set before getOutputStream or
                // connect opens the connection.
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setDoInput(true);
                // Output is enabled only for POST, because enabling it on HttpURLConnection turns
                // a GET into a POST.
                connection.setDoOutput(method.equals(HttpMethod.POST));
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/json");

                switch (method) {
                    case GET:
                        connection.setRequestMethod("GET");
                        break;
                    case POST:
                        connection.setRequestMethod("POST");
                        // getOutputStream opens the connection itself, so the later connect() has
                        // no further effect. The body is encoded as UTF-8.
                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                        outputStream.write(body.getBytes("utf-8"));
                        outputStream.flush();
                        outputStream.close();
                        break;
                    default:
                        break;
                }
                connection.connect();
                int response_code = connection.getResponseCode();
                // Only status 200 is read; other 2xx codes such as 201 or 204 give "".
                if (response_code == 200) {
                    input_reader = new InputStreamReader(connection.getInputStream());
                    buf_reader = new BufferedReader(input_reader);
                    String line;
                    while ((line = buf_reader.readLine()) != null) {
                        // readLine drops line endings and each line gets "\n" back, so "a\r\nb"
                        // becomes "a\nb\n". The reader decodes with the default charset.
                        result_str += line + "\n";
                    }
                    input_reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection on success and on failure.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Log.d("HttpTask", "result_str: " + result_str);
            // Copied to an effectively final local so the lambda can capture it.
            String finalResult_str = result_str;
            ThreadHelper.runOnMainThread(() -> callback.onResponse(finalResult_str));
        });
    }
}
