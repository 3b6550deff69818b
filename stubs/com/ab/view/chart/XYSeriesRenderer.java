// Stand-in for the time-chart library's XYSeriesRenderer: a plain stand-in that keeps the colour
// and line width one series is drawn with.
package com.ab.view.chart;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * Accepted and ignored: this stand-in draws no point markers.
     */
    public void setFillPoints(boolean fill) {
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
