// Stand-in for the gauge chart library's DensityUtil: a plain stand-in that reads the screen size
// in pixels from the context's display metrics.
package org.xclcharts.common;

import android.content.Context;

public class DensityUtil {
    private DensityUtil() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
