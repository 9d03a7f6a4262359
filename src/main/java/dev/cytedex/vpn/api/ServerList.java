/*
 * Fills two public server lists. serverList comes from a cached servers.json in the app's cache
 * directory when that file can be read, and otherwise from a download on a new thread.
 * staticServerList comes from a separate endpoint through RequestUtils and is parsed with
 * ItemList.parse2. Both start as empty ItemList(false) objects, and a failed download keeps the
 * previous list and shows a network message via snakeMsg.
 */
package dev.cytedex.vpn.api;

import android.content.Context;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.ui.ItemList;
import dev.cytedex.vpn.utils.RequestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerList {
    private static final String serverListUrl = "http://api.vpnservice.example/serverlist/";
    private static final String staticServerListUrl = "http://api.vpnservice.example/getstaticiplist2/";
    public static ItemList serverList = new ItemList(false);
    public static ItemList staticServerList = new ItemList(false);

    /**
     * Returns before the downloads finish, so callers may still see the old lists. The static list
     * is fetched every time, even when the cache was used.
     */
    public static void get(Context context) {
        if(!getFromLocal(context)) {
            getFromServer();
        }
        getFromStaticServer();
    }

    private static boolean getFromLocal(Context context) {
        File serversFile = new File(context.getCacheDir().getAbsolutePath() + "/servers.json");
        if(serversFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(serversFile);
                // The buffer is sized from the file length and filled by a single read, and the
                // bytes are decoded with the platform default charset.
                byte [] bytes = new byte[(int) serversFile.length()];
                inputStream.read(bytes);
                inputStream.close();
                serverList = ItemList.parse(new String(bytes));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Returns true once the file is read without an IOException, whatever parse returned.
            return true;
        }
        return false;
    }

    private static void getFromServer() {
        // A refused list leaves null, and the download locks the list it replaces.
        if(serverList == null) serverList = new ItemList(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(serverList) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(serverListUrl).openConnection();
                        connection.setRequestProperty("accept-encoding", "");
                        InputStream inputStream = connection.getInputStream();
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
                        serverList = ItemList.parse(outputStream.toString());
                    } catch (IOException ignored) {
                        // The old list stays in place.
                        MainActivity.snakeMsg("服务器列表获取失败，请检查网络。");
                    }
                }
            }
        }).start();
    }

    private static void getFromStaticServer() {
        RequestUtils.getInstance().requestWebService(staticServerListUrl, new RequestUtils.RequestCallBack() {
            @Override
            public void response(String response) {
                // Every successful reply replaces the static list with the parse2 result.
                staticServerList = ItemList.parse2(response);
            }

            @Override
            public void failure(String result) {
                MainActivity.snakeMsg("服务器列表获取失败，请检查网络。");
            }
        });
    }
}
