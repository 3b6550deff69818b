/*
 * Callback taking a single int position, invoked when an animation completes.
 */
package zalvotia.net.cn.iMultimeter.impl;

public interface OnAnimCompleteListener {
    void onAnimComplete(int position);
}
