package dev.cytedex.vpn.utils;

/**
 * A flag shared between a request thread and its watchdog thread.
 */
public class BooleanData {
    private volatile boolean value = false;

    public boolean value() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
