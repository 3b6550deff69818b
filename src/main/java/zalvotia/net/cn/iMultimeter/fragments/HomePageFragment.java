/*
 * Shows live multimeter readings: each onGetData call writes the reading text, moves the gauge by
 * the parsed value and unit type, clears and re-checks the indicator checkboxes from the state
 * strings, and tracks max, min and average with their times while the unit type stays the same.
 * Start and stop only flip the started flag on the MultimeterManager singleton and swap which
 * button is enabled. Reset clears the gauge, boxes and statistics, then tells the host activity
 * through OnFragListener. The host activity must implement OnFragListener, since onAttach casts
 * it.
 */
package zalvotia.net.cn.iMultimeter.fragments;

import zalvotia.net.cn.RippleEffect.RippleView;
import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.fragments.base.MyFragment;
import zalvotia.net.cn.iMultimeter.impl.OnFragListener;
import zalvotia.net.cn.iMultimeter.impl.OnGetDataListener;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeter.views.GaugeChartView;
import zalvotia.net.cn.iMultimeterLibrary.multimeter.MultimeterManager;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

public class HomePageFragment extends MyFragment implements OnGetDataListener, RippleView.OnRippleCompleteListener {

    /**
     * Shown in the max, min, average and time views after a reset, and stored as the max and min
     * time until a new reading sets them.
     */
    private final static String DEFAULT_STR = "0";// 默认数据
    /**
     * Time text is cut at its last colon, so "12:30:45" is shown as "12:30".
     */
    private static final String SPLIT = ":";
    private final static String TAG = HomePageFragment.class.getSimpleName();

    private View view;
    private GaugeChartView gauge_chart_view = null;
    private CheckBox cb_battery, cb_auto, cb_pc_link, cb_dh, cb_rel, cb_ac, cb_minus, cb_diode, cb_horn, cb_percent,
            cb_hfe, cb_fahrenhite, cb_celsius, cb_m_lowercase, cb_u, cb_voltage, cb_a,
            cb_n, cb_f, cb_k, cb_m_uppercase, cb_ohm, cb_hz;// 显示状态的checkbox
    private TextView tv_show_data, tv_max, tv_max_time, tv_average, tv_min, tv_min_time;// 显示数据的文本
    private RippleView rv_start, rv_stop, rv_reset, rv_exit;// 开始，停止，重置和退出
    private OnFragListener onFragListener;// Fragment 与Activity交互的接口
    /**
     * Statistics for the current unit type; a value of 0 together with isSaveMin == false marks
     * "not seeded yet".
     */
    private float max, min, average;
    /**
     * Null until the first numeric reading; resetData does not clear it, so the type carries over
     * a reset.
     */
    private Config.UnitType currentType;// 记录类型，这种类型不变的状态下，才能记录最大值和最小值
    private Config.UnitType unitType = Config.UnitType.DCV_MV;// 默认为mV
    /**
     * Set once the first reading has seeded max and min; only resetData sets it back to false.
     */
    private boolean isSaveMin = false;// 标记是否保存了最小值
    private String minTime, maxTime;// 记录最大值与最小值的产生时间


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so views keep their text when the fragment view is
        // recreated; initViews still re-finds every child each time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home_page, container, false);
        }

        // A cached view can still be attached to an earlier container; returning it without
        // removing it makes Android throw IllegalStateException when adding a child that already
        // has a parent.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // initViews must run first because initEvents uses the rv_ fields it assigns.
        initViews();
        initEvents();
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OnFragListener; the
        // listener is needed by the reset button.
        onFragListener = (OnFragListener) activity;
    }


    /**
     * 初始化各组件
     */
    private void initViews() {

        gauge_chart_view = view.findViewById(R.id.gauge_chart_view);

        // 上左右
        initAboveCB();// 上
        initLeftCB();// 左
        initRightCB();// 右
        initTextView();// 中间的数据
        initSpecialTV();// 左右分别需要正对数据
        // 最下端的四个按钮
        initRVs();
    }


    private void initSpecialTV() {
        tv_max = view.findViewById(R.id.tv_max);
        tv_max_time = view.findViewById(R.id.tv_max_time);
        tv_average = view.findViewById(R.id.tv_average);
        tv_min = view.findViewById(R.id.tv_min);
        tv_min_time = view.findViewById(R.id.tv_min_time);
    }


    private void initTextView() {
        tv_show_data = view.findViewById(R.id.tv_show_data);
    }


    /**
     * 初始化上面的CheckBox
     */
    private void initAboveCB() {
        cb_battery = view.findViewById(R.id.cb_battery);
        cb_auto = view.findViewById(R.id.cb_auto);
        cb_pc_link = view.findViewById(R.id.cb_pc_link);
        cb_dh = view.findViewById(R.id.cb_dh);
        cb_rel = view.findViewById(R.id.cb_rel);

    }


    /**
     * 初始化左边的CheckBox
     */
    private void initLeftCB() {
        cb_ac = view.findViewById(R.id.cb_ac);
        cb_minus = view.findViewById(R.id.cb_minus);
        cb_diode = view.findViewById(R.id.cb_diode);
        cb_horn = view.findViewById(R.id.cb_horn);
    }


    /**
     * 初始化右边的CheckBox
     */
    private void initRightCB() {
        cb_percent = view.findViewById(R.id.cb_percent);
        cb_hfe = view.findViewById(R.id.cb_hfe);
        cb_fahrenhite = view.findViewById(R.id.cb_fahrenhite);
        cb_celsius = view.findViewById(R.id.cb_celsius);
        cb_m_lowercase = view.findViewById(R.id.cb_m_lowercase);// 这个默认显示
        cb_u = view.findViewById(R.id.cb_u);
        cb_voltage = view.findViewById(R.id.cb_voltage);
        cb_a = view.findViewById(R.id.cb_a);
        cb_n = view.findViewById(R.id.cb_n);
        cb_f = view.findViewById(R.id.cb_f);
        cb_k = view.findViewById(R.id.cb_k);
        cb_m_uppercase = view.findViewById(R.id.cb_m_uppercase);
        cb_ohm = view.findViewById(R.id.cb_ohm);
        cb_hz = view.findViewById(R.id.cb_hz);

    }


    /**
     * 初始化四个RV
     */
    private void initRVs() {
        rv_start = view.findViewById(R.id.rv_start);
        rv_stop = view.findViewById(R.id.rv_stop);
        rv_reset = view.findViewById(R.id.rv_reset);
        rv_exit = view.findViewById(R.id.rv_exit);
        // rv_exit still gets the ripple listener in initEvents, but onComplete has no case for it.
        rv_exit.setVisibility(View.GONE);// 隐藏退出按钮
    }


    /**
     * 初始化事件
     */
    private void initEvents() {
        rv_start.setOnRippleCompleteListener(this);
        rv_stop.setOnRippleCompleteListener(this);
        rv_reset.setOnRippleCompleteListener(this);
        rv_exit.setOnRippleCompleteListener(this);

        // Both buttons stay disabled until onDeviceConnected enables one of them from the
        // manager's flag.
        rv_start.setEnabled(false);// 刚开始，start按钮不可用
        rv_stop.setEnabled(false);// stop按钮不用

    }


    /**
     * 重置相应的数据
     */
    private void resetData() {
        tv_max.setText(DEFAULT_STR);
        tv_max_time.setText(DEFAULT_STR);
        tv_average.setText(DEFAULT_STR);
        tv_min.setText(DEFAULT_STR);
        tv_min_time.setText(DEFAULT_STR);
        tv_show_data.setText(R.string.default_data);
        average = 0;
        min = 0;
        max = 0;
        minTime = DEFAULT_STR;
        maxTime = DEFAULT_STR;
        // Clearing isSaveMin lets the next numeric reading seed max and min again.
        isSaveMin = false;
    }


    /**
     * 设置开始的状态
     *
     * @param isStart
     */
    private void setStartState(boolean isStart) {
        // The flag lives in the manager singleton, so onDeviceConnected can restore the buttons
        // from it after a reconnect.
        MultimeterManager.getMultimeterManager().setStarted(isStart);
        rv_start.setEnabled(!isStart);// 已开始时start不可用
        rv_stop.setEnabled(isStart);// stop enable
    }


    @Override
    public void onGetData(final String data, List<String> states, String time) {
        // setDataAndState updates views directly, which Android allows only on the main thread;
        // this log shows which thread delivers the data.
        L.e(TAG, "是否是主线程：" + (Looper.myLooper() == Looper.getMainLooper()));
        L.e(TAG, "数据是：" + data);
        // states must be non-null; a null list throws NullPointerException here and at every
        // contains call below.
        L.e(TAG, "状态是：" + states.toString());
        setDataAndState(data, states, time);
    }


    @Override
    public void onDeviceConnected() {
        // If the device reconnects while already started, start stays disabled and stop enabled.
        setStartState(MultimeterManager.getMultimeterManager().isStarted());
    }


    @Override
    public void onDeviceDisconnected() {
        // Both buttons are disabled until the next connection; the started flag in the manager is
        // left as it was.
        rv_start.setEnabled(false);
        rv_stop.setEnabled(false);
    }


    /**
     * 设置数据并填充对应的状态
     *
     * @param data，测量的值
     * @param states，测量的状态
     * @param time，测量的时间
     */
    private void setDataAndState(String data, List<String> states, String time) {
        // 设置数据 ，±表示方向，这里理应现显示正负号
        tv_show_data.setText(data);
        // 设置数据
        setGaugeChartData(data, states, time);
        // 重置为原样
        resetState();
        // =============================判断状态,当为true的时候才进行显示=========================
        // 上面
        if (states.contains("BATTERY")) {
            cb_battery.setChecked(true);
        }

        // Each box is checked only when its exact, case-sensitive string is in states; resetState
        // already cleared every box, so absent strings leave boxes off.
        if (states.contains("AUTO")) {
            cb_auto.setChecked(true);
        }

        if (states.contains("PC_LINK")) {
            cb_pc_link.setChecked(true);
        }

        if (states.contains("HOLD")) {
            cb_dh.setChecked(true);
        }

        // The string "Triangle" drives the rel box.
        if (states.contains("Triangle")) {
            cb_rel.setChecked(true);
        }
        // 左边
        if (states.contains("AC")) {
            cb_ac.setChecked(true);
        }

        if (states.contains("MINUS")) {
            cb_minus.setChecked(true);
        }

        if (states.contains("DIODE")) {
            cb_diode.setChecked(true);
        }

        if (states.contains("HORN")) {
            cb_horn.setChecked(true);
        }

        // 右边
        if (states.contains("%")) {
            cb_percent.setChecked(true);
        }
        // hfe和华氏度的状态这里不做显示
        if (states.contains("C")) {
            // No state string checks cb_hfe or cb_fahrenhite, so after resetState they always stay
            // unchecked.
            cb_celsius.setChecked(true);
        }
        // m和u只能有一个显示
        if (states.contains("m")) {
            // m and u share one spot, with only one visible; if both strings arrive, the u block
            // runs later and hides m, though m stays checked.
            cb_m_lowercase.setVisibility(View.VISIBLE);
            cb_u.setVisibility(View.GONE);
            cb_m_lowercase.setChecked(true);
        }

        if (states.contains("u")) {
            cb_u.setVisibility(View.VISIBLE);
            cb_m_lowercase.setVisibility(View.GONE);
            cb_u.setChecked(true);
        }

        if (states.contains("V")) {
            cb_voltage.setChecked(true);
        }

        if (states.contains("A")) {
            cb_a.setChecked(true);
        }

        if (states.contains("n")) {
            cb_n.setChecked(true);
        }

        if (states.contains("F")) {
            cb_f.setChecked(true);
        }

        if (states.contains("K")) {
            cb_k.setChecked(true);
        }

        if (states.contains("M")) {
            cb_m_uppercase.setChecked(true);
        }

        if (states.contains("OHM")) {
            cb_ohm.setChecked(true);
        }

        if (states.contains("Hz")) {
            cb_hz.setChecked(true);
        }

    }


    /**
     * 设置表盘的数据和角度
     *
     * @param data，数据
     * @param states，状态
     */
    private void setGaugeChartData(String data, List<String> states, String time) {
        // 说白了仪表盘不过是根据单位确定区间，最终显示一个数字具体在哪个位置
        float dataResult = 0f;// 默认为0
        // Stored in the field so a later reset can zero the gauge with the last unit type.
        unitType = Config.getUnitType(states);

        // Null or empty data leaves dataResult at 0, so the gauge goes to 0 and the statistics are
        // untouched.
        if (!TextUtils.isEmpty(data)) {
            // Out-of-range text maps to plus or minus Float.MAX_VALUE for the gauge and is never
            // recorded in the statistics.
            if (data.contains("L")) {
                // 测量值超出当前表所测范围
                if (states.contains("MINUS")) {
                    dataResult = -Float.MAX_VALUE;
                } else {
                    dataResult = Float.MAX_VALUE;// 测量值超出当前表所测范围
                }
            } else {
                if (states.contains("MINUS")) {
                    // Float.valueOf throws NumberFormatException on non-numeric text; the MINUS
                    // flag gives the sign, so "1.25" with MINUS becomes -1.25.
                    dataResult = -Float.valueOf(data);
                } else {
                    dataResult = Float.valueOf(data);
                }

                // 记录最大值和最小值
                setSpecialData(dataResult, unitType, time);
            }
        }

        // 再根据status确定外圈情况
        gauge_chart_view.setTickAndLabel(unitType, dataResult);
        gauge_chart_view.setAngle(unitType, dataResult);

    }


    /**
     * 记录匹配相关的最大值和最小值
     *
     * @param dataResult，测量结果
     * @param type，类型
     */
    private void setSpecialData(float dataResult, Config.UnitType type, String time) {
        // The first numeric reading fixes the type that the statistics are compared against.
        if (currentType == null) {
            currentType = type;
        }
        // A change of type reseeds both ends with the current reading: DCV readings of 5 and then
        // an ACV reading of 2 give max = min = 2.
        if (currentType.equals(type)) {// 当前类型等于上一次类型，才能记录最大值和最小值，否则将当前数据设置为最大值和最小值
            // 最大值
            if (max == 0 && !isSaveMin) {// 还未保存过最大值时
                max = dataResult;
                maxTime = time;
            } else if (dataResult >= max) {
                max = dataResult;
                maxTime = time;
            }

            // 最小值
            if (min == 0 && !isSaveMin) {// 还未保存过最小值时
                min = dataResult;
                minTime = time;
                isSaveMin = true;
            } else if (dataResult <= min) {
                min = dataResult;
                minTime = time;
            }

        } else {
            currentType = type;
            max = dataResult;
            min = dataResult;
            maxTime = time;
            minTime = time;
        }

        // average
        average = (max + min) / 2;
        tv_max.setText(String.valueOf(max));
        tv_min.setText(String.valueOf(min));
        tv_average.setText(String.valueOf(average));

        // Times without a colon are shown whole.
        if (maxTime.contains(SPLIT)) {
            tv_max_time.setText(maxTime.substring(0, maxTime.lastIndexOf(SPLIT)));
        } else {
            tv_max_time.setText(maxTime);
        }

        if (minTime.contains(SPLIT)) {
            tv_min_time.setText(minTime.substring(0, minTime.lastIndexOf(SPLIT)));
        } else {
            tv_min_time.setText(minTime);
        }
    }


    /**
     * 重置各项checkbox的状态
     */
    private void resetState() {
        // 上面
        cb_battery.setChecked(false);
        cb_auto.setChecked(false);
        cb_pc_link.setChecked(false);
        cb_dh.setChecked(false);
        cb_rel.setChecked(false);
        // 左边
        cb_ac.setChecked(false);
        cb_minus.setChecked(false);
        cb_diode.setChecked(false);
        cb_horn.setChecked(false);

        // 右边
        cb_percent.setChecked(false);
        cb_hfe.setChecked(false);

        cb_fahrenhite.setChecked(false);
        cb_celsius.setChecked(false);
        // Restores the default of m visible and u hidden before setDataAndState re-applies the
        // state strings.
        cb_m_lowercase.setVisibility(View.VISIBLE);// 这个默认显示
        cb_m_lowercase.setChecked(false);
        cb_u.setVisibility(View.GONE);
        cb_u.setChecked(false);
        cb_voltage.setChecked(false);
        cb_a.setChecked(false);
        cb_n.setChecked(false);
        cb_f.setChecked(false);
        cb_k.setChecked(false);
        cb_m_uppercase.setChecked(false);
        cb_ohm.setChecked(false);
        cb_hz.setChecked(false);

    }


    @Override
    protected void visible() {
    }

    @Override
    protected void inVisible() {

    }

    @Override
    public void onComplete(RippleView rippleView) {
        switch (rippleView.getId()) {
            // Zeroes the gauge using the last unitType, clears the boxes and statistics, then
            // notifies the activity through onFragListener.
            case R.id.rv_reset:// 重置,不管是否测量或者暂停状态，均可以进行重置
                gauge_chart_view.setTickAndLabel(unitType, 0f);
                gauge_chart_view.setAngle(unitType, 0f);
                resetState();
                resetData();
                // 通知Activity重置
                onFragListener.onReset();
                break;

            case R.id.rv_start:
                // Only the manager flag and the button enables change here.
                setStartState(true);
                break;

            case R.id.rv_stop:
                setStartState(false);
                break;

            // rv_exit and any other id end up here and do nothing.
            default:
                break;
        }
    }
}
