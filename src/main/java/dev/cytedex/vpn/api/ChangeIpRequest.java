/*
 * Asks the VPN service to switch the user's exit IP on a background thread and reports progress
 * through QueryIp.resultMessage. A new request starts only while requestThread is null. A watchdog
 * thread started beside the worker sleeps six seconds, then clears requestThread; if the response
 * has not been read by then, it also dismisses the load dialog and writes a timeout message. When
 * the service answers with code 1, the worker hands the same user and params, plus the chosen
 * channel's host, to QueryIp.getIp to fetch the new address.
 */
package dev.cytedex.vpn.api;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.ui.LoadDialog;
import dev.cytedex.vpn.utils.BooleanData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeIpRequest {
    private static final String changeIpInterface = "http://api.vpnservice.example/changeip/?user=";
    /**
     * Non-null while a request is in flight, and changeIp ignores calls during that time; the
     * worker or its watchdog sets it back to null.
     */
    public static Thread requestThread = null;

    public static void changeIp(final String user, final String params) {
        // params is appended unencoded after '&', so callers pass a ready query tail such as
        // a=1&b=2.
        final String requestUrl = changeIpInterface + MainActivity.encodeParam(user) + "&" + params;
        if(requestThread == null) {
            requestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Shared with the watchdog and set once the body is fully read or the
                    // connection fails, so the watchdog reports a timeout only for a request still
                    // waiting.
                    final BooleanData finished = new BooleanData();
                    try {
                        //开辟watchdog线程，超时后释放请求线程并提示超时
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(6000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Cleared whatever the outcome, so six seconds after the start a
                                // new changeIp call can begin even if this worker is still
                                // running.
                                requestThread = null;
                                if(!finished.value()) {
                                    LoadDialog.dismiss();
                                    QueryIp.resultMessage = "IP获取超时";
                                }
                            }
                        }).start();
                        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        while(true) {
                            byte[] buf = new byte[1024];
                            int len = inputStream.read(buf);
                            if(len == -1) {
                                break;
                            }
                            outputStream.write(buf, 0, len);
                        }
                        inputStream.close();
                        // Set before parsing, so a reply that arrives in time is never reported as
                        // a timeout, even if its JSON is bad.
                        finished.set(true);
                        JSONObject data = new JSONObject(outputStream.toString());
                        // Only code 1 counts as a successful switch; a reply without a code field
                        // goes to the JSON handler below.
                        if(data.getInt("code") == 1) {
                            //如果切换IP成功，则开始获取IP数据
                            QueryIp.resultMessage = "正在获取IP...";
                            QueryIp.gettedTrigger = true;
                            QueryIp.getIp(MainActivity.encodeParam(user) + "&" + params + "&domain=" + MainActivity.choosenChannel.host);
                            requestThread = null;
                        } else {
                            QueryIp.resultMessage = "切换失败, 请重试";
                            requestThread = null;
                        }
                    } catch (IOException e) {
                        finished.set(true);
                        QueryIp.resultMessage = "IP切换超时";
                    } catch (JSONException e) {
                        QueryIp.resultMessage = "切换失败, 请重试";
                        requestThread = null;
                    }
                }
            });
            requestThread.start();
        }
    }
}
