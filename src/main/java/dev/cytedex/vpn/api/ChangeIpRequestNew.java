/*
 * Requests an exit-IP switch through RequestUtils and, when the service answers with code 1, polls
 * for the new address with a Timer. Any other outcome, including an empty reply or a failed
 * request, calls the listener's onFailure instead. mIsLoading keeps a second switch from starting
 * while one is pending. The poll fires 2 s after it starts and then every second: the first tick
 * asks the service's IP endpoint, ticks two to seven ask a separate IP-info endpoint, and the
 * eighth tick stops the timer. All those callbacks share the static isSuccess, failureCount,
 * timerNum and timer; the first success or the fifth failure writes QueryIp.resultMessage and
 * cancels the timer.
 */
package dev.cytedex.vpn.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.ui.LoadDialog;
import dev.cytedex.vpn.utils.RequestUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeIpRequestNew {
    /**
     * Kept from the last changeIpNew call so the IP poll can rebuild the same query.
     */
    private static String mUserName, mParams;
    private static Timer timer;
    /**
     * Counts the ticks of the current poll from 0 to 7, and is reset to 0 whenever a poll run
     * ends.
     */
    private static int timerNum = 0;
    /**
     * Set by the first successful poll reply; later replies in the same run see it and only reset
     * the counters.
     */
    private static boolean isSuccess;

    public static void changeIpNew(final Context context, String userName, String params, final ChangeIpListener listener) {
        if (mIsLoading)
            return;

        mUserName = userName;
        mParams = params;
        mIsLoading = true;
        final String requestUrl = "http://api.vpnservice.example/changeip/?user=" + MainActivity.encodeParam(userName) + "&" + params;

        RequestUtils.getInstance().requestWebService(requestUrl, new RequestUtils.RequestCallBack() {
            @Override
            public void response(String response) {
                mIsLoading = false;
                // The load dialog is dismissed through ICSOpenVPNApplication.post on every reply,
                // before the body is examined.
                ICSOpenVPNApplication.post(LoadDialog::dismiss);
                if (response != null && !"".equals(response)) {
                    JSONObject data = JSON.parseObject(response);
                    int code = data.getInteger("code");
                    Log.d("ipdebug", "code:::" + code);
                    // Only code 1 starts the IP poll; every other code falls back to the listener.
                    if (code == 1) {
                        ICSOpenVPNApplication.post(() -> Toast.makeText(context, "切换成功!", Toast.LENGTH_SHORT).show());
                        QueryIp.resultMessage = "正在获取IP...";
                        QueryIp.gettedTrigger = true;
                        startChangeIpTimer();
                    } else {
                        changeVpnOld(listener);
                    }
                } else {
                    changeVpnOld(listener);
                }
            }

            @Override
            public void failure(String result) {
                mIsLoading = false;
                ICSOpenVPNApplication.post(LoadDialog::dismiss);
                changeVpnOld(listener);
            }
        });
    }

    /**
     * Gate for changeIpNew: it is set before the request is sent and cleared in both callbacks, so
     * a call made in between returns at once.
     */
    private static boolean mIsLoading = false;

    /**
     * Only notifies the listener, so a null listener makes the fallback do nothing.
     */
    private static void changeVpnOld(ChangeIpListener listener) {
        //请求接口新线路失败或code不为1，切换旧线路
        if (listener != null)
            listener.onFailure();
    }

    /**
     * Counts failures from both IP endpoints within a run; the fifth one ends the poll with a
     * failure message.
     */
    private static int failureCount = 0;

    /**
     * Cancels any earlier timer first so its ticks stop, and clears isSuccess for the new run.
     */
    private static void startChangeIpTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        isSuccess = false;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example run: the ticks at 2, 3 … 8 s raise timerNum from 1 to 7 and send seven
                // requests, one to the service and six to the IP-info endpoint; the tick at 9 s
                // sees 7, resets it and stops the timer.
                if (timerNum >= 7) {
                    timerNum = 0;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                } else {
                    timerNum++;
                    if (timerNum < 2) {
                        changeIpGetIpUrl();
                    } else {
                        getChangeIpLocal();
                    }
                }
            }
        }, 2000, 1000);
    }

    private static void changeIpGetIpUrl() {
        // Uses the same query as the switch, with the chosen channel's host added as domain.
        String requestUrl = "http://api.vpnservice.example/ip/?user=" + MainActivity.encodeParam(mUserName) + "&" + mParams + "&domain=" + MainActivity.choosenChannel.host;

        RequestUtils.getInstance().requestWebService(requestUrl, new RequestUtils.RequestCallBack() {
            @Override
            public void response(String response) {
                if (response != null && !"".equals(response)) {
                    JSONObject data = JSON.parseObject(response);
                    int code = data.getInteger("code");
                    String info = "";
                    // Code 1 ends the run at once and shows the bare ip field without going
                    // through getIpSuccess.
                    if (code == 1) {
                        isSuccess = true;
                        Log.d("ipdebug","成功");
                        failureCount = 0;
                        timerNum = 0;
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        QueryIp.resultMessage = data.getString("ip");
                    } else {
                        // A reply that arrives after another one already succeeded only resets the
                        // counters and keeps the message that reply set.
                        if (isSuccess) {
                            failureCount = 0;
                            timerNum = 0;
                            return;
                        }
                        failureCount++;
                        Log.d("ipdebug", "失败::次数:" + failureCount);
                        // On the fifth failure info is still empty, so getIpSuccess writes the
                        // failure message.
                        if (failureCount >= 5) {
                            getIpSuccess(info);
                            timerNum = 0;
                            failureCount = 0;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(String result) {
                if (isSuccess) {
                    failureCount = 0;
                    timerNum = 0;
                    return;
                }
                failureCount++;
                Log.d("ipdebug", "失败::次数:" + failureCount);
                if (failureCount >= 5) {
                    getIpSuccess("");
                    failureCount = 0;
                    timerNum = 0;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        });
    }

    private static void getChangeIpLocal() {
        // 获取ip
        final String requestUrl = "http://ipinfo.example/YK/D/Assistant/GetIPInfo/";

        RequestUtils.getInstance().requestWebService(requestUrl, new RequestUtils.RequestCallBack() {
            @Override
            public void response(String response) {
                // Replies that come after a success are ignored, and a null parse result counts as
                // a failure.
                if (!isSuccess) {
                    JSONObject data = JSON.parseObject(response);
                    boolean success = data != null && data.getBoolean("success");
                    String info = "";
                    if (success) {
                        JSONObject object = data.getJSONObject("data");
                        String ip = object.getString("Ip");
                        String province = object.getString("Province");
                        String city = object.getString("City");

                        info = province + city + "#" + ip;
                        getIpSuccess(info);
                        isSuccess = true;
                        failureCount = 0;
                        timerNum = 0;
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    } else {
                        if (isSuccess) {
                            failureCount = 0;
                            timerNum = 0;
                            return;
                        }
                        failureCount++;
                        Log.d("ipdebug", "失败:local:" + "次数:" + failureCount);
                        if (failureCount >= 5) {
                            getIpSuccess(info);
                            failureCount = 0;
                            timerNum = 0;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(String result) {
                if (isSuccess) {
                    failureCount = 0;
                    timerNum = 0;
                    return;
                }
                failureCount++;
                Log.d("ipdebug", "失败:local:" + "次数:" + failureCount);
                if (failureCount >= 5) {
                    getIpSuccess("");
                    failureCount = 0;
                    timerNum = 0;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        });
    }

    /**
     * Writes the second '#'-separated part when the result splits into two or three parts, and
     * writes the failure message for a null or empty result; a result without '#', or one that
     * splits into any other number of parts, leaves the message unchanged.
     */
    private static void getIpSuccess(String result) {
        // The local address is only logged.
        Log.d("ipdebug", "----ip:::" + getIP());
        if (result != null && !"".equals(result)) {
            if (result.contains("#")) {
                String[] strs = result.split("#");
                if (strs.length == 2) {
                    QueryIp.resultMessage = strs[1];
                } else if (strs.length == 3) {
                    QueryIp.resultMessage = strs[1];
                }
            }
        } else {
            QueryIp.resultMessage = "IP:获取失败\n位置:获取失败";
        }
    }

    /**
     * Returns the host address of the first non-loopback address on any network interface, IPv4 or
     * IPv6. It returns null when there is no such address or when the interfaces can't be listed.
     */
    public static String getIP() {
        try {
            Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
            while (enNetI.hasMoreElements()) {
                NetworkInterface netI = enNetI.nextElement();
                Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof InetAddress) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called when the switch request fails or returns a code other than 1.
     */
    public interface ChangeIpListener {
        void onFailure();
    }
}
