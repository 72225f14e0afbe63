/*
 * Runnable that stops a PlaybackMonitor's polling when run, used for a delayed stop.
 */
package app.player.monitor;

public class MonitorRunnable implements Runnable {
    public final PlaybackMonitor monitor;
    public MonitorRunnable(PlaybackMonitor monitor) {
        this.monitor = monitor;
    }
    @Override
    public void run() {
        monitor.stopPolling();
    }
}
