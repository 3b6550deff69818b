/*
 * Lets the user choose a sampling rate per minute with a seek bar and stores it through SPUtils.
 * The stored rate is read on create, shown as text, and mapped onto the bar with an offset of one.
 * Moving the bar updates both the field and the label. onPause writes the field back, so the rate
 * is saved whenever the screen stops being in the foreground, not only when back is pressed.
 */
package zalvotia.net.cn.iMultimeter.act;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.act.base.BaseActivity;
import zalvotia.net.cn.iMultimeterLibrary.utils.SPUtils;

import static zalvotia.net.cn.iMultimeter.utils.Config.ACTIVITY_TITLE;
import static zalvotia.net.cn.iMultimeterLibrary.utils.Config.DEFAULT_SAMPLING_RATE;
import static zalvotia.net.cn.iMultimeterLibrary.utils.Config.SAMPLING_RATE;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 相关信息：设置数据采样
 */
public class DataSamplingActivity extends BaseActivity implements View.OnClickListener {
    private String title;
    private SeekBar sb_sampling_rate;
    private TextView tv_show_rate;
    /**
     * The bar runs from 0 to 119, and each position maps to position + 1, so the rate ranges from
     * 1 to 120 per minute.
     */
    private static final int MAX_PROGRESS = 119;
    private int progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initViews();
        initEvents();
    }

    private void initData() {
        title = getIntent().getStringExtra(ACTIVITY_TITLE);
        // Defaults to DEFAULT_SAMPLING_RATE when nothing is stored. The cast expects SPUtils to
        // hand back an Integer for this key.
        progress = (int) SPUtils.get(this, SAMPLING_RATE, DEFAULT_SAMPLING_RATE);
    }

    private void initViews() {
        setContentView(R.layout.activity_data_sampling);
        setActivityTitle(this, R.mipmap.back, title, false);
        tv_show_rate = findViewById(R.id.tv_show_rate);
        tv_show_rate.setText(new StringBuffer().append(progress).append(getResources().getString(R.string.per_minute)));
        sb_sampling_rate = findViewById(R.id.sb_sampling_rate);
        sb_sampling_rate.setMax(MAX_PROGRESS);
        // The offset of one matches the listener's +1, so a stored rate of 60 puts the thumb at
        // position 59. The listener is set later in initEvents, so the label keeps the stored
        // value here.
        sb_sampling_rate.setProgress(progress - 1);
    }

    private void initEvents() {
        sb_sampling_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress_x, boolean fromUser) {
                // Position 0 becomes 1 and position 119 becomes 120. This field is the value that
                // onPause stores.
                progress = progress_x + 1;
                tv_show_rate.setText(new StringBuffer().append(progress)
                        .append(getResources().getString(R.string.per_minute)));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_title_left:
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the last bar position even when the screen is left without
        // the title's back button.
        SPUtils.put(this, SAMPLING_RATE, progress);
    }
}
