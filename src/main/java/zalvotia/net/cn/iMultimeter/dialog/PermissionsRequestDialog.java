/*
 * Shows a permission-request prompt on the shared two-button dialog. onCreate fills in the title,
 * the message and the button labels, and each button passes the code given at construction to the
 * listener, so one listener can tell several requests apart. When displayBtnCancel is false the
 * cancel button is hidden, which leaves only the toSettings path reachable from the buttons.
 */
package zalvotia.net.cn.iMultimeter.dialog;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.dialog.base.SetBaseDialog;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class PermissionsRequestDialog extends SetBaseDialog {

    private String content;
    private OnPermissionsRequestListener listener;
    private int code;
    private boolean displayBtnCancel;

    public PermissionsRequestDialog(@NonNull Context context, String content,
                                    OnPermissionsRequestListener listener, int code,
                                    boolean displayBtnCancel) {
        super(context);
        this.listener = listener;
        this.content = content;
        this.code = code;
        this.displayBtnCancel = displayBtnCancel;
    }

    @Override
    protected void ok() {
        listener.toSettings(code);
    }

    @Override
    protected void onCancel() {
        listener.cancel(code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvTitle(R.string.dialog_request_permission_title);
        setTvDialogTips(content);
        setBtnCancelText(R.string.cancel);
        setBtnOkText(R.string.got_it);
        if (!displayBtnCancel) {
            setBtnCancelGone();
        }
    }

    /**
     * Writes straight into the message view, which is only looked up during onCreate, so calling
     * this before the dialog has been created finds no view.
     */
    public void setContent(String content) {
        setTvDialogTips(content);
    }

    public interface OnPermissionsRequestListener {

        void toSettings(int code);

        void cancel(int code);

    }
}
