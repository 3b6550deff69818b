package zalvotia.net.cn.iMultimeterLibrary.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times, hex digits, bits and device addresses as the readings, scans and exports use them.
 */
public class ParseData {
    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String TXT_TIME_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * A reading's time, e.g. "12:30:45".
     */
    public static String getTime() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Reads getTime's form back; null when the text has another form.
     */
    public static Date stringToDate(String time) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A timestamp for export file names, e.g. "20261216_123045".
     */
    public static String getTxtTime() {
        return new SimpleDateFormat(TXT_TIME_FORMAT, Locale.US).format(new Date());
    }

    public static String binaryToHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static byte toByte(char c) {
        return (byte) Character.digit(c, 16);
    }

    /**
     * Eight '0'/'1' characters, most significant bit first.
     */
    public static String byteToBit(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }

    /**
     * The address without separators, upper case: "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF".
     */
    public static String getAddressStr(String deviceAddress) {
        return deviceAddress.replace(":", "").toUpperCase(Locale.US);
    }

    /**
     * The six address bytes after AC FF in the meter's manufacturer data, in getAddressStr's form;
     * null when the data is too short to hold them.
     */
    public static String getAddress(byte[] manufacturerData) {
        if (manufacturerData.length < 8) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            sb.append(binaryToHex(manufacturerData[i]));
        }
        return sb.toString();
    }
}
