/*
 * Drives MainActivity the way the running app does. Readings arrive as broadcasts, and pages
 * change through the bottom tabs. Exports start from the title's right button and the save popup.
 * Some work runs off the main thread, so waitFor polls while idling the main looper. shared maps
 * the chooser's content Uri back to a file in Config.getSDPath.
 */
package zalvotia.net.cn.iMultimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import zalvotia.net.cn.iMultimeter.act.MainActivity;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeterLibrary.entity.BleData;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The readings list, the save choice, and the Excel, text and graph exports with their shares,
 * driven through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private Application app;
    private MainActivity main;

    /** FileProvider keeps its roots for the process; each test has its own external files dir. */
    static void clearFileProviderRoots() throws Exception {
        // The cache is a static field, hence get(null). If FileProvider renamed the field,
        // getDeclaredField would throw and every test would fail in setUp.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // This runs before the activity is built, so the first getUriForFile reads the roots for
        // this test's files dir.
        clearFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        StandInMeter.preparePhone(app);
        StandInMeter.grantBluetooth(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each test starts after a reset. The Excel test relies on this when its first export
        // finds no data.
        MeterTest.tap(main, R.id.rv_reset);
    }

    /** A reading as MultimeterService broadcasts it. */
    private void deliver(String data, String... flags) {
        // The action and extra keys must match the ones MainActivity's receiver reads. The flags
        // travel as a String ArrayList.
        app.sendBroadcast(new Intent("zalvotia.net.cn.BROADCAST_DATAS")
                .putExtra("zalvotia.net.cn.EXTRA_DATA", data)
                .putStringArrayListExtra("zalvotia.net.cn.EXTRA_TYPE", new ArrayList<>(Arrays.asList(flags))));
        // The receiver runs on the main looper. Without idle, the asserts would see the list
        // before the reading arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void page(int tab) {
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times, 25 ms apart, which is about 10 s. Each pass idles the main looper so
     * work posted from a background thread gets to run. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The save popup's root, while it shows. */
    private static View popup() {
        // The popup is its own window, outside the activity's view tree. WindowManagerGlobal lists
        // every window root, and isShown makes a hidden root count as absent.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.isShown() && view.findViewById(R.id.rv_save_excel) != null) {
                return view;
            }
        }
        return null;
    }

    /** Waits for the share chooser and returns the file its ACTION_SEND carries. */
    private File shared(String type) throws InterruptedException {
        // peek leaves the chooser queued for getNextStartedActivity below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(app.getString(R.string.measure_record), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority must match the one FileProvider7 uses: the package name plus
        // ".fileprovider".
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        // Assumes the exported file sits directly in the export folder, named by the Uri's last
        // segment.
        File file = new File(Config.getSDPath(app), uri.getLastPathSegment());
        assertTrue(file.exists());
        return file;
    }

    @Test
    public void readingsBecomeRows() {
        // A fresh activity that is recreated before use, so the receiver must work in the instance
        // that survives recreation.
        main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        deliver("1.234", "DC", "AUTO", "V");
        deliver("L", "MINUS", "DC", "V");
        deliver("012.30", "MINUS", "m", "V");
        // A reading with only HOLD adds no row, so four broadcasts give three rows.
        deliver("5", "HOLD");
        ListView list = main.findViewById(R.id.lv_show_data);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("3", ((TextView) row.findViewById(R.id.tv_data_index)).getText().toString());
        // "012.30" with MINUS shows "-12.3": the leading and trailing zeros go, and the flag
        // becomes a sign. Non-numeric "L" likewise becomes "-L".
        assertEquals("-12.3", ((TextView) row.findViewById(R.id.tv_data_value)).getText().toString());
        assertEquals(app.getString(R.string.dcv_mv), ((TextView) row.findViewById(R.id.tv_data_type)).getText().toString());
        assertEquals("-L", ((BleData) list.getAdapter().getItem(1)).getValue());
        deliver("0", "OHM");
        deliver("1", "MINUS", "OHM");
        // After the readings switch to ohms, the maximum covers only the ohm readings. 0 beats -1,
        // and the earlier 1.234 V is no longer counted.
        assertEquals("0.0", MeterTest.text(main, R.id.tv_max));
    }

    @Test
    public void saveChoiceShowsUnderTheTitleAndATouchElsewhereClosesIt() {
        page(R.id.rb_data);
        MeterTest.tap(main, R.id.rv_title_right);
        assertNotNull(popup());
        long now = SystemClock.uptimeMillis();
        // A down touch at (5, 5), away from the popup, must close it.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup());
    }

    @Test
    public void excelExportHoldsHeaderAndRowsAndIsShared() throws Exception {
        page(R.id.rb_data);
        MeterTest.tap(main, R.id.rv_title_right);
        popup().findViewById(R.id.rv_save_excel).performClick();
        MeterTest.idle(300);
        // An export with no readings shows no_data and starts no share.
        assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        deliver("1.234", "DC", "AUTO", "V");
        deliver("0.5", "AC", "V");
        MeterTest.tap(main, R.id.rv_title_right);
        popup().findViewById(R.id.rv_save_excel).performClick();
        MeterTest.idle(300);
        File file = shared("*/*");
        assertTrue(file.getName().endsWith(".xls"));
        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        assertEquals(Arrays.asList("id", "value", "type", "time"),
                Arrays.asList(cells(sheet, 0)));
        // Row 2 holds the second reading: its number, its value and the ac-volt label. The time
        // column is left out because it changes between runs.
        assertEquals(Arrays.asList("2", "0.5", app.getString(R.string.acv_v)),
                Arrays.asList(cells(sheet, 2)).subList(0, 3));
        // One header row plus one row per reading.
        assertEquals(3, sheet.getRows());
        book.close();
    }

    /**
     * One row's cell contents as text, across every column of the sheet.
     */
    private static String[] cells(Sheet sheet, int row) {
        String[] result = new String[sheet.getColumns()];
        for (int i = 0; i < result.length; i++) {
            result[i] = sheet.getCell(i, row).getContents();
        }
        return result;
    }

    @Test
    public void textExportWritesALinePerReadingAndClosesTheProgress() throws Exception {
        deliver("1.234", "DC", "AUTO", "V");
        deliver("2", "OHM");
        page(R.id.rb_data);
        MeterTest.tap(main, R.id.rv_title_right);
        popup().findViewById(R.id.rv_save_txt).performClick();
        MeterTest.idle(300);
        File file = shared("*/*");
        assertTrue(file.getName().endsWith(".txt"));
        ListView list = main.findViewById(R.id.lv_show_data);
        // The file must hold exactly one printLine per listed reading, numbered from 1, in list
        // order.
        assertEquals(Arrays.asList(((BleData) list.getAdapter().getItem(0)).printLine(1),
                ((BleData) list.getAdapter().getItem(1)).printLine(2)), Files.readAllLines(file.toPath()));
        // The progress dialog shown during the export must be closed afterwards.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedSaveShowsSaveFailed() throws Exception {
        deliver("1.234", "DC", "AUTO", "V");
        File folder = new File(Config.getSDPath(app));
        deleteTree(folder);
        // A plain file now stands where the export folder was, so writing the export inside it
        // fails.
        assertTrue(folder.createNewFile());
        main.getStoragePermission(1);
        // The failure is reported asynchronously, so the test polls for the toast.
        waitFor(() -> app.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Removing the file restores the folder path for later tests.
        assertTrue(folder.delete());
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a non-empty
     * directory.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void graphPlotsReadingsAndExportsAPng() throws Exception {
        page(R.id.rb_graph);
        // The chart is one per process: an ohm reading and a reset leave it on ohms, so the volt
        // readings below start a new unit on a just-reset chart, whatever ran before.
        deliver("2", "OHM");
        MeterTest.tap(main, R.id.rv_reset);
        MeterTest.tap(main, R.id.rv_title_right);
        // Exporting an empty chart shows no_data instead of sharing.
        assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

        deliver("1.234", "DC", "AUTO", "V");
        deliver("3.5", "MINUS", "DC", "V");
        assertEquals(2, MeterTest.graph(main).getItemCount());
        // The MINUS flag makes the second point -3.5.
        assertEquals(-3.5, MeterTest.graph(main).getY(1), 0);
        MeterTest.tap(main, R.id.rv_title_right);
        File file = shared("image/*");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The shared file must decode as an image with a non-zero size.
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(png);
        assertTrue(png.getWidth() > 0 && png.getHeight() > 0);
    }
}
