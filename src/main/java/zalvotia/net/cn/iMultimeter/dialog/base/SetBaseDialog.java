/*
 * Base for dialogs built on the dialog_set layout, which holds a title, a message and cancel/ok
 * buttons. onCreate inflates the layout, looks up the four views and then registers this class as
 * their click handler. Clicks are routed by view id to the abstract ok and onCancel. The protected
 * setters write directly into the looked-up views, so subclasses must call them only after
 * super.onCreate has run.
 */
package zalvotia.net.cn.iMultimeter.dialog.base;

import zalvotia.net.cn.iMultimeter.R;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public abstract class SetBaseDialog extends BaseDialog implements View.OnClickListener {
    protected Context context;
    private TextView tvTitle, tvDialogTips;
    private Button btnCancel, btnOk;

    public SetBaseDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set);
        // initViews must run before setEvents, because setEvents dereferences the button fields
        // that initViews assigns.
        initViews();
        setEvents();
    }

    private void setEvents() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvDialogTips = findViewById(R.id.tv_dialog_tips);
        btnCancel = findViewById(R.id.btn_cancel);
        btnOk = findViewById(R.id.btn_ok);
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids are handled. Any other view that gets this listener is ignored.
        switch (v.getId()) {
            case R.id.btn_cancel:
                onCancel();
                break;
            case R.id.btn_ok:
                ok();
                break;
            default:
                break;
        }
    }

    protected void setTvTitleGone() {
        tvTitle.setVisibility(View.GONE);
    }

    protected void setTvTitle(@StringRes int resId) {
        tvTitle.setText(resId);
    }

    protected void setTvDialogTips(String tips) {
        tvDialogTips.setText(tips);
    }

    protected void setTvDialogTips(SpannableString tips) {
        tvDialogTips.setText(tips);
    }

    protected void setBtnCancelText(@StringRes int resId) {
        btnCancel.setText(resId);
    }

    protected void setBtnOkText(@StringRes int resId) {
        btnOk.setText(resId);
    }

    /**
     * Once cancel is hidden, the remaining OK button is given the separate dialog_set_btn_bg
     * background.
     */
    protected void setBtnCancelGone() {
        btnCancel.setVisibility(View.GONE);
        btnOk.setBackground(context.getResources().getDrawable(R.drawable.dialog_set_btn_bg));
    }

    protected abstract void ok();

    protected abstract void onCancel();

}
