/*
 * Stand-in for the OpenVPN engine's application class (de.blinkt.openvpn.core): only its post to
 * the main thread, which the app calls.
 */
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

public class ICSOpenVPNApplication {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
