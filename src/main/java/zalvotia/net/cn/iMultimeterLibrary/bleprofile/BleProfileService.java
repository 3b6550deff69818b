/*
 * A Service holding one device link through a manager that the subclass supplies. onCreate creates
 * the manager and registers the service for its callbacks. onStartCommand reads the address from
 * the intent and connects. Each callback updates mConnected and sends a broadcast. Bound clients
 * use LocalBinder to read the state or disconnect, and onDestroy closes the GATT.
 */
package zalvotia.net.cn.iMultimeterLibrary.bleprofile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service that holds the link to one device through the manager from initializeManager, and
 * turns the manager's callbacks into the broadcasts BleProfileServiceReadyActivity listens for.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
    /**
     * The start intent must carry the device address under this key.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "zalvotia.net.cn.EXTRA_DEVICE_ADDRESS";
    public static final String BROADCAST_CONNECTION_STATE = "zalvotia.net.cn.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_SERVICES_DISCOVERED = "zalvotia.net.cn.BROADCAST_SERVICES_DISCOVERED";
    public static final String BROADCAST_ERROR = "zalvotia.net.cn.BROADCAST_ERROR";
    public static final String BROADCAST_INDICATION_SUCCESS = "zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS";
    public static final String EXTRA_CONNECTION_STATE = "zalvotia.net.cn.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_ERROR_MESSAGE = "zalvotia.net.cn.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "zalvotia.net.cn.EXTRA_ERROR_CODE";
    /**
     * These are the values sent in EXTRA_CONNECTION_STATE. Link loss has its own value so
     * listeners can tell it apart from a requested disconnect.
     */
    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    @SuppressWarnings("rawtypes")
    private BleManager mBleManager;
    /**
     * Written by the connection callbacks and read through LocalBinder.isConnected.
     */
    private boolean mConnected;

    /**
     * An inner class, not static, so it reaches the service's own manager and flag.
     */
    public class LocalBinder extends Binder {
        public final boolean isConnected() {
            return mConnected;
        }

        public final void disconnect() {
            mBleManager.disconnect();
        }
    }

    protected abstract LocalBinder getBinder();

    @SuppressWarnings("rawtypes")
    protected abstract BleManager initializeManager();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the manager exists before connect is called.
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The address must be one the adapter accepts. getRemoteDevice throws
        // IllegalArgumentException for a malformed one.
        String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        mBleManager.connect(this, device);
        // If the process is killed, the service is restarted with the same intent and reconnects
        // to the same address.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    /**
     * True, so a client that binds again gets onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBleManager.closeBluetoothGatt();
    }

    @Override
    public void onDeviceConnected() {
        // The flag is set before broadcasting, so a receiver that asks the binder already sees the
        // new state.
        mConnected = true;
        sendConnectionState(STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        sendConnectionState(STATE_DISCONNECTED);
    }

    @Override
    public void onLinklossOccur() {
        mConnected = false;
        sendConnectionState(STATE_LINK_LOSS);
    }

    /**
     * No screen listens for this; the link stays as it is.
     */
    @Override
    public void onDeviceNotSupported() {
    }

    @Override
    public void onServicesDiscovered() {
        sendBroadcast(new Intent(BROADCAST_SERVICES_DISCOVERED));
    }

    @Override
    public void onError(String message, int errorCode) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        sendBroadcast(intent);
    }

    @Override
    public void onIndicationSuccess() {
        sendBroadcast(new Intent(BROADCAST_INDICATION_SUCCESS));
    }

    /**
     * Shared by the three connection callbacks.
     */
    private void sendConnectionState(int state) {
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        sendBroadcast(intent);
    }
}
