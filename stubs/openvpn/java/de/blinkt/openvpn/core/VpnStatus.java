/*
 * Stand-in for the OpenVPN engine's status hub (de.blinkt.openvpn.core): hands each state that
 * the stand-in OpenVPNService reports to every listener and keeps the last one.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private static String lastStateMessage = "";

    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Ignores the context and returns the message of the last reported state, not a line from a
     * log.
     */
    public static String getLastCleanLogMessage(Context context) {
        return lastStateMessage;
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level, Intent intent) {
        lastStateMessage = message;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level, intent);
        }
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }
}
