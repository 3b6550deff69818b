/*
 * Events a BleManager reports to its registered callbacks: connection changes, link loss, service
 * discovery, unsupported devices, errors with codes, and indication success.
 */
package zalvotia.net.cn.iMultimeterLibrary.bleprofile;

/**
 * 核心蓝牙manager回调.
 *
 */
public interface BleManagerCallbacks {
	void onDeviceDisconnected();
	
	void onDeviceConnected();
	
	void onDeviceNotSupported();
	
	void onLinklossOccur();

	void onServicesDiscovered();
	
	void onError(String message, int errorCode);

	void onIndicationSuccess();
}
