/*
 * Plots incoming meter readings on a spline chart hosted in the fragment's ll_graph container.
 * onGetData turns each reading into a signed double and passes it, with its unit type, to the
 * chart's Y-axis and series setters. saveGraph captures the screen on a worker thread and hands
 * the save result to sendMsg. reset and onDestroy both clear the chart.
 */
package zalvotia.net.cn.iMultimeter.fragments;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.fragments.base.MyFragment;
import zalvotia.net.cn.iMultimeter.impl.OnGraphDataListener;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeter.utils.ExportExcel;
import zalvotia.net.cn.iMultimeter.utils.ScreenUtils;
import zalvotia.net.cn.iMultimeter.views.SplineChartView;
import zalvotia.net.cn.iMultimeterLibrary.utils.ParseData;
import zalvotia.net.cn.iMultimeterLibrary.utils.T;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.List;

public class GraphFragment extends MyFragment
        implements View.OnClickListener, OnGraphDataListener {
    private SplineChartView chartView;
    private LinearLayout ll_graph;
    private View view;
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_graph, container, false);
        }
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }
        initViews();
        initEvents();
        return view;
    }

    @Override
    protected void visible() {

    }

    @Override
    protected void inVisible() {

    }

    private void initViews() {
        ll_graph = view.findViewById(R.id.ll_graph);
        chartView = SplineChartView.getLineGraphView(getActivity());
        // If the chart's view is still attached to an earlier container, it is detached before
        // being added to ll_graph, because Android refuses to add a view that still has a parent.
        ViewGroup viewGroup = (ViewGroup) chartView.getView().getParent();
        if (viewGroup != null) {
            viewGroup.removeView(chartView.getView());
            ll_graph.addView(chartView.getView());
        } else {
            ll_graph.addView(chartView.getView());
        }
    }

    private void initEvents() {
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void saveGraph() {
        // Saving needs at least two points in the series. With zero or one point, only the no-data
        // toast is shown.
        if (chartView.getSeries().getItemCount() > 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendMsg(ExportExcel.saveGraph(ParseData.getTxtTime(), getActivity(),
                            ScreenUtils.snapShotWithoutStatusBar(getActivity())));
                }
            }).start();
        } else {
            T.showShort(getActivity(), R.string.no_data);
        }
    }

    @Override
    public void onGetData(String value, List<String> quantity, String time) {
        Config.UnitType unitType = Config.getUnitType(quantity);
        // An empty value keeps this 0, so it is still plotted as a zero point.
        double data = 0;
        if (!TextUtils.isEmpty(value)) {
            // A value containing "L" maps to plus or minus Double.MAX_VALUE, with the sign taken
            // from "MINUS". Otherwise the value is parsed, so "3.5" with MINUS gives -3.5.
            if (value.contains("L")) {
                if (quantity.contains("MINUS")) {
                    data = -Double.MAX_VALUE;
                } else {
                    data = Double.MAX_VALUE;
                }
            } else if (quantity.contains("MINUS")) {
                data = -Double.parseDouble(value);
            } else {
                data = Double.parseDouble(value);
            }
        }
        // The Y axis is set for the unit type and value before the point is added to the series.
        chartView.setYAxis(unitType, data);
        chartView.setDatas(unitType, ParseData.stringToDate(time), data);
    }

    @Override
    public void reset() {
        chartView.reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        chartView.reset();
    }

}
