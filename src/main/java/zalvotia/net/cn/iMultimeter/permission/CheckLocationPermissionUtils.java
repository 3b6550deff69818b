/*
 * Gets fine and coarse location permission, then makes sure a location provider is on. The
 * constructor builds a CheckPermissionUtils and attaches a headless PermissionRequestFragment to
 * the activity. After the grant, checkPermissions hands the listener to the fragment. If neither
 * GPS nor network location is enabled, it shows a hint whose confirm button opens location
 * settings through LocationDialogListener. On return the fragment re-checks: while location stays
 * off it shows the hint again via LocationFragmentDialogListener, and otherwise it calls the
 * listener with its stored permissions.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.dialog.HintDataDialogFragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * 授权工具类
 *
 */
public class CheckLocationPermissionUtils {

    private CheckPermissionUtils mCheckPermissionUtils;
    private String[] LOCATION_PERMISSION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Package-private so that LocationDialogListener can reach it and open the settings screen.
     */
    PermissionRequestFragment mPermissionRequestFragment;
    private AppCompatActivity mActivity;
    private Context mContext;

    public CheckLocationPermissionUtils(AppCompatActivity activity) {
        this.mActivity = activity;
        mContext = activity;
        initPermissions();
    }

    /**
     * An exception can leave mCheckPermissionUtils or the fragment null. checkPermissions then
     * returns without calling the listener, or the success callback returns early.
     */
    private void initPermissions() {
        try {
            String[] permission = LOCATION_PERMISSION;
            String permissionDescription = mContext.getString(R.string.open_local_permission);
            mPermissionRequestFragment = new PermissionRequestFragment(mActivity, LOCATION_PERMISSION);
            mCheckPermissionUtils = new CheckPermissionUtils(mActivity, permission, permissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPermissions(OnPermissionListener listener) {
        if (mCheckPermissionUtils == null) {
            return;
        }
        mCheckPermissionUtils.requestPermission(permission -> {
            if (mPermissionRequestFragment == null) {
                return;
            }
            // Set before the check, so the fragment can report success after the settings screen
            // closes.
            mPermissionRequestFragment.setOnPermissionListener(listener);
            if (!mPermissionRequestFragment.isLocServiceEnable(mContext)) {
                HintDataDialogFragment.newInstance()
                        .setTitle(mContext.getString(R.string.deactivate_tips_title))
                        .setContent(mContext.getString(R.string.open_location), true)
                        .setOnDialogListener(new LocationDialogListener(this))
                        .show(mActivity.getSupportFragmentManager());
            } else {
                // Location is already on, so success is reported at once with the permissions just
                // granted.
                if (listener != null) {
                    listener.onPermissionsSuccess(permission);
                }
            }
        });
    }

    public static class PermissionRequestFragment extends Fragment {

        private OnPermissionListener mOnPermissionListener;
        private ActivityResultLauncher<Intent> mActivityResultLauncher;
        private Context mContext;
        private boolean mStartLocation = false;
        private String[] mPermissions;

        /**
         * Lets the framework re-create the fragment. Such an instance is not attached by this code
         * and has null mPermissions.
         */
        public PermissionRequestFragment() {

        }

        /**
         * Container id 0 attaches the fragment with no view, and executePendingTransactions
         * performs the add now rather than later.
         */
        public PermissionRequestFragment(AppCompatActivity activity, String[] permission) {
            if (!isAdded() && activity != null) {
                activity.getSupportFragmentManager().beginTransaction().add(0, this).commitAllowingStateLoss();
                activity.getSupportFragmentManager().executePendingTransactions();
            }
            mPermissions = permission;
        }

        public void setOnPermissionListener(OnPermissionListener listener) {
            mOnPermissionListener = listener;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = getContext();
            initLocationActivity();
        }

        // 开启GPS/网络定位设置页面
        private void initLocationActivity() {
            // The callback ignores the result and re-reads provider state, so the hint and the
            // settings screen repeat until location is on or the hint is cancelled.
            mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (!isLocServiceEnable(mContext)) {
                            // 开启定位权限
                            HintDataDialogFragment.newInstance()
                                    .setTitle(mContext.getString(R.string.deactivate_tips_title))
                                    .setContent(mContext.getString(R.string.open_location), true)
                                    .setOnDialogListener(new LocationFragmentDialogListener(this))
                                    .show(getChildFragmentManager());
                        } else {
                            if (mOnPermissionListener != null) {
                                mOnPermissionListener.onPermissionsSuccess(mPermissions);
                            }
                        }
                    });
            // A startLocationActivity call made before onCreate found no launcher and only set the
            // flag, so the launch happens here instead.
            if (mStartLocation) {
                startLocationActivity();
            }

        }

        final void startLocationActivity() {
            mStartLocation = true;
            if (mActivityResultLauncher != null) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivityResultLauncher.launch(intent);
            }
        }

        /**
         * Returns true if either GPS or network location is enabled.
         */
        public boolean isLocServiceEnable(Context context) {
            LocationManager locationManager
                    = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            //gps定位
            //网络定位
            return gps || network;
        }

    }
}
