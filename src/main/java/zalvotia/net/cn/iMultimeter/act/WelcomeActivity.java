/*
 * Shows a full-screen splash image for three seconds, then opens MainActivity and finishes itself.
 * Glide loads the image while skipping both its memory cache and its disk cache. Pressing back
 * during the splash removes the pending switch, so the main screen does not open after the user
 * has left.
 */
package zalvotia.net.cn.iMultimeter.act;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.act.base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class WelcomeActivity extends BaseActivity {


    /**
     * The duration is in milliseconds and is passed to postDelayed.
     */
    private static final int SPLASH_DURATION = 3000;

    private Handler handler =new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        ImageView ivContent = findViewById(R.id.iv_content);
        Glide.with(this).load(R.mipmap.start).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivContent);
        handler.postDelayed(toMainRunnable,SPLASH_DURATION);
    }

    private Runnable toMainRunnable = new Runnable() {
        @Override
        public void run() {
            toMain();
        }
    };

    private void toMain() {
        Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing here takes the splash off the back stack, so pressing back in MainActivity
        // does not return to it.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Without removing the runnable, toMain would still fire after back and start MainActivity
        // anyway.
        handler.removeCallbacks(toMainRunnable);
        super.onBackPressed();
    }
}
