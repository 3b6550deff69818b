/*
 * Hosts four pages (home, data, graph, settings) in a pager kept in step with a radio group, and
 * relays Bluetooth meter events to them. onCreate either warns that BLE is unsupported, runs an
 * update check whose callbacks later call initBLE, or calls initBLE directly. The permission
 * callbacks then start a scan or a save. Readings arriving in onGetData get one timestamp and go
 * to the home, data and graph listeners, which onAttachFragment captures as those fragments
 * attach. A disconnect or Bluetooth turning back on schedules a rescan one second later, and
 * onDestroy cancels that, stops scanning and disconnects.
 */
package zalvotia.net.cn.iMultimeter.act;

import zalvotia.net.cn.RippleEffect.RippleView;
import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.act.base.PermissionsCheckActivity;
import zalvotia.net.cn.iMultimeter.adapter.TabPagerAdapter;
import zalvotia.net.cn.iMultimeter.fragments.DataFragment;
import zalvotia.net.cn.iMultimeter.fragments.GraphFragment;
import zalvotia.net.cn.iMultimeter.fragments.HomePageFragment;
import zalvotia.net.cn.iMultimeter.fragments.SettingFragment;
import zalvotia.net.cn.iMultimeter.fragments.base.MyFragment;
import zalvotia.net.cn.iMultimeter.impl.OnDataSaveListener;
import zalvotia.net.cn.iMultimeter.impl.OnFragListener;
import zalvotia.net.cn.iMultimeter.impl.OnGetDataListener;
import zalvotia.net.cn.iMultimeter.impl.OnGraphDataListener;
import zalvotia.net.cn.iMultimeter.permission.CheckBluetoothPermissionUtils;
import zalvotia.net.cn.iMultimeter.utils.ProductUtils;
import zalvotia.net.cn.iMultimeter.utils.ScreenUtils;
import zalvotia.net.cn.iMultimeter.utils.UpdateUtils;
import zalvotia.net.cn.iMultimeter.views.NoScrollViewPager;
import zalvotia.net.cn.iMultimeter.views.SaveDataPopWindow;
import zalvotia.net.cn.iMultimeterLibrary.bleprofile.BleProfileService;
import zalvotia.net.cn.iMultimeterLibrary.multimeter.MultimeterManager;
import zalvotia.net.cn.iMultimeterLibrary.multimeter.MultimeterService;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;
import zalvotia.net.cn.iMultimeterLibrary.utils.ParseData;
import zalvotia.net.cn.iMultimeterLibrary.utils.T;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 相关信息：主页
 *
 */
public class MainActivity extends PermissionsCheckActivity implements View.OnClickListener, OnFragListener,
        RippleView.OnRippleCompleteListener, UpdateUtils.OnUpdateListener {
    private static final String TAG = "MainActivity";
    private RadioGroup rg_nav;
    /**
     * This is the index of the visible page, updated by the page listener. save reads it to decide
     * what to store.
     */
    private int currentItem = 0;
    private NoScrollViewPager main_view_pager;
    /**
     * Pages are in pager order: 0 home, 1 data, 2 graph, 3 settings. setNavItemAndTitle and the
     * radio listener both rely on this order.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private TabPagerAdapter adapter;
    private HomePageFragment homePageFragment;
    private DataFragment dataFragment;
    private GraphFragment graphFragment;
    private SettingFragment settingFragment;
    private SaveDataPopWindow popWindow;
    private Handler mHandler = new Handler();
    /**
     * The three listeners stay null until the matching fragment attaches, which is why most uses
     * check for null.
     */
    private OnGetDataListener onGetDataListener;
    private OnDataSaveListener onDataSaveListener;
    private OnGraphDataListener onGraphDataListener;
    private MultimeterService.MultimeterBinder mBinder;
    /**
     * The count is only ever 0 or 1, and it returns to 0 two seconds after the first press.
     */
    private int mBackKeyPressedTimes = 0;//按下返回键的次数
    /**
     * onDeviceConnected sets this flag and onDeviceDisconnected clears it. onResume reads it to
     * choose between scanning again and telling the home page again that a device is connected.
     */
    private boolean isDeviceConnected;
    private UpdateUtils updateUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureBLESupported()) {
            T.showShort(this, R.string.ble_not_supported);
        } else if (ProductUtils.NEED_UPDATE) {
            // whetherUpdate and onDialogDismiss run initBLE once the check is done.
            UpdateUtils.getUpdateUtils(this, this).checkUpdate();
        } else {
            initBLE();
        }
        initData();
        initFragments();
        initViews();
        initEvents();
        L.e("MainActivity", "屏幕宽度：" + ScreenUtils.getScreenWidth(this));
        L.e("MainActivity", "屏幕高度：" + ScreenUtils.getScreenHeight(this));
        // This registration is paired with unregisterReceiver in onDestroy.
        registerReceiver(gpsReceiver, makeFilter());
    }

    @Override
    public void onBluePermissionsOk() {
        startScan();
    }

    @Override
    public void onStorePermissionsOk() {
        saveFile();
    }

    private void initData() {
        updateUtils = UpdateUtils.getUpdateUtils(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume with Bluetooth permission granted, the activity scans when no device is
        // connected, or otherwise re-notifies the home page of the connection.
        if (CheckBluetoothPermissionUtils.checkPermissionIsOk(this)){
            if (!isDeviceConnected) {
                onBluePermissionsOk();
            } else {
                if (onGetDataListener != null) {
                    onGetDataListener.onDeviceConnected();
                }

            }
        }
    }

    @Override
    public void whetherUpdate(Map<Boolean, Map<String, String>> map) {
        // Each entry's key says whether an update is needed. A true key downloads using that
        // entry's value, while a false key or an empty map goes on to initBLE. runOnUiThread keeps
        // initBLE on the main thread whichever thread delivers this callback.
        if (!map.isEmpty()) {
            for (Map.Entry<Boolean, Map<String, String>> entry : map.entrySet()) {
                L.e(TAG, "是否需要升级：" + entry.getKey());
                if (entry.getKey()) {
                    updateUtils.downloadApk(entry.getValue());
                } else {
                    runOnUiThread(this::initBLE);
                }
            }
        } else {
            runOnUiThread(this::initBLE);
        }
    }

    @Override
    public void showDialog(int state, String localVersionStr, String newVersionStr) {
        // The dialog is skipped while the activity is finishing, so it is never shown on a closing
        // window.
        if (!isFinishing()) {
            updateUtils.createTipDialog(state, localVersionStr, newVersionStr, this).show();
        }
    }

    @Override
    public void onDialogDismiss() {
        initBLE();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        L.e(TAG, "onAttachFragment");
        super.onAttachFragment(childFragment);
        // The attaching fragment itself, as on a re-creation the pages saved before are restored
        // during super.onCreate, before initFragments.
        if (childFragment instanceof GraphFragment) {
            onGraphDataListener = (GraphFragment) childFragment;
        } else if (childFragment instanceof DataFragment) {
            onDataSaveListener = (DataFragment) childFragment;
        } else if (childFragment instanceof HomePageFragment) {
            onGetDataListener = (HomePageFragment) childFragment;
        }
    }

    /**
     * initBLE only requests Bluetooth permissions. The scan itself starts from the
     * onBluePermissionsOk callback.
     */
    private void initBLE() {
        initBluePermissions();
    }

    //储存文件
    private void saveFile() {
        // typeSaveFile is one of MyFragment's TYPE_SAVE_ kinds. getStoragePermission sets it, and
        // any other value, including the initial -1, saves nothing.
        if (typeSaveFile == MyFragment.TYPE_SAVE_IMG) {
            // Each branch checks its listener because the target fragment may not have attached
            // yet, in which case the save silently does nothing.
            if (onGraphDataListener != null) {
                onGraphDataListener.saveGraph();
            }
        } else if (typeSaveFile == MyFragment.TYPE_SAVE_EXCEL) {
            if (onDataSaveListener != null) {
                onDataSaveListener.saveExcel();
            }
        } else if (typeSaveFile == MyFragment.TYPE_SAVE_TEXT) {
            if (onDataSaveListener != null) {
                onDataSaveListener.saveText();
            }
        }
    }

    private void initFragments() {
        homePageFragment = new HomePageFragment();
        dataFragment = new DataFragment();
        graphFragment = new GraphFragment();
        settingFragment = new SettingFragment();
        fragmentList.add(homePageFragment);
        fragmentList.add(dataFragment);
        fragmentList.add(graphFragment);
        fragmentList.add(settingFragment);
    }

    private void initViews() {
        setContentView(R.layout.activity_main);
        rg_nav = findViewById(R.id.rg_nav);
        main_view_pager = findViewById(R.id.main_view_pager);
        adapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList);
        main_view_pager.setAdapter(adapter);
        // A limit of 4 covers the three other pages, so every page's fragment stays created while
        // another page is shown.
        main_view_pager.setOffscreenPageLimit(4);
    }

    private void initEvents() {
        main_view_pager.setOnPageChangeListener(new MainOnPageChangeListener());
        rg_nav.setOnCheckedChangeListener(new MainOnCheckedChangeListener());
        // Checking the radio button fires onCheckedChanged, which sets the pager to the page it is
        // already on, so the start page stays at 0.
        setNavItemAndTitle(currentItem);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onReset() {
        // A reset clears both the data page and the graph page. The home page is not reset.
        if (onDataSaveListener != null) {
            onDataSaveListener.reset();
        }
        if (onGraphDataListener != null) {
            onGraphDataListener.reset();
        }
    }

    @Override
    public void onSaveExcel() {//保存表格/文本
        if (onDataSaveListener != null) {
            onDataSaveListener.saveExcel();
        }
    }

    @Override
    public void onSaveTxt() {
        if (onDataSaveListener != null) {
            onDataSaveListener.saveText();
        }
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Only the ripple on the title's right button triggers a save. Other ripples are ignored.
        if (rippleView.getId() == R.id.rv_title_right) {
            save();
        }
    }

    private class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            setNavItemAndTitle(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Checking a button triggers MainOnCheckedChangeListener, which sets the pager to this same
     * position, so the two listeners settle without looping. The title's last argument is true
     * only on pages 1 and 2, the two pages where save acts.
     */
    public void setNavItemAndTitle(int position) {
        switch (position) {
            case 0:
                rg_nav.check(R.id.rb_home_page);
                //设置标题
                setActivityTitle(this, 0, R.string.app_name, false);
                break;
            case 1:
                rg_nav.check(R.id.rb_data);
                setActivityTitle(this, 0, R.string.app_name, true);
                break;
            case 2:
                rg_nav.check(R.id.rb_graph);
                setActivityTitle(this, 0, R.string.app_name, true);
                break;
            case 3:
                rg_nav.check(R.id.rb_setting);
                setActivityTitle(this, 0, R.string.app_name, false);
                break;
        }
    }

    /**
     * Triggered by the ripple on rv_title_right. Page 1 offers the table or text export in the
     * popup, page 2 saves the graph, and other pages do nothing.
     */
    public void save() {
        //点击储存按钮
        switch (currentItem) {
            case 1:
                showPopupView();
                break;
            case 2:
                if (onGraphDataListener != null) {
                    onGraphDataListener.saveGraph();
                }
                break;
        }
    }

    private class MainOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            L.e(TAG, "onCheckedChanged-----");
            switch (checkedId) {
                case R.id.rb_home_page:
                    // When the page changes, setCurrentItem leads to onPageSelected, which updates
                    // currentItem and the title.
                    main_view_pager.setCurrentItem(0);
                    break;
                case R.id.rb_data:
                    main_view_pager.setCurrentItem(1);
                    break;
                case R.id.rb_graph:
                    main_view_pager.setCurrentItem(2);
                    break;
                case R.id.rb_setting:
                    main_view_pager.setCurrentItem(3);
                    break;
            }
        }
    }

    private void showPopupView() {
        // The popup is created on first use and reused after that. A second tap while it is
        // showing dismisses it instead of reopening it.
        if (popWindow == null) {
            popWindow = new SaveDataPopWindow(this, this);
        }
        if (popWindow.isShowing()) {
            popWindow.dismiss();
        } else {
            // The x offset is the screen width minus the popup width, so a 1080 px screen and a
            // 400 px popup give an offset of 680 px below the title bar.
            popWindow.showAsDropDown(findViewById(R.id.activity_title), ScreenUtils.getScreenWidth(this) - popWindow.getWidth(), 0);
        }
    }

    @Override
    protected void bluetoothTurningOff() {
        super.bluetoothTurningOff();
        L.e(TAG, "bluetoothTurningOff");
        stopScan();
        if (null != mBinder) {
            mBinder.disconnect();
        }
    }

    @Override
    protected void bluetoothStateOn() {
        super.bluetoothStateOn();
        L.e(TAG, "bluetoothStateOn");
        // The rescan waits one second after Bluetooth reports it is on. onDestroy removes this
        // runnable if it is still pending.
        mHandler.postDelayed(reScanRunnable, 1000);
    }


    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A change to the location providers re-runs initBLE, which asks for permissions again
            // and so can restart scanning.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                initBLE();
            }
        }
    };


    @Override
    protected void onGetData(String data, List states) {
        // One timestamp from ParseData.getTime is shared by all three pages, so the same reading
        // lines up across home, data and graph.
        if (onGetDataListener != null) {
            String time = ParseData.getTime();
            onGetDataListener.onGetData(data, states, time);
            onDataSaveListener.onGetData(data, states, time);
            onGraphDataListener.onGetData(data, states, time);
            L.e(TAG, "数据是：" + data);
            L.e(TAG, "状态是：" + states.toString());
        }
    }

    @Override
    protected void onServiceBinded(BleProfileService.LocalBinder binder) {
        // The binder is cast to MultimeterBinder and kept so that bluetoothTurningOff and
        // onDestroy can disconnect through it.
        mBinder = (MultimeterService.MultimeterBinder) binder;
    }

    @Override
    public void onDeviceConnected() {
        isDeviceConnected = true;
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        isDeviceConnected = false;
        if (onGetDataListener != null) {
            onGetDataListener.onDeviceDisconnected();
        }
        // After each disconnect a scan is retried one second later, using the same runnable as
        // bluetoothStateOn.
        mHandler.postDelayed(reScanRunnable, 1000);
    }

    @Override
    protected void onIndicationSuccess() {
        super.onIndicationSuccess();
        if (onGetDataListener != null) {
            // The home page is told about the connection only once indications succeed, not in
            // onDeviceConnected.
            onGetDataListener.onDeviceConnected();
        }
    }

    private Runnable reScanRunnable = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(gpsReceiver);
        L.e(TAG, "MainActivity onDestroy");
        // The pending rescan is removed so it cannot start a scan after the activity is gone.
        mHandler.removeCallbacks(reScanRunnable);
        stopScan();
        if (null != mBinder) {
            mBinder.disconnect();
        }
        MultimeterManager.getMultimeterManager().setStarted(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows a warning and arms a two-second reset. A second press within
        // those two seconds finishes the activity. Returning true consumes the key in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBackKeyPressedTimes == 0) {
                T.showShort(this, getString(R.string.main_back_warnning));
                mBackKeyPressedTimes = 1;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mBackKeyPressedTimes = 0;
                    }
                }, 2000);
            } else {
                this.finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the popup is showing, any touch only dismisses it and is consumed, so the touch
        // never reaches the views underneath.
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * This holds one of MyFragment's TYPE_SAVE_ kinds, set by getStoragePermission and read later
     * by saveFile.
     */
    private int typeSaveFile = -1;

    /**
     * The kind is recorded before permissions are requested, because onStorePermissionsOk calls
     * saveFile, which reads typeSaveFile.
     */
    public void getStoragePermission(int type) {
        typeSaveFile = type;
        initStorePermissions();
    }
}
