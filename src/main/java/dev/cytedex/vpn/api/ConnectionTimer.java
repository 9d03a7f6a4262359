/*
 * Runs the given callback on its own thread from construction onward, about every 100 ms plus the
 * callback's own run time, until stopTimerTrigger is set.
 */
package dev.cytedex.vpn.api;

public class ConnectionTimer {
    /**
     * volatile so that the loop thread sees a stop set from another thread.
     */
    public volatile boolean stopTimerTrigger = false;
    private Thread timerThread;
    public ConnectionTimer(final Runnable cb) {
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!stopTimerTrigger) {
                    cb.run();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        timerThread.start();
    }
}
