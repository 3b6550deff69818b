/*
 * Holds the export folder name and an update flag.
 */
package zalvotia.net.cn.iMultimeter.utils;

public class ProductUtils {

    //文件存储目录sd卡
    public static final String FILE_SAVE_PATH = "iMultimeter";

    public static final boolean NEED_UPDATE = false;


}
