/*
 * Sends a user and password to the reset endpoint, one request at a time while resetThread is set.
 * Results are reported through MainActivity.snakeMsg: Success for code 1, Failure for any other
 * code, and for an exception its text followed by Out of time.
 */
package dev.cytedex.vpn.api;

import dev.cytedex.vpn.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ResetAccount {
    /**
     * Non-null while a reset runs, and further reset calls return at once; it is cleared on both
     * the result path and the error path.
     */
    private static Thread resetThread;
    public static void reset(final String user, final String pass) {
        if(resetThread != null) {
            return;
        }

        resetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://info.vpnservice.example/offonlineapi/?user=" + MainActivity.encodeParam(user) + "&pass=" + MainActivity.encodeParam(pass)).openConnection();
                    // Both timeouts are two seconds, and getInputStream opens the connection
                    // itself.
                    connection.setReadTimeout(2000);
                    connection.setConnectTimeout(2000);
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    while (true) {
                        byte[] buf = new byte[1024];
                        int len = resetThread == null ? -1 : inputStream.read(buf);
                        if (len == -1) {
                            break;
                        }
                        outputStream.write(buf, 0, len);
                    }
                    inputStream.close();
                    JSONObject data = new JSONObject(outputStream.toString());
                    if(data.getInt("code") == 1) {
                        MainActivity.snakeMsg("Success");
                    } else {
                        MainActivity.snakeMsg("Failure");
                    }
                    resetThread = null;
                    return;
                } catch (Exception e) {
                    MainActivity.snakeMsg(e.toString());
                    MainActivity.snakeMsg("Out of time");
                    resetThread = null;
                }
            }
        });
        resetThread.start();
    }
}
