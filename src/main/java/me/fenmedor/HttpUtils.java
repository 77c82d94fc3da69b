/*
 * Runs one HTTP exchange per call with 15-second timeouts: open sets headers, sends a POST body
 * when data is non-null, and insists on status 200, then download copies the response body into
 * the caller's stream and closes both. request wraps download with an in-memory buffer and decodes
 * the body as UTF-8.
 */
package me.fenmedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP requests: a GET, or a POST when there is a body.
 */
public final class HttpUtils {

    private static final int TIMEOUT = 15000;

    private HttpUtils() {

    }

    /**
     * Any URL whose connection is not HTTP (HTTPS connections also pass this check) is rejected
     * with an IOException before anything is sent.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers, byte[] data) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("not http: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        // The same 15000 ms bound applies to connecting and to each read, so a slow body can take
        // longer in total.
        http.setConnectTimeout(TIMEOUT);
        http.setReadTimeout(TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                http.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // With null data the connection keeps its default method, GET, and no body is written.
        if (data != null) {
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            // The body must be written and its stream closed before getResponseCode, which is what
            // sends the request and waits for the status.
            try (OutputStream os = http.getOutputStream()) {
                os.write(data);
            }
        }
        int code = http.getResponseCode();
        // Only 200 is accepted; any other code, including other 2xx codes, disconnects and throws
        // with the code and URL in the message.
        if (code != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            throw new IOException("http " + code + " for " + url);
        }
        return http;
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }

    /**
     * Decodes the whole body as UTF-8 whatever charset the server declares.
     */
    public static String request(String url, Map<String, String> headers, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        download(url, body, headers, data);
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the answer's body to the stream, and closes the stream.
     */
    public static void download(String url, OutputStream out, Map<String, String> headers, byte[] data) throws IOException {
        // The caller's stream is closed on every path, including when open throws before any byte
        // is copied.
        try (OutputStream os = out) {
            HttpURLConnection http = open(url, headers, data);
            try (InputStream is = http.getInputStream()) {
                copy(is, os);
            } finally {
                // The connection is released even when copying the body fails midway.
                http.disconnect();
            }
        }
    }

}
