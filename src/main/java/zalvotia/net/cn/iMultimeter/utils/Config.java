/*
 * Maps the unit tokens shown with a reading to one UnitType, rounds readings, trims chart series,
 * and builds the folder and file names that ExportExcel and UpdateUtils use. Exports go below
 * getSDPath and downloaded update archives below APK_UPDATE_DIRECTORY. Both of those paths end
 * with a separator, so callers append file names directly.
 */
package zalvotia.net.cn.iMultimeter.utils;

import zalvotia.net.cn.iMultimeter.act.base.InitApplication;

import android.content.Context;

import com.ab.view.chart.TimeSeries;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

public class Config {

    /**
     * UNKNOW is what getUnitType returns when none of its rules match.
     */
    public enum UnitType {

        ACV_V, DCV_V, DIODE_V, ACV_MV, DCV_MV,
        FRE_Hz, FRE_kHz, FRE_MHz, DUTY, MOHM, OHM, KOHM,
        CAP_nF, CAP_uF, TMP_C,
        ACA_uA, DCA_uA, ACA_mA, DCA_mA, ACA_A, DCA_A, UNKNOW
    }

    public static final String ACTIVITY_TITLE = "ACTIVITY_TITLE";

    public static final UnitType DEFAULT_UNIT_TYPE = UnitType.DCV_MV;

    /**
     * Rules are tried top to bottom and the first match wins, so an AC or m test always comes
     * before the plain V or A test it narrows. contains matches whole tokens, case-sensitively.
     * Example: [AC, m, V] gives ACV_MV, while [m, A] passes every voltage, frequency, duty,
     * resistance, capacitance and C test without a match and lands on DCA_mA. A list holding C
     * that missed the earlier rules gives TMP_C before any current rule is reached.
     */
    public static UnitType getUnitType(List<String> unitList) {
        if (unitList.contains("AC") && unitList.contains("m") && unitList.contains("V")) {
            return UnitType.ACV_MV;
        } else if (unitList.contains("AC") && unitList.contains("V")) {
            return UnitType.ACV_V;
        } else if (unitList.contains("DIODE") && unitList.contains("V")) {
            return UnitType.DIODE_V;
        } else if (unitList.contains("m") && unitList.contains("V")) {
            return UnitType.DCV_MV;
        } else if (unitList.contains("V")) {
            return UnitType.DCV_V;
        } else if (unitList.contains("K") && unitList.contains("Hz")) {
            return UnitType.FRE_kHz;
        } else if (unitList.contains("M") && unitList.contains("Hz")) {
            return UnitType.FRE_MHz;
        } else if (unitList.contains("Hz")) {
            return UnitType.FRE_Hz;
        } else if (unitList.contains("%")) {
            return UnitType.DUTY;
        } else if (unitList.contains("M") && unitList.contains("OHM")) {
            return UnitType.MOHM;
        } else if (unitList.contains("K") && unitList.contains("OHM")) {
            return UnitType.KOHM;
        } else if (unitList.contains("OHM")) {
            return UnitType.OHM;
        } else if (unitList.contains("n") && unitList.contains("F")) {
            return UnitType.CAP_nF;
        } else if (unitList.contains("u") && unitList.contains("F")) {
            return UnitType.CAP_uF;
        } else if (unitList.contains("C")) {
            return UnitType.TMP_C;
        } else if (unitList.contains("AC") && unitList.contains("u") && unitList.contains("A")) {
            return UnitType.ACA_uA;
        } else if (unitList.contains("u") && unitList.contains("A")) {
            return UnitType.DCA_uA;
        } else if (unitList.contains("AC") && unitList.contains("m") && unitList.contains("A")) {
            return UnitType.ACA_mA;
        } else if (unitList.contains("m") && unitList.contains("A")) {
            return UnitType.DCA_mA;
        } else if (unitList.contains("AC") && unitList.contains("A")) {
            return UnitType.ACA_A;
        } else if (unitList.contains("A")) {
            return UnitType.DCA_A;
        } else {
            return UnitType.UNKNOW;
        }
    }

    /**
     * Rounds half up to pos decimal places, starting from the float's exact binary value, then
     * converts back to the nearest float; for example, 1.25f with pos 1 gives 1.3.
     */
    public static float keepDecimal(float num, int pos) {
        return new BigDecimal(num).setScale(pos, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static final String LOCAL_VER_NAME = "LOCAL_VER_NAME";
    public static final String SERVER_VER_NAME = "SEVER_VER_NAME";
    public static final String DOWNLOAD_VER_NAME = "DOWNLOAD_VER_NAME";
    public static final String APP_UPDATE_NAME = "iMultimeter";
    public static final String APP_FILE_TYPE = ".apk";
    public static final String APP_NAME = APP_UPDATE_NAME + APP_FILE_TYPE;
    /**
     * Evaluated once when Config is first loaded, so InitApplication.getInstance() must already
     * return the application at that moment; the result is an update/ folder under the external
     * cache directory.
     */
    public static final String APK_UPDATE_DIRECTORY = getUpdatePath() + "update/";
    public static final String UPDATE_URL = "update.txt";
    /**
     * The update server's folder; the system property "imultimeter.server_url" points it elsewhere
     * (the tests' local server).
     */
    public static final String SERVER_URL = System.getProperty("imultimeter.server_url", "http://203.0.113.10/app/iMultimeter/app/");

    public static String getUpdatePath() {
        return InitApplication.getInstance().getExternalCacheDir().getAbsolutePath() + File.separator;
    }

    /**
     * Ends with a separator, so ExportExcel appends file names straight onto it.
     */
    public static String getSDPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator + ProductUtils.FILE_SAVE_PATH + File.separator;
    }

    /**
     * Copies points 0 to size-1, in order, into a new series; the old series is only read.
     */
    public static TimeSeries subSeries(TimeSeries oldTimeSeries, int size) {
        TimeSeries timeSeries = new TimeSeries("SplinChart");
        for (int i = 0; i < size; i++) {
            timeSeries.add(oldTimeSeries.getX(i), oldTimeSeries.getY(i));
        }
        return timeSeries;
    }
}
