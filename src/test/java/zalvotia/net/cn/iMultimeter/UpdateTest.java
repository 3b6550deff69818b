/*
 * Drives the app's update check and APK download under Robolectric against a real HttpServer on
 * the loopback port of Config.SERVER_URL, which serves an update.txt naming a chosen version and,
 * if asked, that version's APK. Each test builds MainActivity, calls checkUpdate and then steps
 * the main looper with runUntil, which sleeps while the looper is idle so that work on other
 * threads can post back. The dialog's positive button either starts DownloadService, which the
 * test then creates and starts itself, or opens the installer for an APK already on disk.
 * shareUpdateFolder must run before the app asks FileProvider for a URI in the update folder.
 */
package zalvotia.net.cn.iMultimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import zalvotia.net.cn.iMultimeter.act.MainActivity;
import zalvotia.net.cn.iMultimeter.sevices.DownloadService;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeter.utils.UpdateUtils;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The update check against a local server at Config.SERVER_URL, the download dialog, and
 * DownloadService's download.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The body served as the new APK and compared byte for byte with what the app reads back;
     * setUp fills it from Random(1), so every test sees the same content.
     */
    private static final byte[] APK = new byte[200_000];
    private Application app;
    private HttpServer server;
    /**
     * The path the tests expect the app to download to and install from: the second test writes it
     * in advance, and the last expects it to be deleted.
     */
    private final File apk = new File(Config.APK_UPDATE_DIRECTORY, "iMultimeter.apk");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInMeter.preparePhone(app);
        new Random(1).nextBytes(APK);
        // Clears UpdateUtils' static instance field, so state from an earlier test in the same JVM
        // does not carry into this one.
        ReflectionHelpers.setStaticField(UpdateUtils.class, "instance", null);
        // A leftover APK from an earlier test would otherwise count as already downloaded or make
        // the deletion check in the last test pass at once.
        apk.delete();
    }

    @After
    public void tearDown() {
        // Null only in tests that never call serve, such as the unreachable-server test.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves update.txt naming this version, and that version's APK when asked for. */
    private void serve(String version, boolean withApk) throws Exception {
        // The port must be explicit: with no port, getPort gives -1 and InetSocketAddress throws
        // IllegalArgumentException. The paths below are appended to the base path, so for version
        // 1.0.10 they are base path + "update.txt" and base path + "iMultimeter1.0.10.apk".
        URL base = new URL(Config.SERVER_URL);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext(base.getPath() + "update.txt", exchange -> reply(exchange,
                ("[{\"verName\":\"" + version + "\"}]\n").getBytes(StandardCharsets.UTF_8)));
        if (withApk) {
            // Without this context, a request for the APK matches no path and HttpServer answers
            // 404, which is how the last test makes the download fail.
            server.createContext(base.getPath() + "iMultimeter" + version + ".apk", exchange -> reply(exchange, APK));
        }
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // A fixed Content-Length; a length of 0 here would switch HttpServer to chunked encoding,
        // but no body served here is empty.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs main-thread tasks one by one until the condition holds, noting each notification title. */
    private List<String> runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<String> titles = new ArrayList<>();
        // Gives up after 800 rounds (at most 20 seconds of sleeping), and the assertion below then
        // fails.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            if (looper.isIdle()) {
                Thread.sleep(25);
            } else {
                looper.runOneTask();
            }
            // Titles are gathered after every round and duplicates are kept, so a progress title
            // that a later notification replaces is still recorded.
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
            }
        }
        assertTrue(condition.getAsBoolean());
        return titles;
    }

    /** FileProvider roots for the update folder that Config kept from the first test. */
    private void shareUpdateFolder() throws Exception {
        // FileProvider builds the roots for an authority once from the first context it gets and
        // keeps them, so this clears them and then rebuilds them from the wrapper below; the URI
        // returned is discarded.
        ExportTest.clearFileProviderRoots();
        FileProvider.getUriForFile(new ContextWrapper(app) {
            public File[] getExternalCacheDirs() {
                // The grandparent of the APK serves as the external cache directory, which assumes
                // the update folder lies one level below it.
                return new File[]{apk.getParentFile().getParentFile()};
            }
        }, app.getPackageName() + ".fileprovider", apk);
    }

    private static boolean scanning() {
        // True while any LE scan callback is registered with the shadow adapter.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void newerVersionOffersTheDownloadWhichOpensTheInstaller() throws Exception {
        // As strings, "1.0.10" sorts before "1.0.9", the version the same-version test treats as
        // current, yet a dialog for 1.0.10 is expected.
        serve("1.0.10", true);
        StandInMeter.grantBluetooth(app);
        shareUpdateFolder();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateUtils.getUpdateUtils(main, main).checkUpdate();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.10"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start request, so the test builds the service from this
        // intent and calls onStartCommand with flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());

        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        List<Intent> opened = new ArrayList<>();
        // getNextStartedActivity removes each intent as it reads it, so the first ACTION_VIEW is
        // kept in opened, and later rounds return true through !opened.isEmpty(); other activities
        // are skipped.
        List<String> titles = runUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return (next != null && Intent.ACTION_VIEW.equals(next.getAction()) && opened.add(next)) || !opened.isEmpty();
        });
        assertEquals("application/vnd.android.package-archive", opened.get(0).getType());
        assertEquals("content", opened.get(0).getScheme());
        // Reading through the content resolver checks that the content URI resolves to a file
        // holding the whole APK.
        assertArrayEquals(APK, app.getContentResolver().openInputStream(opened.get(0).getData()).readAllBytes());
        // R.string.is_downloading formatted with 100 is the title of the progress notification at
        // 100 percent; the message lists every title seen, for a failure.
        assertTrue(titles.toString(), titles.contains(app.getString(R.string.is_downloading, 100)));
        service.destroy();
    }

    @Test
    public void downloadedApkOfTheNewVersionInstallsThroughAContentUri() throws Exception {
        // No APK is served here, so the install below can only come from the file written before
        // the check.
        serve("1.0.10", false);
        StandInMeter.grantBluetooth(app);
        shareUpdateFolder();
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        // The archive is given the installed package's name, the offered version and the same
        // signatures ({1, 2, 3} on both sides).
        Signature[] signatures = {new Signature(new byte[]{1, 2, 3})};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "1.0.10";
        archive.signatures = signatures;
        archive.applicationInfo = new ApplicationInfo(app.getApplicationInfo());
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateUtils.getUpdateUtils(main, main).checkUpdate();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The button reads update_now rather than offering a download, since the APK is already on
        // disk.
        assertEquals(app.getString(R.string.update_now), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The install intent comes from the activity itself, not from DownloadService, and must
        // carry FLAG_GRANT_READ_URI_PERMISSION so the installer can open the content URI.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void sameVersionReportsNoUpdateAndStartsScanning() throws Exception {
        serve("1.0.9", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Refuses the Bluetooth permissions, and the request made so far is kept as a reference.
        PermissionsTest.answer(app, main, false);
        Object refused = shadowOf(main).getLastRequestedPermission();
        UpdateUtils.getUpdateUtils(main, main).checkUpdate();
        // Compared by reference: the wait ends when the activity makes a new permission request
        // after the check finds no newer version.
        runUntil(() -> shadowOf(main).getLastRequestedPermission() != refused);
        // Scanning starts only once the permissions are granted.
        assertFalse(scanning());
        PermissionsTest.answer(app, main, true);
        assertTrue(scanning());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableServerReportsNoUpdate() throws Exception {
        // No server runs, so the connection to SERVER_URL fails; with the permissions granted, the
        // test waits for scanning to start and expects no dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInMeter.grantBluetooth(app);
        UpdateUtils.getUpdateUtils(main, main).checkUpdate();
        runUntil(UpdateTest::scanning);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedDownloadDeletesThePartialFileAndSaysSo() throws Exception {
        serve("1.1.0", false);
        apk.getParentFile().mkdirs();
        // A three-byte partial file that the failed download must remove.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // Built by hand, with the version under Config.SERVER_VER_NAME; no APK is served for
        // 1.1.0, so the request gets 404.
        Intent start = new Intent(app, DownloadService.class).putExtra(Config.SERVER_VER_NAME, "1.1.0");
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        runUntil(() -> !apk.exists());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first notification on record must have the title download_failed.
        assertEquals(app.getString(R.string.download_failed), shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        service.destroy();
    }
}
