// Stand-in for the time-chart library's ChartFactory: a plain stand-in that wraps a dataset and
// its renderer in a GraphicalView.
package com.ab.view.chart;

import android.content.Context;

public class ChartFactory {
    private ChartFactory() {
    }

    /**
     * The date format is for X labels, which this stand-in does not draw, so it is ignored.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer);
    }
}
