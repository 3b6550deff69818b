/*
 * A BLE GATT client for the multimeter, shared through one lazily created instance. connect opens
 * a GATT link, and once connected the callback discovers services, keeps the FFB0 service's write
 * and notify characteristics, and turns on notifications through the 0x2902 descriptor. Each
 * notification is decoded by MultimeterConfig.getData and queued in mapList. While isStarted is
 * true, getDataRunnable passes only the newest queued map to the callbacks every DURATION / rate
 * milliseconds and empties the queue. setGattCallbacks must be called before connect, since every
 * GATT callback path uses mCallbacks without a null check.
 */
package zalvotia.net.cn.iMultimeterLibrary.multimeter;

import zalvotia.net.cn.iMultimeterLibrary.bleprofile.BleManager;
import zalvotia.net.cn.iMultimeterLibrary.utils.Config;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;
import zalvotia.net.cn.iMultimeterLibrary.utils.MultimeterConfig;
import zalvotia.net.cn.iMultimeterLibrary.utils.ParseData;
import zalvotia.net.cn.iMultimeterLibrary.utils.SPUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultimeterManager implements BleManager<MultimeterManagerCallbacks> {
    private final String TAG = "MultimeterManager";
    private static MultimeterManager managerInstance = null;
    private BluetoothGatt mBluetoothGatt;
    private MultimeterManagerCallbacks mCallbacks;
    public static final String SERVICE_UUID_STR = "0000ffb0-0000-1000-8000-00805f9b34fb";
    private static final UUID ZALVOTIA_SERVICE_UUID = UUID.fromString(SERVICE_UUID_STR);
    private static final UUID ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    private static final UUID ZALVOTIA_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//generally speaking, can't change

    /**
     * Static, so it is shared by every instance; setStarted writes it and the static isStarted
     * reads it.
     */
    private static boolean isStarted = false;
    private Context mContext;
    private BluetoothGattCharacteristic mZalvotiaWCharacteristic, mZalvotiaNCharacteristic;
    /**
     * One minute in milliseconds, divided by the sampling rate; a rate of 2 gives a 30000 ms
     * interval.
     */
    private static final long DURATION = 60 * 1000;
    private long duration = DURATION;
    /**
     * The interval the runnable loop was last started with; comparing it to duration shows when
     * the sampling rate has changed.
     */
    private long preDuration = DURATION;
    /**
     * Filled by GATT notifications and drained by getDataRunnable; run also locks the list so its
     * size, get and clear act as one step.
     */
    private List<Map<String, List<String>>> mapList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Handler() binds to the looper of the thread that builds the manager, so the first
     * getMultimeterManager call must come from a thread with a Looper, and the runnable runs
     * there.
     */
    private Handler mHandler = new Handler();
    private boolean isPosted = false;//防止多次重复的post
    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    private static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        //连接状态转变时
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Check if the device has been disconnected or connected
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery is requested before the connection is reported; its result arrives
                    // in onServicesDiscovered.
                    gatt.discoverServices();
                    mCallbacks.onDeviceConnected();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    L.d(TAG, "Device disconnected");
                    mCallbacks.onDeviceDisconnected();
                    // The link is gone, so the Gatt is closed and forgotten.
                    closeBluetoothGatt();
                }
            } else {
                L.d(TAG, "onConnectionStateChange fail");
                // On a failed status newState is ignored, the GATT status goes out as the error
                // code, and the link is closed.
                mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
                closeBluetoothGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.i(TAG, "onServicesDiscovered Success");
                L.i(TAG, "onServicesDiscovered status = " + status);
                List<BluetoothGattService> services = gatt.getServices();
                L.i(TAG, "onServicesDiscovered services = " + services.size());
                // An empty result asks for discovery again; the loop below then finds nothing, and
                // the next callback handles the new result.
                if (services.size() == 0 || services == null) {
                    gatt.discoverServices();
                }
                for (BluetoothGattService s : services) {
                    L.i(TAG, "service = " + s.getUuid());
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        L.i(TAG, "chara uuid = " + c.getUuid());
                        for (BluetoothGattDescriptor d : c.getDescriptors())
                            L.i(TAG, "descr uuid = " + d.getUuid());
                    }
                    if (s.getUuid().equals(ZALVOTIA_SERVICE_UUID)) {
                        mCallbacks.onServicesDiscovered();
                        // Both characteristics are needed: hasZalvotiaUUID is false unless the FFB0
                        // service exposes both of them.
                        mZalvotiaWCharacteristic = s.getCharacteristic(ZALVOTIA_WRITE_CHARACTERISTIC_UUID);
                        mZalvotiaNCharacteristic = s.getCharacteristic(ZALVOTIA_NOTIFY_CHARACTERISTIC_UUID);
                    }
                }
                // Notifications are turned on only when both characteristics were found.
                if (hasZalvotiaUUID())
                    enableZalvotiaIndication(gatt);
            } else {
                L.i(TAG, "onServicesDiscoveredy异常");
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(ZALVOTIA_WRITE_CHARACTERISTIC_UUID)) {
                    // Write results for the write characteristic are only logged in hex.
                    byte[] b = characteristic.getValue();
                    for (int i = 0; i < b.length; i++)
                        L.i(TAG, "ZALVOTIA_WRITE_CHARACTERISTIC_UUID b[" + i + "] = " + ParseData.binaryToHex(b[i]));
                }
            }
        }

        //有数值变化
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] b = characteristic.getValue();
            L.i(TAG, Arrays.toString(b));
            // Frames that getData cannot turn into a map come back null and are dropped.
            Map<String, List<String>> map = MultimeterConfig.getData(b);
            //Important method to get data
            if (map != null)
                mapList.add(map);
            if (isStarted) {
                // The rate is re-read from SPUtils on every notification; for example, rate 5
                // gives 60000 / 5 = 12000 ms.
                int rate = (int) SPUtils.get(mContext, Config.SAMPLING_RATE, Config.DEFAULT_SAMPLING_RATE);
                duration = DURATION / rate;//采样率换算
                // With the interval unchanged, the loop is posted only once and then reschedules
                // itself. When the rate changes, say from 1 to 2 so duration goes from 60000 to
                // 30000, the pending run is cancelled and a new run is posted at once, so the new
                // interval applies right away.
                if (preDuration == duration) {
                    if (!isPosted) {
                        mHandler.post(getDataRunnable);
                        isPosted = true;
                    }
                } else {
                    isPosted = false;
                    preDuration = duration;
                    mHandler.removeCallbacks(getDataRunnable);
                    mHandler.post(getDataRunnable);
                    isPosted = true;
                }
            } else {
                isPosted = false;
                // Stopping ends the self-rescheduling loop. Only a later notification with
                // isStarted true can restart it. Frames that arrive meanwhile are not kept.
                mHandler.removeCallbacks(getDataRunnable);
                mapList.clear();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                L.i(TAG, "onDescriptorWrite");
                // Success here means the notification descriptor was written, so readings can now
                // arrive.
                mCallbacks.onIndicationSuccess();
            } else {
                L.e(TAG, ERROR_WRITE_DESCRIPTOR + " (" + status + ")");
                mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);
            }
        }

    };

    public MultimeterManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized MultimeterManager getMultimeterManager() {
        if (managerInstance == null) {
            managerInstance = new MultimeterManager();
        }
        return managerInstance;
    }

    /**
     * Takes effect at the next notification, which starts or stops the delivery loop.
     */
    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
        L.e(TAG, "isStarted = " + isStarted);
        L.e(TAG, "this.isStarted = " + this.isStarted);
    }

    public static boolean isStarted() {
        return isStarted;
    }

    @Override
    public void setGattCallbacks(MultimeterManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @SuppressLint("NewApi")
    @Override
    public void connect(Context context, BluetoothDevice device) {
        // Ignored while a GATT already exists. With autoConnect false, one direct connection
        // attempt is made; the context is kept for the sampling rate lookup.
        if (mBluetoothGatt == null) {
            L.i(TAG, "MultimeterManager->connect:" + device.getAddress());
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            mContext = context;
        }
    }

    @Override
    public void disconnect() {
        L.d(TAG, "disconnect方法被调用");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            // The reference is dropped right after the disconnect request, so a later connect can
            // open a new GATT.
            mBluetoothGatt = null;
        }
    }

    @SuppressLint("NewApi")
    private void enableZalvotiaIndication(BluetoothGatt gatt) {
        L.i(TAG, "enableZalvotiaIndication");
        if (gatt != null) {
            // Both steps are needed: the local flag routes notifications to
            // onCharacteristicChanged, and the descriptor write tells the device to send them. The
            // outcome arrives in onDescriptorWrite.
            gatt.setCharacteristicNotification(mZalvotiaNCharacteristic, true);
            BluetoothGattDescriptor descriptor = mZalvotiaNCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            L.i(TAG, "enableZalvotiaIndication sync......................." + gatt.writeDescriptor(descriptor));
        }
    }

    @Override
    public void closeBluetoothGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // Clearing the characteristics makes hasZalvotiaUUID false until the next service
            // discovery.
            mZalvotiaNCharacteristic = null;
            mZalvotiaWCharacteristic = null;
        }
    }

    /**
     * Both characteristics are set only between a service discovery that found them and the next
     * closeBluetoothGatt.
     */
    public boolean hasZalvotiaUUID() {
        return mZalvotiaWCharacteristic != null && mZalvotiaNCharacteristic != null;
    }

    @SuppressLint("NewApi")
    private void writeValue(byte[] mValue) {
        if (hasZalvotiaUUID() && mBluetoothGatt != null) {
            mZalvotiaWCharacteristic.setValue(mValue);
            mZalvotiaWCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(mZalvotiaWCharacteristic);
        }
    }


    // Delivers the latest collected reading, then reschedules itself at the sampling interval
    private Runnable getDataRunnable = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            synchronized (mapList) {
                if (mapList.size() > 0) {
                    // Only the newest map is delivered and any older ones are discarded; three
                    // notifications within one 30000 ms interval result in one onGetData call with
                    // the third map.
                    mCallbacks.onGetData(mapList.get(mapList.size() - 1));
                    mapList.clear();
                }
            }
            // Reschedules even when nothing was delivered, using the current duration; the loop
            // ends only through removeCallbacks.
            mHandler.postDelayed(this, duration);
        }
    };
}
