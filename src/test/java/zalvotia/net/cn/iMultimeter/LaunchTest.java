/*
 * Checks the app's start-up path: the launcher intent names WelcomeActivity, which after a delay
 * starts MainActivity and finishes itself, and MainActivity then opens on the home tab with the
 * app name as its title. Each test starts from the application prepared in setUp by
 * StandInMeter.preparePhone, and time moves only through the main looper's idleFor.
 */
package zalvotia.net.cn.iMultimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import zalvotia.net.cn.iMultimeter.act.MainActivity;
import zalvotia.net.cn.iMultimeter.act.WelcomeActivity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInMeter.preparePhone(app);
    }

    @Test
    public void splashOpensMainWithHomeTab() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Idling 2900 ms and then 200 ms more brackets the switch: nothing has started at 2.9 s
        // but MainActivity has by 3.1 s, so the splash delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(R.id.rb_home_page, ((RadioGroup) main.findViewById(R.id.rg_nav)).getCheckedRadioButtonId());
        assertEquals(app.getString(R.string.app_name), ((TextView) main.findViewById(R.id.tv_title_middle)).getText().toString());
    }

    @Test
    public void backOnSplashCancelsTheSwitch() {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Back pressed before the delay runs out must cancel the pending switch, so even after 4
        // s, well past that window, no activity has been started.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
