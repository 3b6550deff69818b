/*
 * Writes a list of BLE readings to the export folder as an .xls sheet or as a numbered text file,
 * and saves chart bitmaps as PNG. Each save method builds the folder from Config.getSDPath,
 * creates it with makeDir, then writes fileName plus an extension there. The text and image saves
 * return the file path, or null on failure.
 */
package zalvotia.net.cn.iMultimeter.utils;

import zalvotia.net.cn.iMultimeterLibrary.entity.BleData;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * @description 数据存储文件
 */

public class ExportExcel {

    private static final String TAG = "ExportExcel";
    /**
     * Four widths, one per header column in HEADER_FIELD_ARR, while rows are written with the three
     * FIELD_ARR fields.
     */
    public static final int[] COLWIDTH_ARR = {40, 40, 40, 60};
    public static final String[] FIELD_ARR = {"value", "type", "time"};
    public static final String[] HEADER_FIELD_ARR = {"id", "value", "type", "time"};


    /**
     * Recurses up to the nearest existing ancestor, then creates each missing level on the way
     * back down. The result of mkdir is not checked, so an already existing folder passes
     * silently.
     */
    public static void makeDir(File dir) {
        if (!dir.getParentFile().exists()) {
            makeDir(dir.getParentFile());
        }
        dir.mkdir();
    }

    /**
     * Writes "<fileName>.xls" in the export folder and returns its path, so each export under the
     * same name replaces the previous file.
     */
    public static String saveExcel(List<BleData> list, Context context,String fileName) {
        String sd = Config.getSDPath(context);
        File file = new File(sd);
        makeDir(file);
        // The sheet is first created with the four header columns and their widths; the rows are
        // then written into that same file, so these two calls must stay in this order.
        JXLUtil.initExcel(sd + fileName + ".xls", HEADER_FIELD_ARR, COLWIDTH_ARR);
        return JXLUtil.writeObjListToExcel(list, sd + fileName + ".xls", FIELD_ARR, context);
    }

    public static String saveText(List<BleData> bleDatas, Context context,String fileName) {

        String sd = Config.getSDPath(context);
        File file = new File(sd);//生成文件目录
        makeDir(file);
        String txtPath = sd + fileName + ".txt";

        try {
            // Removes any earlier export of the same name before writing.
            deleteFile(txtPath);

            List<String> dataList = new ArrayList<>();

            for (int i = 0; i < bleDatas.size(); i++) {
                BleData bleData = bleDatas.get(i);
                // Rows are numbered from 1, so the first reading becomes printLine(1).
                dataList.add(bleData.printLine(i + 1));
            }

            File f = new File(txtPath);
            FileWriter fw = new FileWriter(f);
            // Closing the BufferedWriter flushes the lines and closes the FileWriter too; any
            // exception on the way returns null instead of the path.
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                for (int i = 0; i < dataList.size(); i++) {
                    bw.write(dataList.get(i) + "\n");
                }
            }
            return txtPath;
        } catch (Exception e) {
            L.d(TAG, "Error on write File:" + e);
            return null;
        }
    }

    public static String saveGraph(String fileName, Context context,Bitmap bitmap) {
        String sd = Config.getSDPath(context);
        File file = new File(sd);//生成文件目录
        makeDir(file);
        String picPath = sd + fileName + ".png";
        try {
            deleteFile(picPath);
            FileOutputStream outputStream = new FileOutputStream(new File(picPath));
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return picPath;
        } catch (IOException e) {
            return null;
        }
    }


    public static void deleteFile(String path) {
        File f = new File(path);
        // also logged when the file does not exist
        if (!f.exists() || !f.delete()) {
            L.i("文件删除失败：", path);
        }
    }
}
