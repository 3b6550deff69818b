/*
 * Describes where saved files are stored. In the first step's text, an icon is drawn over one
 * character. The third step's text is filled with the save folder, shortened to start at its
 * "Android" or "Download" segment. The title comes from the intent extra, which is read before the
 * views are built, and the title's left button closes the screen.
 */
package zalvotia.net.cn.iMultimeter.act;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.act.base.BaseActivity;
import zalvotia.net.cn.iMultimeter.utils.Config;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

/**
 * 相关信息：存储文件描述
 *
 */

public class SavedFileDescActivity extends BaseActivity implements View.OnClickListener {

    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDatas();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_saved_info_desc);
        setActivityTitle(this, R.mipmap.back, title, false);
        TextView tv_step_one_desc = findViewById(R.id.tv_step_one_desc);
        ImageSpan imageSpan = new ImageSpan(this, R.mipmap.file_ic);
        String sourceString= getResources().getString(R.string.step_one_desc);
        SpannableString spannableString = new SpannableString(sourceString);
        // The icon covers the single character right after the first double quote. For example, in
        // ab"X"c the quote is at index 2, so indices 3 to 4 are covered. With no quote, indexOf
        // gives -1 and the icon covers index 0.
        spannableString.setSpan(imageSpan, sourceString.indexOf("\"")+1, sourceString.indexOf("\"")+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv_step_one_desc.setText(spannableString);
        TextView tv_step_three_desc = findViewById(R.id.tv_step_three_desc);
        String path = Config.getSDPath(this);
        // "Android" is checked before "Download", so a path containing both is cut at "Android". A
        // path containing neither is shown in full.
        if (path.contains("Android")) {
            path = path.substring(path.indexOf("Android"));
        } else if (path.contains("Download")) {
            path = path.substring(path.indexOf("Download"));
        }
        tv_step_three_desc.setText(getString(R.string.step_three_desc, path));
    }

    private void initDatas() {
        title = getIntent().getStringExtra(Config.ACTIVITY_TITLE);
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
