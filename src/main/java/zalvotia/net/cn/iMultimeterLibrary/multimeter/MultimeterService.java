/*
 * Runs the multimeter's BLE profile on top of BleProfileService, supplying a MultimeterManager as
 * the manager and a MultimeterBinder that hands bound clients this service. Parsed readings come
 * back through onGetData, which logs them and rebroadcasts them as BROADCAST_DATAS intents.
 * mBinded records whether a client is bound: onBind and onRebind set it and onUnbind clears it.
 */
package zalvotia.net.cn.iMultimeterLibrary.multimeter;

import zalvotia.net.cn.iMultimeterLibrary.bleprofile.BleManager;
import zalvotia.net.cn.iMultimeterLibrary.bleprofile.BleProfileService;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultimeterService extends BleProfileService implements MultimeterManagerCallbacks {
	private final static String TAG = "MultimeterService";
	private MultimeterManager mManager;
	private final LocalBinder mBinder = new MultimeterBinder();
	/**
	 * 广播获得数据
	 */
	public static final String BROADCAST_DATAS = "zalvotia.net.cn.BROADCAST_DATAS";
	/**
	 * 数据
	 */
	public static final String EXTRA_DATA = "zalvotia.net.cn.EXTRA_DATA";
	/**
	 * 数据类型
	 */
	public static final String EXTRA_TYPE = "zalvotia.net.cn.EXTRA_TYPE";
	/**
	 * 判断service是否被绑定
	 */
	public boolean mBinded;

	@Override
	public void onGetData(Map<String, List<String>> map) {
		// One Intent is reused, so each broadcast carries only the current entry's extras, with
		// the key under EXTRA_DATA and the list under EXTRA_TYPE. The cast requires each value to
		// be an ArrayList.
		Intent intent = new Intent(BROADCAST_DATAS);
		for (Map.Entry<String, List<String>> pairs : map.entrySet()) {
			L.e(TAG, pairs.getKey());
			L.e(TAG, pairs.getValue().toString());
			intent.putExtra(EXTRA_DATA, pairs.getKey());
			intent.putStringArrayListExtra(EXTRA_TYPE, (ArrayList<String>) pairs.getValue());
			sendBroadcast(intent);
		}
	}

	/**
     * 本地绑定
     */
	public class MultimeterBinder extends LocalBinder {
		/**
		 * 获得 MultimeterService
		 *
		 * @return MultimeterService
		 */
		public MultimeterService getService() {
			return MultimeterService.this;
		}
	}

	@Override
	protected LocalBinder getBinder() {
		return mBinder;
	}

	@Override
	protected BleManager<MultimeterManagerCallbacks> initializeManager() {
		mManager = new MultimeterManager();
		return mManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		L.i(TAG, "MultimeterService.onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		mBinded = true;
		return super.onBind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		// Android calls this only when onUnbind returned true, and the flag is set again because
		// onUnbind cleared it.
		mBinded = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBinded = false;
		return super.onUnbind(intent);
	}
}
