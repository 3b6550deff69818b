// Stand-in for the time-chart library's XYMultipleSeriesRenderer: a plain stand-in that keeps the
// series renderers, the background colour and the Y range. It draws no labels, axes, grid, legend
// or margins, so the setters for those accept their values and ignore them.
package com.ab.view.chart;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private boolean applyBackgroundColor = false;
    private int backgroundColor = Color.BLACK;
    /**
     * This stub fixes the Y range at 0 to 10 until it is set, while the library, when no Y range
     * is set, scales the axis to the series' data.
     */
    private double yAxisMin = 0;
    private double yAxisMax = 10;

    public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized int getSeriesRendererCount() {
        return renderers.size();
    }

    public synchronized XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public synchronized void setYAxisMin(double min) {
        this.yAxisMin = min;
    }

    public synchronized double getYAxisMin() {
        return yAxisMin;
    }

    public synchronized void setYAxisMax(double max) {
        this.yAxisMax = max;
    }

    public synchronized double getYAxisMax() {
        return yAxisMax;
    }

    public void setLabelsTextSize(float size) {
    }

    public void setAxesColor(int color) {
    }

    public void setXLabelsColor(int color) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setTextTypeface(String typefaceName, int style) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setGridColor(int color) {
    }

    public void setShowGridX(boolean show) {
    }

    public void setDisplayValue0(boolean display) {
    }

    public void setMarginsColor(int color) {
    }

    /**
     * Margins in the order top, left, bottom, right.
     */
    public void setMargins(int[] margins) {
    }

    public void setShowLegend(boolean show) {
    }
}
