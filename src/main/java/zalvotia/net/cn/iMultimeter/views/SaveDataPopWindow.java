/*
 * Shows a small popup with two save choices and forwards the tapped one to an OnFragListener. The
 * constructor computes a scale factor against a 1080x1800 reference screen, inflates the layout at
 * that scaled size, and registers the popup as ripple-complete listener on both buttons.
 * onComplete closes the popup and then calls the matching listener method.
 */
package zalvotia.net.cn.iMultimeter.views;

import zalvotia.net.cn.RippleEffect.RippleView;
import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.impl.OnFragListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import org.xclcharts.common.DensityUtil;

public class SaveDataPopWindow extends PopupWindow implements RippleView.OnRippleCompleteListener {
    private Context context;

    private OnFragListener listener;

    private static final int DEFAULT_HEIGHT = 1800;
    private static final int DEFAULT_WIDTH = 1080;
    /**
     * The smaller of the width and height ratios, so the popup keeps its shape. A 720x1280 screen
     * gives min(0.667, 0.711) = 0.667, so the popup is 200x160 px.
     */
    private float ratio;

    private RippleView rv_save_excel, rv_save_txt;

    public SaveDataPopWindow(Context context, OnFragListener listener){
        super(context);
        this.context = context;
        this.listener = listener;
        // Order matters: the sizes use ratio, and the events need the views found in initViews.
        initData();
        initViews();
        initEvents();
    }

    private void initData() {
        ratio = Math.min(DensityUtil.getScreenWidth(context) / (float)DEFAULT_WIDTH,
                DensityUtil.getScreenHeight(context) / (float)DEFAULT_HEIGHT);
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_save_datas, null);

        setContentView(view);
        setWidth((int)(ratio * 300));
        setHeight((int)(ratio * 240));

        setBackgroundDrawable(null);

        rv_save_excel = view.findViewById(R.id.rv_save_excel);
        rv_save_txt = view.findViewById(R.id.rv_save_txt);

    }

    private void initEvents() {
        rv_save_excel.setOnRippleCompleteListener(this);
        rv_save_txt.setOnRippleCompleteListener(this);

    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Dismissal happens first for any ripple, and an id other than the two buttons only
        // dismisses.
        this.dismiss();
        switch (rippleView.getId()){
            case R.id.rv_save_excel:
                listener.onSaveExcel();
                break;
            case R.id.rv_save_txt:
                listener.onSaveTxt();
                break;
        }
    }
}
