// Stand-in for the gauge chart library's MyGaugeChart: a plain stand-in that draws a half-circle
// gauge's labels and its pointer. Ticks and partition colours are accepted but not drawn.
package org.xclcharts.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class MyGaugeChart {
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> categories = new ArrayList<>();
    private float width = 0;
    private float height = 0;
    /**
     * Degrees: 0 points left, 90 straight up, 180 right.
     */
    private float currentAngle = 0;

    public MyGaugeChart(Context context) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics());
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(textSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        pointerLinePaint.setColor(Color.BLACK);
        pointerLinePaint.setStrokeWidth(3);
        pointerCirclePaint.setColor(Color.BLACK);
        pointerCirclePaint.setStyle(Paint.Style.FILL);
    }

    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Paint getTickPaint() {
        return tickPaint;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public Paint getPointerLinePaint() {
        return pointerLinePaint;
    }

    public Paint getPinterCirclePaint() {
        return pointerCirclePaint;
    }

    /**
     * Labels are spread evenly over the half circle from left to right. The list is copied.
     */
    public void setCategories(List<String> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
    }

    /**
     * Accepted and ignored: this stand-in draws no coloured partitions.
     */
    public void setPartition(List<Integer> colors) {
    }

    /**
     * Accepted and ignored: this stand-in draws no ticks.
     */
    public void setTickSteps(int steps) {
    }

    public void setCurrentAngle(float angle) {
        this.currentAngle = angle;
    }

    /**
     * Draws inside (0, 0, width, height) of the chart range: the centre sits at the bottom middle,
     * raised by one text height so the end labels and the centre circle stay inside.
     */
    public void render(Canvas canvas) {
        if (width <= 0 || height <= 0) {
            return;
        }
        float textSize = labelPaint.getTextSize();
        float cx = width / 2;
        float cy = height - textSize;
        float radius = Math.min(cx, cy) - textSize;
        if (radius <= 0) {
            return;
        }

        int n = categories.size();
        float labelRadius = radius * 0.85f;
        // Moves the baseline down by half the text height so each label is centred on its point.
        float baselineShift = -(labelPaint.ascent() + labelPaint.descent()) / 2;
        for (int i = 0; i < n; i++) {
            float angle = n == 1 ? 90 : 180f * i / (n - 1);
            canvas.drawText(categories.get(i), pointX(cx, labelRadius, angle),
                    pointY(cy, labelRadius, angle) + baselineShift, labelPaint);
        }

        float pointerRadius = radius * 0.7f;
        canvas.drawLine(cx, cy, pointX(cx, pointerRadius, currentAngle),
                pointY(cy, pointerRadius, currentAngle), pointerLinePaint);
        canvas.drawCircle(cx, cy, radius * 0.05f, pointerCirclePaint);
    }

    private static float pointX(float cx, float r, float angle) {
        return (float) (cx - r * Math.cos(Math.toRadians(angle)));
    }

    private static float pointY(float cy, float r, float angle) {
        return (float) (cy - r * Math.sin(Math.toRadians(angle)));
    }
}
