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
     * @param data   the reading as text
     * @param states the meter's unit and status names
     * @param time   when the reading arrived
     */
    void onGetData(String data, List<String> states, String time);
}
