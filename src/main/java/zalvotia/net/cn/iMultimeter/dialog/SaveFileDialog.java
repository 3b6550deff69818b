/*
 * Shows a saved file's path as a message with a single button and no title. The part of the path
 * after the first "!" is drawn at 0.8 of normal size. OK forwards to the listener's ok, and cancel
 * to its cancel, and each call is skipped when no listener was passed in.
 */
package zalvotia.net.cn.iMultimeter.dialog;

import zalvotia.net.cn.iMultimeter.dialog.base.BaseDialog;
import zalvotia.net.cn.iMultimeter.dialog.base.SetBaseDialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.NonNull;

public class SaveFileDialog extends SetBaseDialog {
    protected Context context;
    private BaseDialog.OnSettingListener listener;
    private String path;

    @Override
    protected void ok() {
        if (listener != null) {
            listener.ok();
        }
    }

    @Override
    protected void onCancel() {
        if (listener != null) {
            listener.cancel();
        }
    }

    public SaveFileDialog(@NonNull Context context,
                          BaseDialog.OnSettingListener listener, String path) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutParams();
        setTvTitleGone();
        setBtnCancelGone();
        SpannableString spannableString = new SpannableString(path);
        // With "Saved!/sdcard/a.xls" the span starts at index 6, so only the path shrinks. With no
        // "!" in the text, indexOf gives -1, the span starts at 0 and the whole text shrinks.
        spannableString.setSpan(new RelativeSizeSpan(0.8f), path.indexOf("!") + 1,
                path.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTvDialogTips(spannableString);
    }
}
