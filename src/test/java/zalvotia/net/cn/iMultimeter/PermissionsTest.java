/*
 * Exercises the permission flow MainActivity runs before scanning, together with the dialogs and
 * helper classes around it. The test answers each request itself: answer takes the newest request
 * from the activity's shadow, grants it on the application when asked, and delivers a result
 * intent to the activity by reflection. Some tests set Build.VERSION.SDK_INT to reach
 * lower-platform branches. Because that field is static, the value read at construction is kept in
 * sdk and written back in tearDown so later tests see it unchanged. Listener calls from the
 * dialogs are recorded in heard.
 */
package zalvotia.net.cn.iMultimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import zalvotia.net.cn.iMultimeter.act.MainActivity;
import zalvotia.net.cn.iMultimeter.dialog.HintDataDialogFragment;
import zalvotia.net.cn.iMultimeter.dialog.PermissionsRequestDialog;
import zalvotia.net.cn.iMultimeter.dialog.SaveFileDialog;
import zalvotia.net.cn.iMultimeter.dialog.base.BaseDialog;
import zalvotia.net.cn.iMultimeter.permission.CheckCameraAndStoragePermissionUtils;
import zalvotia.net.cn.iMultimeter.permission.CheckLocationPermissionUtils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The permission prompts MainActivity runs before scanning, and the prompt helpers the app offers
 * its callers.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The order matters, because assertArrayEquals compares element by element against the request
     * MainActivity makes.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInMeter.preparePhone(app);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    private void answer(MainActivity main, boolean grant) {
        answer(app, main, grant);
    }

    /** Answers the newest permission request as the system does, granting or refusing all of it. */
    static void answer(Application app, MainActivity main, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Every requested permission gets the same result, so a request for several is never
        // answered only in part.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The result array reaches only the callback; granting on the application as well makes
        // later permission checks in the same test see the permissions as held, while refusals
        // leave the granted state as it was.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The request code and the names and results packed into the intent extras are passed to
        // the activity the way a real answer arrives; the call goes through reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, result));
        // The 10 ms idle lets whatever the activity posts in response run before the caller
        // asserts.
        MeterTest.idle(10);
    }

    /** The next activity the app started with this action, past the system's permission screens. */
    private Intent nextStarted(String action) {
        Intent intent;
        // Skips activities started in between, such as the system's permission screens, until one
        // with the given action turns up; returns null when none is left.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && !action.equals(intent.getAction())) {
        }
        return intent;
    }

    private static HintDataDialogFragment hint(MainActivity main) {
        return (HintDataDialogFragment) main.getSupportFragmentManager().findFragmentByTag("HintDataDialogFragment");
    }

    /**
     * Clicks OK on the hint found by its fragment tag; if no hint is showing, requireView is
     * called on null and the test fails there.
     */
    private static void confirmHint(MainActivity main) {
        hint(main).requireView().findViewById(R.id.btn_ok).performClick();
        MeterTest.idle(10);
    }

    @Test
    public void bluetoothPermissionsAreAskedForAndScanningStartsOnceGranted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On first start, with nothing granted, the request holds exactly the three Bluetooth
        // permissions, and no scan begins until they are granted.
        assertArrayEquals(BLUETOOTH, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertFalse(scanning());
        answer(main, true);
        assertTrue(scanning());
    }

    @Test
    public void refusalsExplainThenAskAgainThenOpenTheAppSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first refusal shows the hint explaining the Bluetooth need; confirming it closes the
        // hint and issues a new request object, different from the first.
        answer(main, false);
        assertEquals(app.getString(R.string.request_permission_bluetooth),
                ((TextView) hint(main).requireView().findViewById(R.id.tv_dialog_tips)).getText().toString());
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        confirmHint(main);
        assertNull(hint(main));
        assertTrue(first != shadowOf(main).getLastRequestedPermission());
        // A second refusal followed by OK leads to the app's details page in system settings, with
        // a package URI as data, and scanning never starts.
        answer(main, false);
        confirmHint(main);
        Intent settings = nextStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(scanning());
    }

    @Test
    public void belowApi31LocationPermissionAndServicesAreAskedFor() {
        // Below API 31, with Bluetooth already granted, the only request is for fine location.
        // With both the GPS and network providers off, granting it still leaves scanning off and
        // shows the hint asking to turn location on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        LocationManager location = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).grantPermissions(BLUETOOTH);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        answer(main, true);
        assertEquals(app.getString(R.string.open_location),
                ((TextView) hint(main).requireView().findViewById(R.id.tv_dialog_tips)).getText().toString());
        assertFalse(scanning());
        confirmHint(main);
        // OK on that hint opens the location-source settings for a result; once GPS is on,
        // delivering that result, here with code 0, is enough for MainActivity to start scanning.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings.intent, 0, null);
        MeterTest.idle(10);
        assertTrue(scanning());
    }

    @Test
    public void saveFileDialogShrinksThePathAndOffersOnlyOk() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SaveFileDialog dialog = new SaveFileDialog(main, new BaseDialog.OnSettingListener() {
            public void ok() {
                heard.add("ok");
            }

            public void cancel() {
                heard.add("cancel");
            }
        }, "Saved!/sdcard/a.xls");
        dialog.show();
        Spanned tips = (Spanned) ((TextView) dialog.findViewById(R.id.tv_dialog_tips)).getText();
        RelativeSizeSpan[] spans = tips.getSpans(0, tips.length(), RelativeSizeSpan.class);
        assertEquals(6, tips.getSpanStart(spans[0]));
        // Both the cancel button and the title are hidden, so OK is the only way to close the
        // dialog, and only ok reaches the listener.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_title).getVisibility());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(List.of("ok"), heard);
    }

    @Test
    public void permissionsRequestDialogHandsTheCodeBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequestDialog dialog = new PermissionsRequestDialog(main, "why",
                new PermissionsRequestDialog.OnPermissionsRequestListener() {
                    public void toSettings(int code) {
                        heard.add("settings " + code);
                    }

                    public void cancel(int code) {
                        heard.add("cancel " + code);
                    }
                }, 7, true);
        dialog.show();
        assertEquals(app.getString(R.string.dialog_request_permission_title), MeterTest.text(dialog.findViewById(android.R.id.content), R.id.tv_title));
        assertEquals("why", MeterTest.text(dialog.findViewById(android.R.id.content), R.id.tv_dialog_tips));
        assertEquals(app.getString(R.string.got_it), MeterTest.text(dialog.findViewById(android.R.id.content), R.id.btn_ok));
        dialog.findViewById(R.id.btn_ok).performClick();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(List.of("settings 7", "cancel 7"), heard);
    }

    @Test
    public void locationAndCameraHelpersReportGrantedPermissions() {
        shadowOf(app).grantPermissions(BLUETOOTH);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager location = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The location helper goes through the same grant, hint and settings steps as the API 30
        // test, here ending with the network provider turned on. Its callback has fired before the
        // camera helper runs, as the order in heard shows.
        new CheckLocationPermissionUtils(main).checkPermissions(perms -> heard.add("location"));
        answer(main, true);
        assertNotNull(hint(main));
        confirmHint(main);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(main).receiveResult(settings.intent, 0, null);
        MeterTest.idle(10);

        // The camera helper asks for CAMERA and READ_EXTERNAL_STORAGE in one request, and its
        // callback fires once both are granted.
        new CheckCameraAndStoragePermissionUtils(main).checkPermissions(perms -> heard.add("camera"));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        answer(main, true);
        assertEquals(List.of("location", "camera"), heard);
    }
}
