/*
 * One background run of a NetworkJobService. It holds the worker's future and the HTTP connection
 * in use; stop marks the run inactive, cancels the future and disconnects that connection, and a
 * stopped run refuses to attach another one.
 */
package hu.dortetra.adminchat;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;

final class JobRun {
    private boolean stopped;
    private Future<?> future;
    private HttpURLConnection connection;

    synchronized void start(Future<?> started) {
        future = started;
        if (stopped) started.cancel(true);
    }

    synchronized boolean active() {
        return !stopped;
    }

    synchronized boolean attach(HttpURLConnection opened) {
        if (stopped) return false;
        connection = opened;
        return true;
    }

    synchronized void detach(HttpURLConnection closed) {
        if (connection == closed) connection = null;
    }

    void stop() {
        HttpURLConnection open;
        synchronized (this) {
            stopped = true;
            if (future != null) future.cancel(true);
            open = connection;
            connection = null;
        }
        if (open != null) open.disconnect();
    }
}
