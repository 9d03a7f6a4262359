/*
 * Fetches a channel's OpenVPN configuration, stores the parsed profile in the app cache, and
 * starts or stops OpenVPNService through intents. loadChannelConfigFile works on its own thread,
 * shows the shared LoadDialog through MainActivity.h while it downloads, and marks the channel
 * available once a profile has been written to getTemporaryProfilePath. startVPN and stopVPN only
 * put extras on an intent to the service and leave all handling to it.
 */
package dev.cytedex.vpn.ovpn;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.ui.ItemList;
import dev.cytedex.vpn.ui.LoadDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;

public class VpnHelper {

    public static void loadChannelConfigFile(Context context, ItemList.CityItem channel){
        new Thread(new Runnable() {
            // True only if this load opened the loading dialog, so it never closes a dialog that
            // another caller showed.
            boolean dialogShowed = false;

            @Override
            public void run() {
                // Dialogs must be created on the main thread, so showing is posted to the handler
                // rather than done on this worker.
                MainActivity.h.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!LoadDialog.isShowing()){
                            LoadDialog.show(context);
                            dialogShowed = true;
                        }
                    }
                });
                // Locking the channel makes loads of the same channel run one after another; loads
                // of different channels still run in parallel and write the same file.
                synchronized (channel) {
                    // Up to three attempts; a network or parse failure moves on to the next, and
                    // after three failures channel.available is left unchanged.
                    for (int i = 0; i < 3; i++) {
                        try {
                            URL url = new URL(channel.configFileUrl);
                            InputStream in = url.openStream();
                            ConfigParser configParser = new ConfigParser();
                            configParser.parseConfig(new InputStreamReader(in));

                            in.close();

                            // The profile object is written with Java serialization to the fixed
                            // cache path, so the file holds whichever channel loaded last.
                            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getTemporaryProfilePath(context)));
                            oos.writeObject(configParser.convertProfile());
                            oos.close();
                            channel.available = true;
                            break;
                        } catch (IOException exp) {
                            exp.printStackTrace();
                        } catch (ConfigParser.ConfigParseError ignored) {
                        }
                    }
                    // Posted after the runnable that sets dialogShowed, so it reads the flag on
                    // the same thread and after it.
                    MainActivity.h.post(new Runnable() {
                        @Override
                        public void run() {
                            if(dialogShowed){
                                LoadDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same path for every channel, under the app's internal cache directory.
     */
    public static String getTemporaryProfilePath(Context context){
        return context.getCacheDir().getAbsolutePath() + "/main.vp";
    }

    /**
     * Credentials and host travel as extras, and ovpn3 carries the value of
     * MainActivity.useOpenVpn3 read at call time.
     */
    public static void startVPN(Context context, String username, String password, String host){
        Intent service = new Intent(context, OpenVPNService.class);
        service.putExtra("simpleStart", true);
        service.putExtra("username", username);
        service.putExtra("password", password);
        service.putExtra("host", host);
        service.putExtra("ovpn3", MainActivity.useOpenVpn3);
        context.startService(service);
    }

    /**
     * Uses the same service intent with stopService set, delivered through startService.
     */
    public static void stopVPN(Context context){
        Intent service = new Intent(context, OpenVPNService.class);
        service.putExtra("simpleStart", true);
        service.putExtra("stopService", true);
        context.startService(service);
    }
}
