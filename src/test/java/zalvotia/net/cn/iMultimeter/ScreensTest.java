/*
 * Checks MainActivity's navigation and the screens that its settings rows open. Bluetooth is
 * granted before the activity is built, so setup does not stop at a permission request. Pages
 * change only through the bottom radio buttons. titled supplies the Config.ACTIVITY_TITLE extra
 * for screens that are built directly rather than reached from a row. DataSamplingActivity stores
 * its rate in SPUtils under SAMPLING_RATE, the key MeterTest sets to change the sampling interval.
 */
package zalvotia.net.cn.iMultimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import zalvotia.net.cn.iMultimeter.act.AboutUsActivity;
import zalvotia.net.cn.iMultimeter.act.DataSamplingActivity;
import zalvotia.net.cn.iMultimeter.act.MainActivity;
import zalvotia.net.cn.iMultimeter.act.SavedFileDescActivity;
import zalvotia.net.cn.iMultimeter.act.base.BaseActivity;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeterLibrary.utils.SPUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's tabs, title and back, the settings rows and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInMeter.preparePhone(app);
        StandInMeter.grantBluetooth(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks a tab, then checks the pager's item and that the title stays the app name on every
     * page. The caller gives the expected visibility of the right title button, true only for the
     * data and graph pages.
     */
    private void assertPage(int tab, int item, boolean saveShown) {
        main.findViewById(tab).performClick();
        MeterTest.idle(10);
        assertEquals(item, ((ViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertEquals(app.getString(R.string.app_name), MeterTest.text(main, R.id.tv_title_middle));
        assertEquals(saveShown, main.findViewById(R.id.rv_title_right).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bottomBarSwitchesPagesAndSwipesDoNot() {
        assertPage(R.id.rb_data, 1, true);
        assertPage(R.id.rb_graph, 2, true);
        assertPage(R.id.rb_setting, 3, false);
        assertPage(R.id.rb_home_page, 0, false);
        // A drag from x 300 to x 10 within 100 ms leaves the pager on item 0, so only the tabs
        // change pages.
        View pager = main.findViewById(R.id.main_view_pager);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 200, 0));
        MeterTest.idle(500);
        assertEquals(0, ((ViewPager) pager).getCurrentItem());
    }

    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWarnsOnceAndExitsOnASecondPressWithinTwoSeconds() {
        // The first back only shows the warning toast. After 2100 ms, past the two-second window,
        // the next back again only warns, and a press right after it finishes the activity.
        back();
        assertEquals(app.getString(R.string.main_back_warnning), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        MeterTest.idle(2100);
        back();
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsRowsOpenTheirScreensWithTheRowAsTitle() {
        String[] items = app.getResources().getStringArray(R.array.Settings_Arr);
        // Icons and target screens are listed in the same order as the Settings_Arr rows they
        // belong to.
        int[] icons = {R.mipmap.data_sampling, R.mipmap.about_us, R.mipmap.setting_file};
        Class<?>[] screens = {DataSamplingActivity.class, AboutUsActivity.class, SavedFileDescActivity.class};
        ListView list = main.findViewById(R.id.lv_settings);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(items[i], MeterTest.text(row, R.id.tv_setting_text));
            // getCreatedFromResId identifies the drawable by the mipmap resource it was loaded
            // from.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.iv_setting_icon)).getDrawable()).getCreatedFromResId());
            row.findViewById(R.id.rv_setting_item).performClick();
            MeterTest.idle(300);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The screen is built from the intent the row started, so the title taken from the row
            // and the back button that finishes the screen are checked as a user would reach them.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(BaseActivity.class), intent).setup().get();
            assertEquals(items[i], MeterTest.text(screen, R.id.tv_title_middle));
            screen.findViewById(R.id.ib_title_left).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    private static Intent titled(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Config.ACTIVITY_TITLE, "T");
    }

    @Test
    public void dataSamplingShowsAndStoresTheRate() {
        ActivityController<DataSamplingActivity> controller =
                Robolectric.buildActivity(DataSamplingActivity.class, titled(DataSamplingActivity.class)).setup();
        DataSamplingActivity screen = controller.get();
        // The rate starts at 60 per minute; the seek bar's maximum shows 120 and 0 gives 1. After
        // pause, reading 1 with a default of 60 shows that pause wrote the value.
        assertEquals("60" + app.getString(R.string.per_minute), MeterTest.text(screen, R.id.tv_show_rate));
        SeekBar bar = screen.findViewById(R.id.sb_sampling_rate);
        bar.setProgress(bar.getMax());
        assertEquals("120" + app.getString(R.string.per_minute), MeterTest.text(screen, R.id.tv_show_rate));
        bar.setProgress(0);
        controller.pause();
        assertEquals(1, SPUtils.get(app, "SAMPLING_RATE", 60));
    }

    @Test
    public void aboutUsShowsTheVersion() {
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class, titled(AboutUsActivity.class)).setup().get();
        assertEquals(app.getString(R.string.version, "1.0.9"), MeterTest.text(screen, R.id.tv_show_version));
    }

    @Test
    public void savedFilesShowsTheIconAndTheShortenedFolder() {
        SavedFileDescActivity screen =
                Robolectric.buildActivity(SavedFileDescActivity.class, titled(SavedFileDescActivity.class)).setup().get();
        Spanned one = (Spanned) ((android.widget.TextView) screen.findViewById(R.id.tv_step_one_desc)).getText();
        ImageSpan[] spans = one.getSpans(0, one.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The single ImageSpan starts right after the first double quote in step one's text, so
        // the icon is placed there.
        assertEquals(one.toString().indexOf('"') + 1, one.getSpanStart(spans[0]));
        // Step three shows the folder from Config.getSDPath shortened to the part from the first
        // "Android" onward.
        String path = Config.getSDPath(app);
        assertEquals(app.getString(R.string.step_three_desc, path.substring(path.indexOf("Android"))),
                MeterTest.text(screen, R.id.tv_step_three_desc));
    }
}
