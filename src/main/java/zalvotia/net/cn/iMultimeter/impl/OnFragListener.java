/*
 * Callback for a page's three actions: save as text, save as Excel, and reset.
 */
package zalvotia.net.cn.iMultimeter.impl;

public interface OnFragListener {

    void onSaveTxt();

    void onSaveExcel();

    void onReset();
}
