/*
 * Reads the running app's version name and label from the package manager.
 */
package zalvotia.net.cn.iMultimeter.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's version name and label, read from the package manager.
 */
public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for no extra package info. A missing package gives null, so callers must
            // check for it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        // getApplicationLabel returns a CharSequence, so toString gives plain text.
        return pm.getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
