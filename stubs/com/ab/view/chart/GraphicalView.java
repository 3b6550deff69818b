// Stand-in for the time-chart library's GraphicalView: a plain stand-in that fills the background
// and draws each series as a polyline, X spread between the series' smallest and largest x and Y
// inside the renderer's Y range.
package com.ab.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * This stub takes the dataset and renderer directly, while the library's GraphicalView is
     * built around a chart object that ChartFactory creates and the view draws.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Redraws from any thread.
     */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        int width = getWidth();
        int height = getHeight();
        double yMin = renderer.getYAxisMin();
        double yMax = renderer.getYAxisMax();
        if (width <= 0 || height <= 0 || yMax <= yMin) {
            return;
        }
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            linePaint.setColor(seriesRenderer.getColor());
            linePaint.setStrokeWidth(seriesRenderer.getLineWidth());
            synchronized (series) {
                drawSeries(canvas, series, width, height, yMin, yMax);
            }
        }
    }

    private void drawSeries(Canvas canvas, TimeSeries series, int width, int height,
            double yMin, double yMax) {
        int n = series.getItemCount();
        if (n < 2) {
            return;
        }
        double xMin = series.getX(0);
        double xMax = xMin;
        for (int i = 1; i < n; i++) {
            xMin = Math.min(xMin, series.getX(i));
            xMax = Math.max(xMax, series.getX(i));
        }
        path.reset();
        for (int i = 0; i < n; i++) {
            double xRatio = xMax > xMin ? (series.getX(i) - xMin) / (xMax - xMin) : 0;
            // Points beyond the Y range are drawn at its edge.
            double y = Math.max(yMin, Math.min(yMax, series.getY(i)));
            float px = (float) (xRatio * width);
            float py = (float) (height - (y - yMin) / (yMax - yMin) * height);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
