/*
 * Stand-in for the OpenVPN engine's connection levels (de.blinkt.openvpn.core): the levels that
 * the stand-in OpenVPNService reports.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
