package zalvotia.net.cn.iMultimeter.impl;

import java.util.List;

/**
 * 接口监听函数
 */
public interface OnDataSaveListener {

    /**
     * 保存为txt文件
     */
    void saveText();

    /**
     * 保存为excel文件
     */
    void saveExcel();

    /**
     * 重置
     */
    void reset();

    /**
     * 数据回调接口
     *
     * @param unit           当前单位标识
     * @param displayData    显示数据
     * @param desc           当前模式描述
     */
    void onGetData(String unit, List<String> displayData, String desc);
}
