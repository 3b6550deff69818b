package zalvotia.net.cn.iMultimeter.act.base;

import zalvotia.net.cn.iMultimeterLibrary.utils.Config;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;
import zalvotia.net.cn.iMultimeterLibrary.utils.SPUtils;

import android.app.Application;

public class InitApplication extends Application {

    /**
     * Assigned in onCreate, so this is null until the Application has been created.
     */
    private static InitApplication sInstance;

    public void onCreate() {
        super.onCreate();
        sInstance = this;
        initData();
    }

    private void initData() {
        int _sampling = ((Integer) SPUtils.get(this, Config.SAMPLING_RATE, -1)).intValue();
        // -1 marks a key that was never stored. The default rate is written only then, and a
        // saved rate is never overwritten.
        if (_sampling == -1) {
            SPUtils.put(this, Config.SAMPLING_RATE, Config.DEFAULT_SAMPLING_RATE);
        }
        L.isDebug = false;
    }

    public static InitApplication getInstance() {
        return sInstance;
    }
}
