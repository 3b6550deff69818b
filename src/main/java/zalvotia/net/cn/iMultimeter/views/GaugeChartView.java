/*
 * Draws a semicircular gauge for a meter reading by setting up a MyGaugeChart and drawing it onto
 * the GraphicalView canvas. setTickAndLabel picks a label set and tick count from the unit and the
 * size of the value. setAngle turns the reading into a needle angle on a scale picked the same
 * way. Both push the shared state (mLabels, mPartitionSet, mAngle) into the chart through
 * chartRender, then invalidate so render redraws it. Each setter picks its scale on its own, so
 * the needle only matches the labels when both receive the same type and value.
 */
package zalvotia.net.cn.iMultimeter.views;

import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import org.xclcharts.chart.MyGaugeChart;
import org.xclcharts.view.GraphicalView;

public class GaugeChartView extends GraphicalView {
	private static final String TAG = "GaugeChartView";
	/**
	 * Created once in initView before any other member touches it; every other method dereferences
	 * it without a null check.
	 */
	private MyGaugeChart chart;
	/**
	 * Cleared and refilled by each setTickAndLabel call; chartRender hands this same list to the
	 * chart on every call.
	 */
	private List<String> mLabels = new ArrayList<>();
	/**
	 * Filled with two colours by chartDataSet, which only initView calls, so it holds those two
	 * entries for the life of the view.
	 */
	private List<Integer> mPartitionSet = new ArrayList<>();
	/**
	 * 90 degrees is the centred needle, the angle getCurrentAngle gives for a reading of 0.
	 */
	private float mAngle = 90f;
	/**
	 * Read only at construction to choose the first labels; the setters take their own type
	 * argument and never update this field.
	 */
	private Config.UnitType type = Config.UnitType.DCV_MV;
	
	public GaugeChartView(Context context) {
		super(context);
		initView(context);
	}

	public GaugeChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public GaugeChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The partition colours are added before chartRender so they reach the chart;
	 * setTickAndLabel(DCV_MV, 0) then starts the gauge on the 400 label set with 17 tick steps.
	 */
	private void initView(Context context) {
		chart = new MyGaugeChart(context);
		chartDataSet();
		chartRender();
		setTickAndLabel(type, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Gives the chart the full view size as its drawing area; the chart gets its size from
		// here, after the constructor has run.
		chart.setChartRange(w, h);
		L.e(TAG, "Width = " + w + " Height = " + h);
	}

	/**
	 * Picks a full scale from the unit and |mData|, where a value on a boundary belongs to the
	 * lower range: DCV_V 4 uses scale 4 and gives 180, while 4.5 uses scale 40 and gives
	 * (44.5*180)/80 = 100.125. For a type with no case, mAngle keeps its old value but the chart
	 * is still re-rendered.
	 */
	public void setAngle(Config.UnitType type, float mData) {
		switch (type) {
		case ACV_MV:
		case DCV_MV:
		case OHM:
			mAngle = getCurrentAngle(mData,400);
			break;
		case ACV_V:
		case DCV_V:
			// 0 - 4 - 40 - 400 - 1000
			if (Math.abs(mData) <= 4) {
				mAngle = getCurrentAngle(mData,4);
			} else if (Math.abs(mData) > 4 && Math.abs(mData) <= 40) {
				mAngle = getCurrentAngle(mData, 40);
			} else if (Math.abs(mData) > 40 && Math.abs(mData) <= 400) {
				mAngle = getCurrentAngle(mData, 400);
			} else {
				mAngle = getCurrentAngle(mData, 1000);
			}
			break;
		case ACA_uA:
		case DCA_uA:
			// 0 - 400 - 4000
			if (Math.abs(mData) <= 400) {
				mAngle = getCurrentAngle(mData, 400);
			} else {
				mAngle = getCurrentAngle(mData, 4000);
			}
			break;
		case ACA_mA:
		case DCA_mA:
			// 0 - 40 - 400
			if (Math.abs(mData) <= 40) {
				mAngle = getCurrentAngle(mData, 40);
			} else {
				mAngle = getCurrentAngle(mData, 400);
			}
			break;
		case DCA_A:
			// 0 - 4 - 40
			if (Math.abs(mData) <= 4) {
				mAngle = getCurrentAngle(mData, 4);
			} else {
				mAngle = getCurrentAngle(mData, 40);
			}
			break;
		case ACA_A:
			// 0 - 10 - 400 - 4000
			if (Math.abs(mData) <= 10) {
				mAngle = getCurrentAngle(mData, 10);
			} else if (Math.abs(mData) > 10 && Math.abs(mData) <= 400) {
				mAngle = getCurrentAngle(mData, 400);
			} else {
				mAngle = getCurrentAngle(mData, 4000);
			}
			break;
		// KOHM has no statements of its own and falls through to CAP_nF, so both share the
		// 4/40/400 ranges.
		case KOHM:
			// 0 - 4 - 40 - 400
		case CAP_nF:
			// 0 - 4 - 40 - 400
			if (Math.abs(mData) <= 4) {
				mAngle = getCurrentAngle(mData, 4);
			} else if (Math.abs(mData) > 4 && Math.abs(mData) <= 40) {
				mAngle = getCurrentAngle(mData, 40);
			} else {
				mAngle = getCurrentAngle(mData, 400);
			}
			break;
		case MOHM:
			// 0 - 4 - 40
			if (Math.abs(mData) <= 4) {
				mAngle = getCurrentAngle(mData, 4);
			} else {
				mAngle = getCurrentAngle(mData, 40);
			}
			break;
		case CAP_uF:
			// 0 - 4 - 40 - 100
			if (Math.abs(mData) <= 4) {
				mAngle = getCurrentAngle(mData, 4);
			} else if (Math.abs(mData) > 4 && Math.abs(mData) <= 40) {
				mAngle = getCurrentAngle(mData, 40);
			} else {
				mAngle = getCurrentAngle(mData, 100);
			}
			break;
		case FRE_Hz:
		case FRE_kHz:
			// 10 - 100 - 1000
			if (Math.abs(mData) <= 10) {
				mAngle = getCurrentAngle(mData, 10);
			} else if (Math.abs(mData) > 10 && Math.abs(mData) <= 100) {
				mAngle = getCurrentAngle(mData, 100);
			} else {
				mAngle = getCurrentAngle(mData, 1000);
			}
			break;
		case FRE_MHz:
			// 0 - 10
			mAngle = getCurrentAngle(mData, 10);
			break;
		case DUTY:
			// 0 - 100
			mAngle = getCurrentAngle(mData, 100);
			break;
		case DIODE_V:
			// 0 - 4
			mAngle = getCurrentAngle(mData, 4);
			break;
		case TMP_C:
			// 0 - 40 - 400 - 1200
			if (Math.abs(mData) <= 40) {
				mAngle = getCurrentAngle(mData, 40);
			} else if (Math.abs(mData) > 40 && Math.abs(mData) <= 400) {
				mAngle = getCurrentAngle(mData, 400);
			} else {
				mAngle = getCurrentAngle(mData, 1200);
			}
			break;
		}

		// Pushes the new angle into the chart, then invalidate asks for a redraw.
		chartRender();
		invalidate();
	}

	/**
	 * Reapplies the colours, the labels, the partitions and the angle on every call, so a change
	 * to any of these fields shows only after this runs. Any exception is logged and not rethrown,
	 * so callers still go on to invalidate.
	 */
	public void chartRender() {
		try {
			chart.getTickPaint().setColor(Color.rgb(226, 235, 245));
			chart.getLabelPaint().setColor(Color.rgb(226, 235, 245));
			chart.setCategories(mLabels);
			chart.setPartition(mPartitionSet);
			chart.getPointerLinePaint().setColor(Color.rgb(255, 59, 73));
			chart.getPointerLinePaint().setStrokeWidth(5);
			chart.getPinterCirclePaint().setColor(Color.rgb(255, 59, 73));
			chart.setCurrentAngle(mAngle);
		} catch (Exception e) {
			L.e(TAG, e.toString());
		}
	}

	private void chartDataSet() {
		mPartitionSet.add(Color.rgb(73, 84, 104));
		mPartitionSet.add(Color.rgb(57, 68, 88));
	}

	/**
	 * Tick steps always equal twice the label count minus one, one tick between each pair of
	 * labels. The 9-label scales use 17, the 21-label scales (10, 100, 1000) use 41, and the
	 * 13-label 1200 scale uses 25. Ranges follow the same boundaries as setAngle.
	 */
	public void setTickAndLabel(Config.UnitType type, float mData) {
		mLabels.clear();
		// Stays empty for a type with no case, which leaves mLabels empty and keeps the chart's
		// previous tick steps.
		String[] labels = new String[]{};
		switch (type) {
		case ACV_MV:
		case DCV_MV:
		case OHM:
			labels = getLabels(400);
			chart.setTickSteps(17);
			break;
		case ACV_V:
		case DCV_V:
			// 0 - 4 - 40 - 400 - 1000
			if (Math.abs(mData) <= 4) {
				labels = getLabels(4);
				chart.setTickSteps(17);
			} else if (Math.abs(mData) > 4 && Math.abs(mData) <= 40) {
				labels = getLabels(40);
				chart.setTickSteps(17);
			} else if (Math.abs(mData) > 40 && Math.abs(mData) <= 400) {
				labels = getLabels(400);
				chart.setTickSteps(17);
			} else {
				labels = getLabels(1000);
				chart.setTickSteps(41);
			}
			break;
		case ACA_uA:
		case DCA_uA:
			// 0 - 400 - 4000
			if (Math.abs(mData) <= 400) {
				labels = getLabels(400);
			} else {
				labels = getLabels(4000);
			}
			chart.setTickSteps(17);
			break;
		case ACA_mA:
		case DCA_mA:
			// 0 - 40 - 400
			if (Math.abs(mData) <= 40) {
				labels = getLabels(40);
			} else {
				labels = getLabels(400);
			}
			chart.setTickSteps(17);
			break;
		case DCA_A:
			// 0 - 4 - 40
			if (Math.abs(mData) <= 4) {
				labels = getLabels(4);
			} else {
				labels = getLabels(40);
			}
			chart.setTickSteps(17);
			break;
		case ACA_A:
			// 0 - 10 - 400 - 4000
			if (Math.abs(mData) <= 10) {
				labels = getLabels(10);
				chart.setTickSteps(41);
			} else if (Math.abs(mData) > 10 && Math.abs(mData) <= 400) {
				labels = getLabels(400);
				chart.setTickSteps(17);
			} else {
				labels = getLabels(4000);
				chart.setTickSteps(17);
			}
			break;
		case KOHM:
			// 0 - 4 - 40 - 400
		case CAP_nF:
			// 0 - 4 - 40 - 400
			if (Math.abs(mData) <= 4) {
				labels = getLabels(4);
			} else if (Math.abs(mData) > 4 && Math.abs(mData) <= 40) {
				labels = getLabels(40);
			} else {
				labels = getLabels(400);
			}
			chart.setTickSteps(17);
			break;
		case MOHM:
			// 0 - 4 - 40
			if (Math.abs(mData) <= 4) {
				labels = getLabels(4);
			} else {
				labels = getLabels(40);
			}
			chart.setTickSteps(17);
			break;
		case CAP_uF:
			// 0 - 4 - 40 - 100
			if (Math.abs(mData) <= 4) {
				labels = getLabels(4);
				chart.setTickSteps(17);
			} else if (Math.abs(mData) > 4 && Math.abs(mData) <= 40) {
				labels = getLabels(40);
				chart.setTickSteps(17);
			} else {
				labels = getLabels(100);
				chart.setTickSteps(41);
			}
			break;
		case FRE_Hz:
		case FRE_kHz:
			// 10 - 100 - 1000
			if (Math.abs(mData) <= 10) {
				labels = getLabels(10);
			} else if (Math.abs(mData) > 10 && Math.abs(mData) <= 100) {
				labels = getLabels(100);
			} else {
				labels = getLabels(1000);
			}
			chart.setTickSteps(41);
			break;
		case FRE_MHz:
			// 0 - 10
			labels = getLabels(10);
			chart.setTickSteps(41);
			break;
		case DUTY:
			// 0 - 100
			labels = getLabels(100);
			chart.setTickSteps(41);
			break;
		case DIODE_V:
			// 0 - 4
			labels = getLabels(4);
			chart.setTickSteps(17);
			break;
		case TMP_C:
			// 0 - 40 - 400 - 1200
			if (Math.abs(mData) <= 40) {
				labels = getLabels(40);
				chart.setTickSteps(17);
			} else if (Math.abs(mData) > 40 && Math.abs(mData) <= 400) {
				labels = getLabels(400);
				chart.setTickSteps(17);
			} else {
				labels = getLabels(1200);
				chart.setTickSteps(25);
			}
			break;
		}

		// Copies the chosen labels into the shared list in order, left to right across the dial.
		if(labels.length != 0) {
			for (int i = 0; i < labels.length; i++) {
				mLabels.add(labels[i]);
			}
		}

		// Re-render is needed because the chart only receives the refilled mLabels through
		// chartRender.
		chartRender();
		invalidate();
	}

	/**
	 * Labels run left to right from full scale down to 0 and back up, without minus signs. Any
	 * other fullScale returns an empty array.
	 */
	private String[] getLabels(int fullScale) {
		// Every full scale that setTickAndLabel asks for has a case here, so only an unlisted
		// value yields the empty array.
		String[] labels = new String[]{};
		switch (fullScale) {
		case 4:
			labels = new String[]{"4", "3", "2", "1", "0", "1", "2", "3",
					"4"};
			break;
		case 10:
			labels = new String[]{"10", "9", "8", "7", "6", "5", "4", "3",
					"2", "1", "0", "1", "2", "3", "4", "5", "6", "7", "8",
					"9", "10"};
			break;
		case 40:
			labels = new String[]{"40", "30", "20", "10", "0", "10", "20",
					"30", "40"};
			break;
		case 100:
			labels = new String[]{"100", "90", "80", "70", "60", "50", "40",
					"30", "20", "10", "0", "10", "20", "30", "40", "50", "60",
					"70", "80", "90", "100"};
			break;
		case 400:
			labels = new String[]{"400", "300", "200", "100", "0", "100",
					"200", "300", "400"};
			break;
		case 1000:
			labels = new String[]{"1000", "900", "800", "700", "600", "500",
					"400", "300", "200", "100", "0", "100", "200", "300",
					"400", "500", "600", "700", "800", "900", "1000"};
			break;
		case 1200:
			labels = new String[]{"1200", "1000", "800", "600", "400", "200", "0",
					"200", "400", "600", "800", "1000", "1200"};
			break;
		case 4000:
			labels = new String[]{"4000", "3000", "2000", "1000", "0", "1000",
					"2000", "3000", "4000"};
			break;
		}
		return labels;
	}


	@Override
	public void render(Canvas trans) {
		try {
			chart.render(trans);
		} catch (Exception e) {
			L.e(TAG, e.toString());
		}
	}

	// Maps a value in [-fullScale, fullScale] onto the 0..180 degree sweep of the gauge.
	private float getCurrentAngle(float mData, float fullScale) {
		// With fullScale=4, mData=2 gives (6*180)/8 = 135, -4 gives 0 and 0 gives 90. Values
		// beyond ±fullScale land outside 0..180.
		return (((fullScale + mData) * 180) / (fullScale * 2));
	}
}
