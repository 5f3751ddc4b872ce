/*
 * Wraps one HTTP call. The constructor stores the url after HostOverride.rewrite, along with the
 * params and the callback. get() appends the params to the query, while post() sends them as the
 * body; both hand off to send(). send() picks HTTP or HTTPS from the url scheme on the main
 * thread, and HttpTask then does the network work on a background thread.
 */
package sh.lilith.lilithforum;

import java.net.MalformedURLException;
import java.net.URL;

import com.galnotra.sdk.httpkit.HostOverride;

import sh.lilith.lilithforum.common.network.IHttpCallback;

public class HttpRequest {
    public static final String TAG = "n";
    public enum Protocol {
        HTTP, HTTPS
    }
    public enum HttpMethod {
        GET, POST
    }

    public static HttpRequest instance;
    public String url;
    public String params;
    public IHttpCallback callback;

    public static HttpRequest create(String url, String params, IHttpCallback callback) {
        return new HttpRequest(url, params, callback);
    }

    public HttpRequest(String url, String params, IHttpCallback callback) {
        this.url = HostOverride.rewrite(url);
        this.callback = callback;
        this.params = params;
    }

    public void post() {
        send(HttpMethod.POST);
    }

    public void get() {
        // Examples: "h" becomes "h?p", "h?" becomes "h?p", and "h?a=1" becomes "h?a=1&p". url is
        // changed in place, so calling get() twice on one object appends the params twice.
        if (!url.contains("?")) {
            url = url + "?" + params;
        } else if (url.substring(url.length() - 1).equals("?")) {
            url = url + params;
        } else {
            url = url + "&" + params;
        }
        send(HttpMethod.GET);
    }

    private void send(HttpMethod method) {
        try {
            // Any scheme other than http or https, or an unparsable url, leaves protocol null.
            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    URL url;
                    Protocol protocol = null;
                    try {
                        url = new URL(getUrl());
                        if (url.getProtocol().toLowerCase().equals("https")) {
                            protocol = Protocol.HTTPS;
                        } else if (url.getProtocol().toLowerCase().equals("http")){
                            protocol = Protocol.HTTP;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    if (protocol != null) {
                        // For GET the params are passed along as well, but HttpTask writes a body
                        // only for POST.
                        new HttpTask(callback, method, protocol, getParams()).fetch(getUrl());
                    } else {
                        // No request can go out; the callback gets what a failed fetch gives.
                        callback.onResponse("");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getUrl() {
        return url;
    }

    private String getParams() {
        return params;
    }

}
