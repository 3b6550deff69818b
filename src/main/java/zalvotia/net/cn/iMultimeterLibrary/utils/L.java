/*
 * Wraps android.util.Log so that every call is skipped when isDebug is false. Overloads taking
 * only a message use the fixed tag iMultimeterLibrary. Those taking a Class use its name, and
 * those taking a String use that string as the tag.
 */
package zalvotia.net.cn.iMultimeterLibrary.utils;

import android.util.Log;

/**
 * Log日志工具类
 */
public class L {

    private static final String TAG = "iMultimeterLibrary";
    /**
     * Public and mutable, defaulting to true; setting it to false silences every method here for
     * all callers, such as MultimeterService.
     */
    public static boolean isDebug = true;

    public static void i(String message) {
        if (isDebug) {
            Log.i(TAG, message);
        }
    }

    /**
     * Does the same as i(String, String); the parameter TAG hides the class's field.
     */
    public static void iAndTag(String TAG,String message){
        if (isDebug){
            Log.i(TAG,message);
        }
    }

    public static void d(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }

    public static void v(String message) {
        if (isDebug) {
            Log.v(TAG, message);
        }
    }

    /**
     * getName gives the fully qualified class name, so the tag includes the package.
     */
    public static void i(Class<?> clazz, String message) {
        if (isDebug) {
            Log.i(clazz.getName(), message);
        }
    }

    public static void d(Class<?> clazz, String message) {
        if (isDebug) {
            Log.d(clazz.getName(), message);
        }
    }

    public static void e(Class<?> clazz, String message) {
        if (isDebug) {
            Log.e(clazz.getName(), message);
        }
    }

    public static void v(Class<?> clazz, String message) {
        if (isDebug) {
            Log.v(clazz.getName(), message);
        }
    }

    public static void i(String TAG, String message) {
        if (isDebug) {
            Log.i(TAG, message);
        }
    }

    public static void d(String TAG, String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    public static void e(String TAG, String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }

    public static void v(String TAG, String message) {
        if (isDebug) {
            Log.v(TAG, message);
        }
    }

}
