package zalvotia.net.cn.iMultimeter.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.FutureTask;

/**
 * Screen size in pixels and screenshots of an activity.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The activity's window below the status bar. Views are drawn on the main thread, so a call
     * from a worker thread waits there for it; null when the drawing fails.
     */
    public static Bitmap snapShotWithoutStatusBar(final Activity activity) {
        FutureTask<Bitmap> task = new FutureTask<>(() -> {
            View view = activity.getWindow().getDecorView();
            Rect frame = new Rect();
            view.getWindowVisibleDisplayFrame(frame);
            int top = Math.max(0, Math.min(frame.top, view.getHeight() - 1));
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return Bitmap.createBitmap(bitmap, 0, top, view.getWidth(), view.getHeight() - top);
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }
}
