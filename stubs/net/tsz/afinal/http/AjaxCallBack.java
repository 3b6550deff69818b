// Stand-in for the HTTP library's AjaxCallBack: a plain stand-in whose callbacks do nothing until
// overridden. FinalHttp calls them on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    /**
     * count is the total length in bytes, or -1 when the server did not say; current is the bytes
     * received so far, counting any part kept from an earlier download.
     */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /**
     * errorNo is the HTTP status code when the server answered with a status of 400 or more,
     * otherwise 0.
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
