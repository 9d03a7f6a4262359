/*
 * Fetches the current IP from the service on a background thread, trying up to three times. It
 * stores the reply's ip field, or a timeout message, in resultMessage for other code to read. A
 * non-null queryThread blocks overlapping queries; it is cleared on success, after the last
 * attempt, or by an attempt's watchdog after six seconds without a reply.
 */
package dev.cytedex.vpn.api;

import dev.cytedex.vpn.ui.LoadDialog;
import dev.cytedex.vpn.utils.BooleanData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryIp {
    private static String ipQueryInterface = "http://api.vpnservice.example/ip/?user=";
    public static Thread queryThread;

    /**
     * Shared output that both change-IP classes also write; it starts as the loading message.
     */
    public static String resultMessage = "正在获取IP...";
    /**
     * Set by the change-IP classes before a query; nothing here reads it.
     */
    public static boolean gettedTrigger = false;

    public static void getIp(final String params) {
        // params must already start with the encoded user, as ChangeIpRequest builds it.
        final String requestUrl = ipQueryInterface + params;
        if(queryThread == null) {
            queryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Pauses one second before the first attempt.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // An I/O error writes the timeout message and retries, while a JSON error
                    // retries silently; after the third failure the guard is cleared and the
                    // dialog dismissed.
                    for(int i = 0; i < 3; i ++) {
                        // A fresh flag for each attempt, so each watchdog watches only its own
                        // attempt.
                        final BooleanData finished = new BooleanData();
                        try {
                            //开辟watchdog线程，超时后释放查询线程并提示超时
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(6000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!finished.value()) {
                                        LoadDialog.dismiss();
                                        // Clearing the guard also makes a read loop that is still
                                        // running stop at its next pass.
                                        queryThread = null;
                                        resultMessage = "IP获取超时";
                                    }
                                }
                            }).start();
                            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                            connection.setConnectTimeout(2000);
                            connection.setReadTimeout(2000);
                            connection.connect();
                            InputStream inputStream = connection.getInputStream();
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            while (true) {
                                byte[] buf = new byte[1024];
                                // A cleared guard acts as end of stream: reading stops and the
                                // bytes received so far are parsed.
                                int len = queryThread == null ? -1 : inputStream.read(buf);
                                if (len == -1) {
                                    break;
                                }
                                outputStream.write(buf, 0, len);
                            }
                            inputStream.close();
                            finished.set(true);

                            JSONObject data = new JSONObject(outputStream.toString());
                            resultMessage = data.getString("ip");
                            queryThread = null;
                            LoadDialog.dismiss();

                            return;
                        } catch (IOException e) {
                            finished.set(true);
                            resultMessage = "IP获取超时";
                        } catch (JSONException ignored) {
                        }
                    }
                    queryThread = null;
                    LoadDialog.dismiss();
                }
            });
            queryThread.start();
        }
    }
}
