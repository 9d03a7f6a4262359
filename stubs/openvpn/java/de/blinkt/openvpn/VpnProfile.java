/*
 * Stand-in for the OpenVPN engine's profile (de.blinkt.openvpn): what ConfigParser reads from an
 * .ovpn file and OpenVPNService reads back. No registry serves the engine.
 */
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.HashMap;

public class VpnProfile implements Serializable {
    public String remoteHost;
    public String remotePort;
    public String proto;
    public boolean authUserPass;
    public HashMap<String, String> inlineBlocks = new HashMap<String, String>();
}
