/*
 * Stand-in for the OpenVPN engine's VPN service (de.blinkt.openvpn.core). No tun device or VPN
 * server exists here, so no tunnel is made: it reads the profile that VpnHelper saved, takes the
 * channel's server in place of the profile's remote, and reports the states a connection passes
 * through, or a stop, to VpnStatus.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;

import dev.cytedex.vpn.ovpn.VpnHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.util.Random;

/**
 * Only resolves the host and reports states; the ovpn3 extra changes just the label in the
 * connecting message, and every update carries a null intent.
 */
public class OpenVPNService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("simpleStart", false)) {
            if (intent.getBooleanExtra("stopService", false)) {
                VpnStatus.updateStateString("NOPROCESS", "", R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED, null);
                stopSelf();
            } else {
                connect(intent);
            }
        }
        return START_NOT_STICKY;
    }

    private void connect(Intent intent) {
        VpnProfile profile;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(VpnHelper.getTemporaryProfilePath(this)))) {
            profile = (VpnProfile) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            VpnStatus.updateStateString("NOPROFILE", e.toString(), R.string.state_nprofile, ConnectionStatus.LEVEL_NOTCONNECTED, null);
            return;
        }
        String username = intent.getStringExtra("username");
        if (profile.authUserPass && (username == null || username.isEmpty())) {
            VpnStatus.updateStateString("AUTH_FAILED", "no user name", R.string.state_auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED, null);
            return;
        }
        String host = intent.getStringExtra("host") != null ? intent.getStringExtra("host") : profile.remoteHost;
        String core = intent.getBooleanExtra("ovpn3", true) ? "OpenVPN 3" : "OpenVPN 2";
        VpnStatus.updateStateString("CONNECTING", core + " " + host + ":" + profile.remotePort + "/" + profile.proto,
                R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null);
        String server;
        try {
            server = InetAddress.getByName(host).getHostAddress();
        } catch (IOException e) {
            VpnStatus.updateStateString("NOPROCESS", e.toString(), R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED, null);
            return;
        }
        String tunnel = "10.8.0." + (2 + new Random().nextInt(250));
        VpnStatus.updateStateString("CONNECTED", "SUCCESS," + server + "," + tunnel, R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED, null);
    }
}
