package zalvotia.net.cn.iMultimeter.impl;

import java.util.List;

/**
 * 接口监听函数
 */
public interface OnGetDataListener {


    /**
     * 数据回调接口
     * @param data   the reading as text
     * @param states the meter's unit and status names
     * @param time   when the reading arrived
     */
    void onGetData(String data, List<String> states, String time);

    /**
     * 设备已连接
     */
    void onDeviceConnected();

    /**
     * 设备未连接
     */
    void onDeviceDisconnected();

}
