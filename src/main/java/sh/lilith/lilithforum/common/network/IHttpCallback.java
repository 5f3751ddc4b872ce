package sh.lilith.lilithforum.common.network;

/** The body of an HTTP 200 answer, "" on any failure, on the main thread. */
public interface IHttpCallback {
    void onResponse(String result);
}
