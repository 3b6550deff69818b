// Stand-in for the HTTP library's FinalHttp: a small working downloader over HttpURLConnection
// that runs each download on its own thread and reports to an AjaxCallBack on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

/**
 * Downloads a URL into a file on a new thread for each call, sending progress at most every 100
 * ms, then success or failure, to an AjaxCallBack through the main looper, and drops each post
 * once the returned HttpHandler is stopped. Unlike the library's FinalHttp, which also sends get,
 * post, put and delete requests, this stub offers only download.
 */
public class FinalHttp {
    private static final int TIMEOUT_MS = 15000;
    private static final long LOADING_INTERVAL_MS = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Downloads url into target, creating its parent folders. With resume true and target already
     * present, only the rest is asked for and appended when the server answers 206; any other
     * success answer rewrites the file from the start.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean resume,
            final AjaxCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runDownload(url, new File(target), resume, callBack, handler);
            }
        }, "FinalHttp-download").start();
        return handler;
    }

    private void runDownload(String url, final File file, boolean resume,
            final AjaxCallBack<File> callBack, final HttpHandler<File> handler) {
        HttpURLConnection conn = null;
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long existing = resume && file.isFile() ? file.length() : 0;

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                String msg = "HTTP " + code + " " + conn.getResponseMessage();
                postFailure(callBack, handler, new IOException(msg), code >= 400 ? code : 0, msg);
                return;
            }

            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long current = append ? existing : 0;
            long length = conn.getContentLengthLong();
            final long count = length >= 0 ? current + length : -1;

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                long lastLoading = SystemClock.uptimeMillis();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (handler.isStopped()) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastLoading >= LOADING_INTERVAL_MS) {
                        lastLoading = now;
                        postLoading(callBack, handler, count, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (handler.isStopped()) {
                return;
            }
            postLoading(callBack, handler, count, current);
            post(handler, new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(file);
                }
            });
        } catch (IOException | RuntimeException e) {
            postFailure(callBack, handler, e, 0, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postLoading(final AjaxCallBack<File> callBack, HttpHandler<File> handler,
            final long count, final long current) {
        post(handler, new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(count, current);
            }
        });
    }

    private void postFailure(final AjaxCallBack<File> callBack, HttpHandler<File> handler,
            final Throwable t, final int errorNo, final String strMsg) {
        post(handler, new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Runs task on the main thread unless the handler was stopped by then.
     */
    private void post(final HttpHandler<File> handler, final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!handler.isStopped()) {
                    task.run();
                }
            }
        });
    }
}
