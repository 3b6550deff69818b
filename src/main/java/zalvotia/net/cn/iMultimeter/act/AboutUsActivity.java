/*
 * Shows the about screen with a back button in the title bar and the app's version. onCreate reads
 * the data first and builds the views second, because initViews uses both fields. Tapping the
 * title's left button closes the screen.
 */
package zalvotia.net.cn.iMultimeter.act;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.act.base.BaseActivity;
import zalvotia.net.cn.iMultimeter.utils.AppUtils;
import zalvotia.net.cn.iMultimeter.utils.Config;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen. Its title comes from the launching intent's Config.ACTIVITY_TITLE extra, and the
 * version text comes from AppUtils.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    private String title;
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDatas();
        initViews();
    }

    private void initDatas() {
        title = getIntent().getStringExtra(Config.ACTIVITY_TITLE);
        version=AppUtils.getVersionName(this);
    }

    private void initViews() {
        setContentView(R.layout.activity_about_us);
        setActivityTitle(this, R.mipmap.back, title, false);
        ((TextView)findViewById(R.id.tv_show_version)).setText(String.format(getResources().getString(R.string.version),version));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_title_left:
                finish();
                break;
        }
    }
}
