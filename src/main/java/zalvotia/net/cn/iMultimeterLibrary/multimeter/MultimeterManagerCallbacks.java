/*
 * Multimeter callbacks, adding delivery of each decoded reading map to the base BLE events.
 */
package zalvotia.net.cn.iMultimeterLibrary.multimeter;

import zalvotia.net.cn.iMultimeterLibrary.bleprofile.BleManagerCallbacks;

import java.util.List;
import java.util.Map;

public interface MultimeterManagerCallbacks extends BleManagerCallbacks {

	void onGetData(Map<String, List<String>> map);

}
