/*
 * Fetches a URL with HttpURLConnection on a new thread for each call and reports the result
 * through a callback on that thread. The whole body is read and decoded as UTF-8 for response. An
 * IOException or a status of 400 or more goes to failure instead. The single shared instance holds
 * no state.
 */
package dev.cytedex.vpn.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GET requests on a worker thread. The callbacks run on that worker thread, so callers post their
 * own UI work.
 */
public class RequestUtils {
    private static final RequestUtils instance = new RequestUtils();

    public static RequestUtils getInstance() {
        return instance;
    }

    public void requestWebService(final String url, final RequestCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Both timeouts are 5 seconds, so a server that does not connect or stops
                    // sending ends in failure instead of holding the thread.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    int status = connection.getResponseCode();
                    // Statuses of 400 and above are reported as "HTTP " plus the code, for example
                    // "HTTP 404". getInputStream would throw for them anyway.
                    if (status >= 400) {
                        connection.disconnect();
                        callBack.failure("HTTP " + status);
                        return;
                    }
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                    inputStream.close();
                    // Decoding only after the whole body is read keeps multi-byte UTF-8 characters
                    // intact when they are split across 1024-byte reads.
                    body = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    callBack.failure(e.toString());
                    return;
                }
                // response runs only after the stream has been read and closed, and only when no
                // failure was reported.
                callBack.response(body);
            }
        }).start();
    }

    public interface RequestCallBack {
        void response(String response);

        void failure(String result);
    }
}
