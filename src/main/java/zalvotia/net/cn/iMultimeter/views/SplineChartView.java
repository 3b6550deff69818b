/*
 * Keeps a rolling time-series chart of meter readings, built on the com.ab chart library.
 * getLineGraphView hands out one shared instance, and getView builds its GraphicalView once. After
 * that, setDatas, setYAxis and reset change the series or the renderer and repaint. The y range is
 * symmetric around zero and is picked per unit from the size of the reading; once a reading
 * exceeds the regular ranges, the largest range stays until the unit group changes. A change of
 * unit group, tracked in unitType, clears the series, and a single zero point stands in until the
 * first reading after construction or reset.
 */
package zalvotia.net.cn.iMultimeter.views;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.ab.view.chart.ChartFactory;
import com.ab.view.chart.GraphicalView;
import com.ab.view.chart.TimeSeries;
import com.ab.view.chart.XYMultipleSeriesDataset;
import com.ab.view.chart.XYMultipleSeriesRenderer;
import com.ab.view.chart.XYSeriesRenderer;

import java.util.Date;

public class SplineChartView {
    private static final String TAG = "SplineChartView";

    private Context mContext;
    /**
     * Shared instance created by the first getLineGraphView call; the context from that first call
     * is the one kept.
     */
    public static SplineChartView mInstance;
    /**
     * Series length that triggers trimming in setDatas; once it is reached, the oldest half (50
     * points) is removed before the new point is added.
     */
    private static final int MAX_COUNT = 100;
    private GraphicalView view;

    private TimeSeries mSeries = new TimeSeries("SplinChart");
    private XYSeriesRenderer mRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mMultiRenderer = new XYMultipleSeriesRenderer();

    /**
     * Unit of the last reading, stored by setDatas; isUnitTypeEquals compares against it to decide
     * whether to clear the series and reset the sticky y range.
     */
    private Config.UnitType unitType = Config.DEFAULT_UNIT_TYPE;
    /**
     * Set once a reading exceeds the highest regular range for the unit; setYAxis then keeps the
     * largest range until the unit group changes.
     */
    private boolean isMaxY = false;
    /**
     * False while the series holds only the placeholder zero point; the first setDatas in the same
     * group clears that point and sets this flag.
     */
    private boolean isAdded = false;

    public SplineChartView(Context mContext) {
        this.mContext = mContext;
        initChart();
    }

    public static synchronized SplineChartView getLineGraphView(Context context) {
        if (mInstance == null) {
            mInstance = new SplineChartView(context);
        }
        return mInstance;
    }

    /**
     * Styles the series and chart once, sizes the y axis for the default unit with a zero reading,
     * and seeds the series with a zero point at the current time so the chart has something to
     * draw; view is still null here, so setYAxis does not repaint.
     */
    private void initChart() {
        mRenderer.setColor(Color.RED);
        mRenderer.setFillPoints(true);
        mRenderer.setLineWidth(2);
        setYAxis(unitType, 0);
        mMultiRenderer.addSeriesRenderer(mRenderer);
        mMultiRenderer.setLabelsTextSize(28);
        mMultiRenderer.setAxesColor(Color.WHITE);
        mMultiRenderer.setXLabelsColor(Color.RED);
        mMultiRenderer.setYLabelsColor(0, Color.WHITE);
        mMultiRenderer.setTextTypeface("iMulTimeter", Typeface.BOLD);
        mMultiRenderer.setXLabels(6);
        mMultiRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mMultiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mMultiRenderer.setPanEnabled(false, false);
        mMultiRenderer.setZoomEnabled(false, false);
        mMultiRenderer.setGridColor(mContext.getResources().getColor(R.color.white_theme_50));
        mMultiRenderer.setShowGridX(true);
        mMultiRenderer.setDisplayValue0(true);

        mSeries.add(System.currentTimeMillis(), 0);
        mDataset.addSeries(mSeries);

        mMultiRenderer.setApplyBackgroundColor(true);
        mMultiRenderer.setBackgroundColor(mContext.getResources().getColor(R.color.system_theme));
        mMultiRenderer.setMarginsColor(mContext.getResources().getColor(R.color.system_theme));
        mMultiRenderer.setMargins(new int[]{60, 140, 80, 0});
        mMultiRenderer.setShowLegend(false);
    }

    /**
     * Picks a symmetric y range from the absolute reading. For example, DCV_V with 25 gives
     * -40..40; with 500, isMaxY is set and the range becomes -1000..1000, and a later reading of 2
     * keeps 1000 until isUnitTypeEquals reports another group. It compares against the stored
     * unitType but does not store the new one; setDatas does that.
     */
    public void setYAxis(Config.UnitType unitType, double data) {
        if (!isUnitTypeEquals(unitType))
            isMaxY = false;
        // Fallback range; FRE_MHz breaks without changing it and keeps 10.
        double yAxis = 10;
        switch (unitType) {
            case ACV_V:
            case DCV_V:
                if (!isMaxY) {
                    if (Math.abs(data) <= 4)
                        yAxis = 4;
                    else if (Math.abs(data) > 4 && Math.abs(data) <= 40)
                        yAxis = 40;
                    else if (Math.abs(data) > 40 && Math.abs(data) <= 400)
                        yAxis = 400;
                    else
                        isMaxY = true;
                }
                if (isMaxY)
                    yAxis = 1000;
                break;
            case ACA_A:
                if (!isMaxY) {
                    if (Math.abs(data) <= 10)
                        yAxis = 10;
                    else if (Math.abs(data) > 10 && Math.abs(data) <= 400)
                        yAxis = 400;
                    else
                        isMaxY = true;
                }
                if (isMaxY)
                    yAxis = 4000;
                break;
            case DCA_A:
                if (!isMaxY){
                    if (Math.abs(data) <= 4)
                        yAxis = 4;
                    else
                        isMaxY = true;
                }
                if (isMaxY){
                    yAxis = 40;
                }
                break;
            case ACA_mA:
            case DCA_mA:
                if (!isMaxY){
                    if (Math.abs(data) <= 40)
                        yAxis = 40;
                    else
                        isMaxY = true;
                }
                if (isMaxY){
                    yAxis = 400;
                }
                break;
            case ACA_uA:
            case DCA_uA:
                if (!isMaxY) {
                    if (Math.abs(data) <= 400)
                        yAxis = 400;
                    else
                        isMaxY = true;
                }
                if (isMaxY)
                    yAxis = 4000;
                break;
            case FRE_Hz:
            case FRE_kHz:
                if (!isMaxY) {
                    if (Math.abs(data) <= 10)
                        yAxis = 10;
                    else if (Math.abs(data) > 10 && Math.abs(data) <= 100)
                        yAxis = 100;
                    else
                        isMaxY = true;
                }
                if (isMaxY)
                    yAxis = 1000;
                break;
            case FRE_MHz:
                break;
            case KOHM:
            case CAP_nF:
                if (!isMaxY) {
                    if (Math.abs(data) <= 4)
                        yAxis = 4;
                    else if (Math.abs(data) > 4 && Math.abs(data) <= 40)
                        yAxis = 40;
                    else
                        isMaxY = true;
                }
                if (isMaxY)
                    yAxis = 400;
                break;
            // DUTY and DIODE_V use fixed ranges whatever the reading, and they never touch isMaxY.
            case DUTY:
                yAxis = 100;
                break;
            case MOHM:
                if (!isMaxY){
                    if (Math.abs(data) <= 4)
                        yAxis = 4;
                    else
                        isMaxY = true;
                }
                if (isMaxY){
                    yAxis = 40;
                }
                break;
            case CAP_uF:
                if (!isMaxY) {
                    if (Math.abs(data) <= 4)
                        yAxis = 4;
                    else if (Math.abs(data) > 4 && Math.abs(data) <= 40)
                        yAxis = 40;
                    else
                        isMaxY = true;
                }
                if (isMaxY)
                    yAxis = 100;
                break;
            case DIODE_V:
                yAxis = 4;
                break;
            case TMP_C:
                if (!isMaxY) {
                    if (Math.abs(data) <= 40)
                        yAxis = 40;
                    else if (Math.abs(data) > 40 && Math.abs(data) <= 400)
                        yAxis = 400;
                    else
                        isMaxY = true;
                }
                if (isMaxY)
                    yAxis = 1200;
                break;
            default:
                yAxis = 400;
                break;
        }
        mMultiRenderer.setYAxisMin(0 - yAxis);
        mMultiRenderer.setYAxisMax(yAxis);
        // Label counts per range; every value the switch can produce matches one branch, e.g. 1200
        // gets 24 labels and 1000 gets 20.
        if (yAxis == 4 || yAxis == 40 || yAxis == 400 || yAxis == 4000) {
            mMultiRenderer.setYLabels(8);
        } else if (yAxis == 1200) {
            mMultiRenderer.setYLabels(24);
        } else if (yAxis == 1000 || yAxis == 100 || yAxis == 10) {
            mMultiRenderer.setYLabels(20);
        }

        // Before getView has built the chart, only the renderer is updated.
        if (view != null) {
            view.repaint();
        }
    }

    /**
     * Builds the time chart on the first call, with HH:mm:ss x labels, over the shared dataset and
     * renderer; later calls return the same view, so series and renderer changes show after a
     * repaint.
     */
    public GraphicalView getView() {
        if (view == null) {
            view = ChartFactory.getTimeChartView(mContext, mDataset, mMultiRenderer, "HH:mm:ss");
        }
        return view;
    }

    /**
     * Appends one reading and repaints. getView must have been called first, because view is used
     * here without a null check. This method does not resize the y axis itself.
     */
    public void setDatas(Config.UnitType unitType, Date date, double data) {
        // Math.abs of Double.MAX_VALUE is itself, so this matches exactly Double.MAX_VALUE and
        // replaces it with a per-unit value. For example, DCV_V becomes 1000, the same as the
        // largest DCV_V range in setYAxis. Units not listed keep Double.MAX_VALUE.
        if (data == Math.abs(Double.MAX_VALUE)) {
            switch (unitType) {
                case OHM:
                case KOHM:
                    data = 400;
                    break;
                case MOHM:
                    data = 40;
                    break;
                case ACV_MV:
                case DCV_MV:
                    data = 400;
                    break;
                case ACV_V:
                case DCV_V:
                    data = 1000;
                    break;
                case ACA_mA:
                case DCA_mA:
                    data = 400;
                    break;
                case ACA_uA:
                case DCA_uA:
                    data = 4000;
                    break;
                case ACA_A:
                    data = 4000;
                    break;
                case DCA_A:
                    data = 40;
                    break;
                case CAP_nF:
                    data = 400;
                    break;
                case CAP_uF:
                    data = 100;
                    break;
                case FRE_Hz:
                case FRE_kHz:
                    data = 1000;
                    break;
                case FRE_MHz:
                    data = 10;
                    break;
                case DUTY:
                    data = 100;
                    break;
                case DIODE_V:
                    data = 4;
                    break;
                case TMP_C:
                    data = 1200;
                    break;
            }
        }
        // Double.MIN_VALUE is the smallest positive double; a reading equal to it is negated.
        if (data == Double.MIN_VALUE) {
            data = -data;
        }
        // For the same unit group, the series is cleared only on the first reading after reset,
        // which drops the placeholder point. A new group drops the old history (or the
        // placeholder) and starts the series.
        if (isUnitTypeEquals(unitType)) {
            if (!isAdded) {
                mSeries.clear();
                isAdded = true;
            }
        } else {
            mSeries.clear();
            isAdded = true;
        }
        // Stored after the comparison above, so the next reading is compared against this one.
        saveUnitType(unitType);
        // At 100 points, indices 49 down to 0 are removed, which drops the 50 oldest points, so 51
        // remain after the add. Going from high to low keeps each lower index valid during the
        // loop. A failed removal is logged and stops the trimming.
        if (mSeries.getItemCount() >= MAX_COUNT) {
            for (int i = MAX_COUNT / 2 - 1; i >= 0; i--) {
                try {
                    mSeries.remove(i);
                } catch (Exception e) {
                    L.e(TAG, "remove error");
                    break;
                }
            }
        }
        mSeries.add(date, data);
        view.repaint();
    }

    /**
     * 判断之前的单位类型是否与当前单位类型相同
     */
    private boolean isUnitTypeEquals(Config.UnitType unitType) {
        // AC and DC variants of the same unit count as one group, e.g. ACV_V against DCV_V is true
        // but ACA_A against ACA_mA is false; any other type matches only itself.
        if (this.unitType == unitType) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACA_A || this.unitType == Config.UnitType.DCA_A)
                && (unitType == Config.UnitType.ACA_A || unitType == Config.UnitType.DCA_A)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACA_uA || this.unitType == Config.UnitType.DCA_uA)
                && (unitType == Config.UnitType.ACA_uA || unitType == Config.UnitType.DCA_uA)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACA_mA || this.unitType == Config.UnitType.DCA_mA)
                && (unitType == Config.UnitType.ACA_mA || unitType == Config.UnitType.DCA_mA)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACV_V || this.unitType == Config.UnitType.DCV_V)
                && (unitType == Config.UnitType.ACV_V || unitType == Config.UnitType.DCV_V)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACV_MV || this.unitType == Config.UnitType.DCV_MV)
                && (unitType == Config.UnitType.ACV_MV || unitType == Config.UnitType.DCV_MV)){
            return true;
        }
        return false;
    }

    /**
     * In every case the field ends up equal to the argument; a null argument is stored as null.
     */
    private void saveUnitType(Config.UnitType unitType) {
        if (this.unitType == null){
            this.unitType = unitType;
        }else if (!this.unitType.equals(unitType)) {
            this.unitType = unitType;
        }
    }

    /**
     * Drops all readings and restores the single zero placeholder at the current time; isAdded
     * false makes the next setDatas clear it. unitType and isMaxY are left unchanged, and view
     * must already exist.
     */
    public void reset() {
        mSeries.clear();
        mSeries.add(System.currentTimeMillis(), 0);
        isAdded = false;
        view.repaint();
    }

    /**
     * Returns the live series the chart draws rather than a copy, so changes made through it
     * appear on the next repaint.
     */
    public TimeSeries getSeries() {
        return mSeries;
    }
}
