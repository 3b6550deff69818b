/*
 * Requests what Bluetooth use needs, chosen by OS level: from API S (Android 12) the three
 * Bluetooth runtime permissions, and below it fine location plus an enabled location provider. The
 * constructor builds a CheckPermissionUtils for the chosen set and, below S only, attaches a
 * headless PermissionRequestFragment to the activity. checkPermissions asks for the set. Below S,
 * once it is granted, it checks whether GPS or network location is on and, if not, shows a hint
 * whose confirm button opens location settings. On return the fragment re-checks, showing the hint
 * again while location is off, and otherwise reporting success to the listener stored in the
 * fragment.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.dialog.HintDataDialogFragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class CheckBluetoothPermissionUtils {

    /**
     * Runtime set asked for below API S.
     */
    private static final String[] LOCATION_PERMISSION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Runtime set asked for from API S on.
     */
    private static final String[] BLUETOOTH_PERMISSION = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Non-null only below API S. The pre-S success path returns quietly when it is null.
     */
    private PermissionRequestFragment mPermissionRequestFragment;
    private CheckPermissionUtils mCheckPermissionUtils;
    private Context mContext;
    private AppCompatActivity mActivity;

    public CheckBluetoothPermissionUtils(AppCompatActivity activity) {
        this.mActivity = activity;
        mContext = activity;
        initPermissions();
    }

    /**
     * Any exception leaves mCheckPermissionUtils null, after which checkPermissions does nothing
     * and never calls the listener.
     */
    private void initPermissions() {
        try {
            String[] permission;
            String permissionDescription;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permission = BLUETOOTH_PERMISSION;
                permissionDescription = mContext.getString(R.string.request_permission_bluetooth);
            } else {
                permissionDescription = mContext.getString(R.string.open_local_permission);
                permission = LOCATION_PERMISSION;
                mPermissionRequestFragment = new PermissionRequestFragment(mActivity, permission);
            }
            mCheckPermissionUtils = new CheckPermissionUtils(mActivity, permission, permissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPermissions(OnPermissionListener listener) {
        if (mCheckPermissionUtils == null) {
            return;
        }
        // From S the caller's listener is passed straight through, and no location-service check
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mCheckPermissionUtils.requestPermission(listener);
        } else {
            mCheckPermissionUtils.requestPermission(new OnPermissionListener() {
                @Override
                public void onPermissionsSuccess(String[] permission) {
                    if (mPermissionRequestFragment == null) {
                        return;
                    }
                    // Stored before any dialog, so the fragment can report success after the user
                    // comes back from the settings screen.
                    mPermissionRequestFragment.setOnPermissionListener(listener);
                    if (!mPermissionRequestFragment.isLocServiceEnable(mContext)) {
                        // 开启定位权限
                        HintDataDialogFragment.newInstance()
                                .setTitle(mContext.getString(R.string.deactivate_tips_title))
                                .setContent(mContext.getString(R.string.open_location), true)
                                .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                    @Override
                                    public void onSucceedListener(View view) {
                                        mPermissionRequestFragment.startLocationActivity();
                                    }

                                    @Override
                                    public void onCancelListener(View view) {
                                    }
                                }).show(mActivity.getSupportFragmentManager());
                    } else {
                        // Location is already on, so success is reported at once with the granted
                        // permissions.
                        if (listener != null) {
                            listener.onPermissionsSuccess(permission);
                        }
                    }
                }
            });
        }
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

        public PermissionRequestFragment(AppCompatActivity activity, String[] permission) {
            if (!isAdded() && activity != null) {
                // Container id 0 adds the fragment without a view. executePendingTransactions runs
                // the add now rather than later, so the fragment is in the manager before this
                // constructor returns.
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
            // Registered in onCreate. The callback ignores the returned result and re-reads
            // provider state, so the hint and the settings screen repeat until location is on or
            // the hint is cancelled.
            mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (!isLocServiceEnable(mContext)) {
                            // 开启定位权限
                            HintDataDialogFragment.newInstance()
                                    .setTitle(mContext.getString(R.string.deactivate_tips_title))
                                    .setContent(mContext.getString(R.string.open_location), true)
                                    .setOnDialogListener(new BluetoothFragmentDialogListener(this))
                                    .show(getChildFragmentManager());
                        } else {
                            if (mOnPermissionListener != null) {
                                mOnPermissionListener.onPermissionsSuccess(mPermissions);
                            }
                        }
                    });
            // Replays a startLocationActivity call made before onCreate, when the launcher did not
            // yet exist and only the flag was set.
            if (mStartLocation) {
                startLocationActivity();
            }
        }


        /**
         * Called by the package's dialog listeners. The flag is set first so that a call arriving
         * before the launcher exists is replayed in initLocationActivity.
         */
        final void startLocationActivity() {
            mStartLocation = true;
            if (mActivityResultLauncher != null) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivityResultLauncher.launch(intent);
            }
        }

        /**
         * Returns true when either the GPS or the network provider is enabled, and false only when
         * both are off.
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

    /**
     * Checks the same OS-dependent set as initPermissions without prompting. Below S it does not
     * look at whether a location provider is on.
     */
    public static boolean checkPermissionIsOk(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return CheckPermissionUtils.checkPermissionIsOk(context, BLUETOOTH_PERMISSION);
        } else {
            return CheckPermissionUtils.checkPermissionIsOk(context, LOCATION_PERMISSION);
        }
    }

}
