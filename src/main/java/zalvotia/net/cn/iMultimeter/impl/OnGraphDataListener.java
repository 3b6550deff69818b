package zalvotia.net.cn.iMultimeter.impl;

import java.util.List;

/**
 * 接口监听函数
 */
public interface OnGraphDataListener {

    /**
     * 保存图表
     */
    void saveGraph();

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
