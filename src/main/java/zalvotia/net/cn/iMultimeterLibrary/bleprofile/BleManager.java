/*
 * Declares the Bluetooth device lifecycle: connecting to a device with a context, disconnecting,
 * closing GATT, and registering callbacks of type E.
 */
package zalvotia.net.cn.iMultimeterLibrary.bleprofile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * 蓝牙管理接口.
 *
 */
public interface BleManager<E extends BleManagerCallbacks>  {
	void closeBluetoothGatt();

	void connect(Context context, BluetoothDevice device);
	
	void disconnect();

    void setGattCallbacks(E callbacks);
}
