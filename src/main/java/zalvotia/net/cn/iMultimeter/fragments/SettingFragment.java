/*
 * Lists the setting titles from a string array in a ListView. The adapter gets this fragment as
 * its OnAnimCompleteListener and passes back the tapped position once its animation ends.
 * onAnimComplete then opens the activity for that position and passes along the item's text. As in
 * the home page, the inflated view is cached and detached from its old parent before it is
 * returned.
 */
package zalvotia.net.cn.iMultimeter.fragments;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.act.AboutUsActivity;
import zalvotia.net.cn.iMultimeter.act.DataSamplingActivity;
import zalvotia.net.cn.iMultimeter.act.SavedFileDescActivity;
import zalvotia.net.cn.iMultimeter.adapter.SettingsAdapter;
import zalvotia.net.cn.iMultimeter.fragments.base.MyFragment;
import zalvotia.net.cn.iMultimeter.impl.OnAnimCompleteListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

/**
 * 设置界面
 */
public class SettingFragment extends MyFragment implements View.OnClickListener, OnAnimCompleteListener {
    private View view;
    private ListView lv_settings;// 列表
    private String[] settingItems;// 其中的item,里面是资源


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_settting, container, false);
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // initDatas must run before initViews, because the adapter is built from settingItems.
        initDatas();
        initViews();
        initEvents();
        return view;
    }


    private void initDatas() {
        // getActivity is non-null here because onCreateView runs only while the fragment is
        // attached.
        settingItems = getActivity().getResources().getStringArray(R.array.Settings_Arr);
    }


    private void initViews() {
        lv_settings = view.findViewById(R.id.lv_settings);
        // A new adapter is built on each onCreateView, and it reports taps back through
        // onAnimComplete.
        lv_settings.setAdapter(new SettingsAdapter(getActivity(), settingItems, this));
    }


    /**
     * 为每个item添加点击事件
     *
     * @param pos
     */
    @Override
    public void onAnimComplete(int pos) {
        // pos indexes Settings_Arr: 0 opens data sampling, 1 opens about us and 2 opens the saved
        // files description. Any other position is ignored, so new items need a case here.
        switch (pos) {
            case 0:
                // The array entry at pos is passed along as the second argument, so titles follow
                // the order of Settings_Arr.
                openActivity(DataSamplingActivity.class, settingItems[pos]);
                break;

            case 1:
                openActivity(AboutUsActivity.class, settingItems[pos]);
                break;

            case 2:
                openActivity(SavedFileDescActivity.class, settingItems[pos]);
                break;
        }
    }


    private void initEvents() {
    }


    @Override
    public void onClick(View v) {

    }


    @Override
    protected void visible() {
    }


    @Override
    protected void inVisible() {
    }
}
