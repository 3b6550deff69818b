/*
 * Drives MainActivity end to end against StandInMeter, which advertises, serves a GATT link and
 * sends raw frames, while the test reads back views, the data list's adapter and the graph's
 * TimeSeries. setUp clears the started flag on the MultimeterManager singleton, so a Start left
 * over from one test does not carry into the next, then prepares the phone and grants Bluetooth
 * before building the activity. Time moves only through idle, and tap waits 300 ms after each
 * click so posted work has run. The static helpers are also used by PermissionsTest and
 * ScreensTest.
 */
package zalvotia.net.cn.iMultimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import zalvotia.net.cn.iMultimeter.act.MainActivity;
import zalvotia.net.cn.iMultimeter.views.SplineChartView;
import zalvotia.net.cn.iMultimeterLibrary.entity.BleData;
import zalvotia.net.cn.iMultimeterLibrary.multimeter.MultimeterManager;
import zalvotia.net.cn.iMultimeterLibrary.utils.SPUtils;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.chart.TimeSeries;

import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The meter's chain through MainActivity: scan, connect, Start, readings on the three pages,
 * sampling, Stop, Reset and disconnect, with the stand-in meter.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    /** "1.234" DC AUTO V, the worked frame. */
    static final byte[] FRAME_1234 = StandInMeter.bytes("16 20 35 4D 5B 61 7F 82 97 A0 B0 C0 D4 E0");

    private Application app;
    private StandInMeter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInMeter.preparePhone(app);
        StandInMeter.grantBluetooth(app);
        MultimeterManager.getMultimeterManager().setStarted(false);
        meter = new StandInMeter(app, ADDRESS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(300);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.lv_show_data);
    }

    static TimeSeries graph(MainActivity activity) {
        return SplineChartView.getLineGraphView(activity).getSeries();
    }

    private void connectAndStart() {
        meter.advertise();
        meter.serve();
        tap(main, R.id.rv_start);
    }

    @Test
    public void scanConnectsTheMeterAndEnablesStart() {
        assertFalse(main.findViewById(R.id.rv_start).isEnabled());
        // None of these three advertisements may lead to a connection: one from another address,
        // one from ADDRESS built with false, and a record of arbitrary bytes; no service start is
        // seen afterwards.
        meter.advertise(StandInMeter.advertisement("11:22:33:44:55:66", true));
        meter.advertise(StandInMeter.advertisement(ADDRESS, false));
        meter.advertise(new byte[]{3, 3, (byte) 0xB0, (byte) 0xFF});
        assertNull(shadowOf(app).peekNextStartedService());

        // Only the default advertisement followed by serve connects; once connected Start is
        // enabled, Stop is not yet, and scanning has stopped.
        meter.advertise();
        meter.serve();
        assertTrue(main.findViewById(R.id.rv_start).isEnabled());
        assertFalse(main.findViewById(R.id.rv_stop).isEnabled());
        assertTrue(scans().isEmpty());
    }

    @Test
    public void readingReachesHomeListAndGraphOnlyWhileStarted() {
        meter.advertise();
        meter.serve();
        // A frame sent before Start must change nothing: after 2 s the reading still shows the
        // default text and the list is empty.
        meter.send(FRAME_1234);
        idle(2000);
        assertEquals(app.getString(R.string.default_data), text(main, R.id.tv_show_data));
        assertEquals(0, list(main).getAdapter().getCount());

        tap(main, R.id.rv_start);
        assertTrue(main.findViewById(R.id.rv_stop).isEnabled());
        meter.send(FRAME_1234);
        idle(10);
        assertEquals("1.234", text(main, R.id.tv_show_data));
        assertTrue(((CheckBox) main.findViewById(R.id.cb_voltage)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.cb_auto)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.cb_ac)).isChecked());
        // With a single reading, max, min and average all equal it.
        assertEquals("1.234", text(main, R.id.tv_max));
        assertEquals("1.234", text(main, R.id.tv_min));
        assertEquals("1.234", text(main, R.id.tv_average));
        BleData row = (BleData) list(main).getAdapter().getItem(0);
        assertEquals("1.234", row.getValue());
        assertEquals(app.getString(R.string.dcv_v), row.getType());
        TimeSeries series = graph(main);
        assertEquals(1.234, series.getY(series.getItemCount() - 1), 1e-9);

        tap(main, R.id.rv_stop);
        // After Stop, a further frame and 3 s of idling add no row, so the count stays at 1.
        meter.send(FRAME_1234);
        idle(3000);
        assertEquals(1, list(main).getAdapter().getCount());

        // Reset sets the statistics back to 0, empties the list and leaves the graph with one
        // point at 0 rather than with none.
        tap(main, R.id.rv_reset);
        assertEquals("0", text(main, R.id.tv_max));
        assertEquals(app.getString(R.string.default_data), text(main, R.id.tv_show_data));
        assertEquals(0, list(main).getAdapter().getCount());
        assertEquals(1, graph(main).getItemCount());
        assertEquals(0.0, graph(main).getY(0), 0);
    }

    @Test
    public void samplingRateDeliversTheNewestFrameOfEachInterval() {
        // 120 is the rate the sampling screen shows as 120 per minute, which fits an interval of
        // 500 ms: after 10 + 480 = 490 ms only the first frame is listed, and by 510 ms the second
        // row appears.
        SPUtils.put(app, "SAMPLING_RATE", 120);
        connectAndStart();
        byte[] minus = FRAME_1234.clone();
        minus[1] = (byte) 0x28;
        byte[] ac = FRAME_1234.clone();
        ac[0] = (byte) 0x1A;
        meter.send(FRAME_1234);
        idle(10);
        // minus and ac arrive together within one interval, and only the newest, ac, becomes the
        // second row, as the asserted type bears out.
        meter.send(minus, ac);
        idle(480);
        assertEquals(1, list(main).getAdapter().getCount());
        idle(20);
        assertEquals(2, list(main).getAdapter().getCount());
        assertEquals(app.getString(R.string.acv_v), ((BleData) list(main).getAdapter().getItem(1)).getType());
    }

    @Test
    public void disconnectDisablesStartAndRescansAfterOneSecond() {
        connectAndStart();
        // A connection-state broadcast with state 0 is handled as a disconnect: Start and Stop
        // both go disabled and no scan runs at first.
        app.sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_CONNECTION_STATE")
                .putExtra("zalvotia.net.cn.EXTRA_CONNECTION_STATE", 0));
        idle(10);
        assertFalse(main.findViewById(R.id.rv_start).isEnabled());
        assertFalse(main.findViewById(R.id.rv_stop).isEnabled());
        assertTrue(scans().isEmpty());
        // The rescan waits one second: it is absent at 10 ms and present after 1010 ms.
        idle(1000);
        assertFalse(scans().isEmpty());
    }

    @Test
    public void exitDropsTheLink() {
        meter.advertise();
        meter.serve();
        assertTrue(shadowOf(meter.gatt).isConnected());
        // Pausing, stopping and destroying MainActivity closes the GATT link that serve opened.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(meter.gatt).isConnected());
    }

    private Set<BluetoothAdapter.LeScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    /**
     * Broadcasts an adapter state change, then idles 10 ms so the receivers have run before the
     * next assertion.
     */
    private void bluetoothState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(10);
    }

    @Test
    public void bluetoothAndLocationChangesStopAndRestartTheScan() {
        // Because Bluetooth was granted in setUp, scanning is already running as soon as the
        // activity is built.
        assertFalse(scans().isEmpty());
        // STATE_TURNING_OFF stops the scan at once, while STATE_ON brings it back only after the
        // one-second delay.
        bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(scans().isEmpty());
        bluetoothState(BluetoothAdapter.STATE_ON);
        idle(1000);
        assertFalse(scans().isEmpty());

        meter.advertise();
        meter.serve();
        assertTrue(scans().isEmpty());
        // A change of location providers restarts scanning even while connected, and turning
        // Bluetooth off afterwards also drops the link.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(10);
        assertFalse(scans().isEmpty());
        bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(shadowOf(meter.gatt).isConnected());
    }
}
