package zalvotia.net.cn.iMultimeter;

import static org.robolectric.Shadows.shadowOf;

import zalvotia.net.cn.iMultimeterLibrary.multimeter.MultimeterService;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the Bluetooth LE multimeter (a device: a plain stand-in, not rebuilt). Robolectric
 * is the phone; this plays the meter through its Bluetooth shadows: it answers the app's LE scan
 * with its advertisement (FFB0, manufacturer data AC FF + its address), the GATT connection,
 * service discovery (FFB0 with FFB1, FFB2 and 2902) and the descriptor write, and sends the frames
 * a test gives it as FFB2 notifications. It also does the host's part Robolectric leaves out:
 * it creates MultimeterService when the app starts it, delivers the start intent and hands the
 * service's binder to the app's bindService. It holds no readings of its own.
 */
public class StandInMeter {
    static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app;
    private final ComponentName component;
    final BluetoothDevice device;
    private ServiceController<MultimeterService> controller;
    private BluetoothGattCharacteristic notify;
    BluetoothGatt gatt;
    private int startId;

    /**
     * A phone with Bluetooth LE switched on. As on Android, MultimeterService can't be bound
     * before it runs (Robolectric would otherwise connect a null binder).
     */
    public static void preparePhone(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MultimeterService.class));
    }

    public static void grantBluetooth(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public StandInMeter(Application app, String address) {
        this.app = app;
        this.component = new ComponentName(app, MultimeterService.class);
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * An advertisement: the FFB0 service UUID when asked for, and manufacturer data AC FF with
     * the given address.
     */
    public static byte[] advertisement(String carriedAddress, boolean withService) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(0x01);
        out.write(0x06);
        if (withService) {
            out.write(0x03);
            out.write(0x03);
            out.write(0xB0);
            out.write(0xFF);
        }
        String[] parts = carriedAddress.split(":");
        out.write(1 + 2 + parts.length);
        out.write(0xFF);
        out.write(0xAC);
        out.write(0xFF);
        for (String part : parts) {
            out.write(Integer.parseInt(part, 16));
        }
        return out.toByteArray();
    }

    public void advertise() {
        advertise(advertisement(device.getAddress(), true));
    }

    /**
     * Answers every scan the app is running with this record.
     */
    public void advertise(byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, record);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's and the meter's part after the app asked to connect: runs MultimeterService
     * with the start intent, connects the app's bindings, then connects the GATT link and answers
     * discovery and the descriptor write.
     */
    public MultimeterService serve() {
        ShadowApplication host = shadowOf(app);
        Intent started;
        while ((started = host.getNextStartedService()) != null
                && !component.equals(started.getComponent())) {
        }
        if (started == null) {
            throw new AssertionError("the app did not start MultimeterService");
        }
        if (controller == null) {
            controller = Robolectric.buildService(MultimeterService.class, started).create();
        }
        controller.get().onStartCommand(started, 0, ++startId);
        IBinder binder = controller.get().onBind(started);
        List<ServiceConnection> unbound = host.getUnboundServiceConnections();
        for (ServiceConnection connection : new ArrayList<>(host.getBoundServiceConnections())) {
            if (!unbound.contains(connection)) {
                connection.onServiceConnected(component, binder);
            }
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Sends each frame as one FFB2 notification.
     */
    public void send(byte[]... frames) {
        for (byte[] frame : frames) {
            notify.setValue(frame);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    public static byte[] bytes(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return result;
    }
}
