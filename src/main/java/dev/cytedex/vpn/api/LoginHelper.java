/*
 * Checks a username and password against the service's user-info endpoint on a new thread and
 * hands the result to the callback through a Handler. Code 100 means success and yields
 * data.expiretime; any I/O or JSON error yields (false, null). On both paths the load dialog is
 * dismissed before the callback is posted.
 */
package dev.cytedex.vpn.api;

import android.os.Handler;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.ui.LoadDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {
    /**
     * Created when the class loads, so callbacks run on the thread that first loaded LoginHelper,
     * and that thread needs a Looper.
     */
    private static Handler handler = new Handler();

    public static void login(final String username, final String password, final OnLoginCallback callback) {
        final String requestUrl = "http://api.vpnservice.example/userinfo/?user=" + MainActivity.encodeParam(username) + "&password=" + MainActivity.encodeParam(password);

        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    inputStream = new URL(requestUrl).openStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buf;
                    while (true) {
                        buf = new byte[1024];
                        int len = inputStream.read(buf);
                        if (len == -1) {
                            break;
                        }
                        outputStream.write(buf, 0, len);
                    }
                    inputStream.close();
                    final JSONObject data = new JSONObject(outputStream.toString());
                    final boolean success = data.getInt("code") == 100;
                    // Read even when the code isn't 100, so a reply without data.expiretime counts
                    // as an error; the value is passed on only on success.
                    final String expireTime = data.getJSONObject("data").getString("expiretime");

                    // Called from the worker thread, before the callback is posted.
                    LoadDialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.response(success, success ? expireTime : null);
                        }
                    });
                } catch (IOException | JSONException ignored) {
                    LoadDialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.response(false, null);
                        }
                    });
                }
            }
        }).start();
    }

    public interface OnLoginCallback {
        void response(boolean success, String expireTime);
    }
}
