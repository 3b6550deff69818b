/*
 * An abstract activity that binds to MultimeterService, scans for a matching meter, and passes
 * connection, error, data and Bluetooth adapter events to hooks that subclasses override. A scan
 * result that passes the filter in mLEScanCallback stops the scan and calls startConnectService,
 * which starts and binds the service. onServiceConnected then stores the binder in mService, and a
 * null mService means unbound. Broadcasts from the service and the adapter arrive through
 * mCommonBroadcastReceiver, which lives from onCreate to onDestroy on the Application context.
 * Binding happens in onStart and unbinding in onStop, so the binder is held only while the
 * activity is started.
 */
package zalvotia.net.cn.iMultimeterLibrary.bleprofile;

import zalvotia.net.cn.iMultimeterLibrary.multimeter.MultimeterManager;
import zalvotia.net.cn.iMultimeterLibrary.multimeter.MultimeterService;
import zalvotia.net.cn.iMultimeterLibrary.scandecoder.ScanRecord;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;
import zalvotia.net.cn.iMultimeterLibrary.utils.MultimeterConfig;
import zalvotia.net.cn.iMultimeterLibrary.utils.ParseData;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * E is the binder type the subclass expects, but mService gets it through an unchecked cast in
 * onServiceConnected, so it is not checked against E.
 */
public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends AppCompatActivity {
    private static final String TAG = "BleProfileServiceReadyActivity";
    protected static final int REQUEST_ENABLE_BT = 2;

    /**
     * The service that's bound to the activity.
     */
    private E mService;

    /**
     * 是否正在扫描
     */
    private boolean mIsScanning = false;

    /**
     * 手机蓝牙管理基本类
     */
    private BluetoothManager bluetoothManager = null;

    /**
     * 手机蓝牙适配器
     */
    private BluetoothAdapter adapter = null;

    /**
     * Runs on the main thread and picks a hook by intent action; only the actions added in
     * makeIntentFilter reach it.
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A missing EXTRA_CONNECTION_STATE defaults to STATE_DISCONNECTED.
            if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
                final int state = intent.getIntExtra(
                        BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);

							/*
                             * 与设备连接的不同状态
							 */
                switch (state) {
                    // Any other value is ignored.
                    case BleProfileService.STATE_CONNECTED:
                        onDeviceConnected();
                        break;

                    case BleProfileService.STATE_DISCONNECTED:
                        onDeviceDisconnected();
                        break;

                    case BleProfileService.STATE_LINK_LOSS:
                        onLinklossOccur();
                        break;
                    default:
                        // there should be no other actions
                        break;
                }
            } else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
                onServicesDiscovered();
            } else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
                final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                // A missing error code becomes 0.
                final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
                onError(message, errorCode);
            } else if (BleProfileService.BROADCAST_INDICATION_SUCCESS.equals(action)) {
                onIndicationSuccess();
            } else if (MultimeterService.BROADCAST_DATAS.equals(action)) {
                //万用表用到的
                String data = intent.getStringExtra(MultimeterService.EXTRA_DATA);
                // The list comes from the EXTRA_TYPE extra and the string from EXTRA_DATA; both go
                // to onGetData unchanged after being logged.
                List<String> datalist = intent.getStringArrayListExtra(MultimeterService.EXTRA_TYPE);
                L.e(TAG, data);
                L.e(TAG, datalist.toString());
                onGetData(data, datalist);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                L.e(TAG, "ACTION_STATE_CHANGED");
                // A missing adapter state reads as -1, which hits no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:// 蓝牙正在打开
                        bluetoothTurningOn();
                        break;

                    case BluetoothAdapter.STATE_ON:// 蓝牙为打开状态
                        bluetoothStateOn();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:// 蓝牙正在关闭
                        bluetoothTurningOff();
                        break;

                    case BluetoothAdapter.STATE_OFF:// 蓝牙为关闭状态
                        bluetoothStateOff();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Receives each multimeter data broadcast; subclasses must implement this and the four adapter
     * state hooks below.
     */
    protected abstract void onGetData(String data, List<String> datalist);

    protected abstract void bluetoothStateOff();

    protected abstract void bluetoothStateOn();

    protected abstract void bluetoothTurningOff();

    protected abstract void bluetoothTurningOn();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the receiver is registered, so the adapter is ready before any adapter state
        // broadcast can arrive.
        onInitialize();
        // Registered on the Application, so it keeps receiving while the activity is stopped;
        // onDestroy must unregister it on the same context.
        getApplication().registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Intent service = new Intent(BleProfileServiceReadyActivity.this, MultimeterService.class);
        // With flag 0, onServiceConnected fires only once the service is running, for example
        // after startConnectService; until then mService stays null.
        bindService(service, mServiceConnection, 0); // we pass 0 instead of Context.BIND_AUTO_CREATE in order to prevent from automatically recreating service here.
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unbindService throws IllegalArgumentException when nothing is bound; the catch lets
            // onStop run safely then, and mService and onServiceUnbinded are skipped in that case.
            unbindService(mServiceConnection);
            mService = null;
            onServiceUnbinded();
        } catch (final IllegalArgumentException e) {
            // do nothing
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterReceiver(mCommonBroadcastReceiver);
    }

    /**
     * Each action here must match a branch in mCommonBroadcastReceiver, or it is dropped there.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        intentFilter.addAction(BleProfileService.BROADCAST_INDICATION_SUCCESS);
        intentFilter.addAction(MultimeterService.BROADCAST_DATAS);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Returns null while no service is bound.
     */
    protected BleProfileService.LocalBinder getService() {
        return mService;
    }

    /**
     * Called from onCreate; an override that skips this leaves adapter null, so isBLEEnabled is
     * false and startScan only ever shows the enable dialog.
     */
    protected void onInitialize() {
        bluetoothManager = (BluetoothManager) getSystemService(Activity.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    protected void onServiceBinded(final E binder) {
        // do nothing
    }

    protected void onServiceUnbinded() {
        // do nothing
    }

    public void onServicesDiscovered() {
        // do nothing
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the activity resumes with a bound service, that service is told to disconnect.
        if (mService != null) {
            mService.disconnect();
        }
    }

    public void startConnectService(final BluetoothDevice device, final String name) {
        try {
            Intent service = new Intent(this, MultimeterService.class);
            // Only the address goes to the service; name is not used.
            service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS,
                    device.getAddress());
            // Starting before binding keeps the service running after unbinding. Any exception is
            // printed and the connection attempt is dropped.
            startService(service);
            bindService(service, mServiceConnection, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDeviceConnected() {
        // do nothing
    }

    public void onDeviceNotSupported() {
        //do nothing
    }

    /**
     * The default unbinds and clears mService; an override that does not call super keeps the
     * binding.
     */
    public void onDeviceDisconnected() {
        try {
            unbindService(mServiceConnection);
            mService = null;
            onServiceUnbinded();
        } catch (final IllegalArgumentException e) {
            // do nothing
        }
    }

    public void onLinklossOccur() {
        // do nothing
    }

    public void onError(String message, int errorCode) {
        L.i("ble-error", message + " (" + errorCode + ")");
        // Every reported error also unbinds through onDeviceDisconnected.
        onDeviceDisconnected();
    }

    protected boolean isDeviceConnected() {
        // True means a binder is held, not that the GATT link is up.
        return mService != null;
    }

    protected void onIndicationSuccess() {
        //do nothing
    }


    protected boolean ensureBLESupported() {
        return getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    protected boolean isBLEEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    protected void showBLEDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    protected void startScan() {
        if (isBLEEnabled()) {
            // mIsScanning keeps a second call from starting a duplicate scan. When Bluetooth is
            // off, no scan starts and the user is asked to enable it, with the result coming back
            // under REQUEST_ENABLE_BT.
            if (!mIsScanning) {
                adapter.startLeScan(mLEScanCallback);
                mIsScanning = true;
            }
        } else {
            showBLEDialog();
        }
    }

    protected void stopScan() {
        if (mIsScanning) {
            if (adapter != null)
                adapter.stopLeScan(mLEScanCallback);
            // The flag is cleared even when adapter is null, so a later startScan is not blocked.
            mIsScanning = false;
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final E bleService = mService = (E) service;
            onServiceBinded(bleService);
            // and notify user if device is connected
            if (bleService.isConnected())
                onDeviceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away without an unbind; mService is cleared
            // so isDeviceConnected turns false.
            mService = null;
            onServiceUnbinded();
        }
    };

    private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            L.e(TAG, "------------------------mLEScanCallback " + device.getAddress());
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
            List<ParcelUuid> uuids = record.getServiceUuids();
            // A device that advertises no service UUIDs, or not the multimeter service UUID, is
            // rejected.
            boolean isContainsUUID = uuids == null ? false :
                    uuids.contains(ParcelUuid.fromString(MultimeterManager.SERVICE_UUID_STR));
            L.e(TAG, "isContainsUUID = " + isContainsUUID);
            if (isContainsUUID && record.getManufacturerSpecificData() != null) {
                byte[] specificData = record.getManufacturerSpecificData();
                for (int i = 0; i < specificData.length; i++) {
                    L.e(TAG, "specificData[" + i + "] = " + ParseData.binaryToHex(specificData[i]));
                }
                // The length check guards the two index reads; the first two bytes of manufacturer
                // data must equal MultimeterConfig.FLAG and MultimeterConfig.DEVICE_TYPE.
                if (specificData.length >= 2 && specificData[0] == MultimeterConfig.FLAG && specificData[1] == MultimeterConfig.DEVICE_TYPE) {
                    // The scanned address, passed through getAddressStr, must equal the address
                    // getAddress reads from the manufacturer data; only then does scanning stop
                    // and the connection start.
                    if (ParseData.getAddressStr(device.getAddress()).equals(ParseData.getAddress(specificData))) {
                        stopScan();
                        startConnectService(device, device.getName());
                    }
                }
            }

        }
    };
}
