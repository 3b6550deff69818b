package zalvotia.net.cn.iMultimeter.utils;

import zalvotia.net.cn.iMultimeterLibrary.entity.BleData;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.content.Context;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes readings to an .xls file with jxl: initExcel creates it with the header row, and
 * writeObjListToExcel adds one row per reading below it.
 */
public class JXLUtil {
    private static final String TAG = "JXLUtil";
    private static final String SHEET_NAME = "data";

    public static void initExcel(String path, String[] header, int[] widths) {
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path));
            WritableSheet sheet = workbook.createSheet(SHEET_NAME, 0);
            for (int i = 0; i < header.length; i++) {
                sheet.addCell(new Label(i, 0, header[i]));
                if (i < widths.length) {
                    sheet.setColumnView(i, widths[i]);
                }
            }
            workbook.write();
            workbook.close();
        } catch (Exception e) {
            L.e(TAG, "initExcel: " + e);
        }
    }

    /**
     * Each row holds the reading's 1-based number, then the named fields ("value", "type",
     * "time"). Returns the path, or null when the file can't be read or written.
     */
    public static String writeObjListToExcel(List<BleData> list, String path, String[] fields, Context context) {
        try {
            File file = new File(path);
            Workbook book = Workbook.getWorkbook(file);
            WritableWorkbook workbook = Workbook.createWorkbook(file, book);
            WritableSheet sheet = workbook.getSheet(0);
            for (int i = 0; i < list.size(); i++) {
                sheet.addCell(new Number(0, i + 1, i + 1));
                for (int j = 0; j < fields.length; j++) {
                    sheet.addCell(new Label(j + 1, i + 1, getField(list.get(i), fields[j])));
                }
            }
            workbook.write();
            workbook.close();
            book.close();
            return path;
        } catch (Exception e) {
            L.e(TAG, "writeObjListToExcel: " + e);
            return null;
        }
    }

    private static String getField(BleData data, String field) {
        switch (field) {
            case "value":
                return data.getValue();
            case "type":
                return data.getType();
            case "time":
                return data.getTime();
            default:
                return "";
        }
    }
}
