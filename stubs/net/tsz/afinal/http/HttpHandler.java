// Stand-in for the HTTP library's HttpHandler: a plain stand-in, the handle of one running request
// that stop() cancels.
package net.tsz.afinal.http;

public class HttpHandler<T> {
    private volatile boolean stopped = false;

    /**
     * The worker ends at its next check, and no callback runs after this returns when it is called
     * on the main thread.
     */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
