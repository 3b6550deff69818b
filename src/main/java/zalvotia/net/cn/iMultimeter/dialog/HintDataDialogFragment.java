/*
 * A DialogFragment configured by chained setters after newInstance and added with show(manager)
 * under TAG. The setters only fill fields that onCreateView reads, so they must be called before
 * show. onClick dismisses the dialog first, then routes to the listener by the id of the clicked
 * button.
 */
package zalvotia.net.cn.iMultimeter.dialog;

import zalvotia.net.cn.iMultimeter.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A hint with a title, a text and a confirm button (and a cancel button when asked for). Both
 * buttons close it; confirm calls onSucceedListener, cancel onCancelListener.
 */
public class HintDataDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The fragment tag that show(manager) adds the dialog under.
     */
    private static final String TAG = "HintDataDialogFragment";
    private String title;
    private String content;
    private boolean showCancel;
    private OnDialogListener listener;

    public static HintDataDialogFragment newInstance() {
        return new HintDataDialogFragment();
    }

    public HintDataDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The cancel button's visibility is set together with the text, so each content call decides
     * it again.
     */
    public HintDataDialogFragment setContent(String content, boolean showCancel) {
        this.content = content;
        this.showCancel = showCancel;
        return this;
    }

    public HintDataDialogFragment setOnDialogListener(OnDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_set, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_dialog_tips)).setText(content);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        // The cancel button gets the click listener even when it is GONE. Only visibility hides
        // it.
        View cancel = view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs. Allowing state loss avoids
        // IllegalStateException when the click comes after the activity has saved its state.
        dismissAllowingStateLoss();
        if (listener != null) {
            // Every id other than btn_ok is treated as cancel.
            if (v.getId() == R.id.btn_ok) {
                listener.onSucceedListener(v);
            } else {
                listener.onCancelListener(v);
            }
        }
    }

    public interface OnDialogListener {
        void onSucceedListener(View view);

        void onCancelListener(View view);
    }
}
