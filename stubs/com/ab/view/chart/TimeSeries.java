// Stand-in for the time-chart library's TimeSeries: a plain stand-in that keeps a list of
// (x, y) points (the title is not kept), with x as milliseconds since the epoch for dates.
package com.ab.view.chart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
    private final List<Double> xs = new ArrayList<>();
    private final List<Double> ys = new ArrayList<>();

    public TimeSeries(String title) {
    }

    public synchronized void add(Date x, double y) {
        add(x.getTime(), y);
    }

    public synchronized void add(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    public synchronized double getX(int index) {
        return xs.get(index);
    }

    public synchronized double getY(int index) {
        return ys.get(index);
    }

    public synchronized int getItemCount() {
        return xs.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..getItemCount()-1.
     */
    public synchronized void remove(int index) {
        xs.remove(index);
        ys.remove(index);
    }

    public synchronized void clear() {
        xs.clear();
        ys.clear();
    }
}
