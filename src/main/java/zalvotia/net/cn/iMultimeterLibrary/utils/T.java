package zalvotia.net.cn.iMultimeterLibrary.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast统一管理类
 */
public class T {

    /**
     * 防止被实例化
     */
    private T(){
        /** cannot be instantiated **/
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 复用的Toast
     */
    private static Toast mToast;

    /**
     * 短时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showShort(Context context, CharSequence message){
        T.show(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 根据id值来短时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showShort(Context context, int message){
        T.show(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 长时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showLong(Context context, CharSequence message){
        T.show(context, message, Toast.LENGTH_LONG);
    }

    /**
     * 根据id值来长时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showLong(Context context, int message){
        T.show(context, message, Toast.LENGTH_LONG);
    }

    /**
     * 自定义显示Toast时间
     *
     * @param context
     * @param message
     * @param duration
     */
    public static void show(Context context, CharSequence message, int duration){
        // One Toast is shared by all calls, so a new message replaces the one on screen instead of
        // queuing behind it. Only the first call's application context is kept, so no activity is
        // held; later calls only change the text and duration.
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), message, duration);
        } else {
            mToast.setText(message);
            mToast.setDuration(duration);
        }

        mToast.show();
    }



    /**
     * 根据id值来自定义显示Toast时间
     *
     * @param context
     * @param message
     * @param duration
     */
    public static void show(Context context, int message, int duration){
        // Same reuse as above; here message is a string resource id.
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), message, duration);
        } else {
            mToast.setText(message);
            mToast.setDuration(duration);
        }

        mToast.show();

    }
}
