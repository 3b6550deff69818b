/*
 * Runs Android runtime permission requests through a viewless child fragment attached to the
 * caller's activity or fragment. Each constructor creates a PermissionRequestFragment and gives it
 * the host, the permission names, a description and a title. requestPermission first attaches that
 * fragment, which makes its onCreate register a result launcher if any permission is missing. It
 * then either launches the system request or reports success at once. After a denial the callback
 * either asks again or opens the app's settings page, showing a hint dialog first when a
 * description is set; checkPermissionIsOk is the shared grant test.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.dialog.HintDataDialogFragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Map;

public class CheckPermissionUtils {
    private PermissionRequestFragment mPermissionRequestFragment;

    /**
     * 异常问题  传入的参数不能为空  否则还未开始初始化就报错了
     *
     * @param appCompatActivity
     * @param permission
     */
    public CheckPermissionUtils(final AppCompatActivity appCompatActivity, String[] permission, String permissionDescription) {
        // A single-space title matches the default of the fragment's title field.
        this(appCompatActivity, permission, permissionDescription, " ");
    }

    /**
     * 异常问题  传入的参数不能为空  否则还未开始初始化就报错了
     *
     * @param appCompatActivity
     * @param permission
     */
    public CheckPermissionUtils(final AppCompatActivity appCompatActivity, String[] permission, String permissionDescription, String permissionTitle) {
        // A failure here is printed and swallowed. If the fragment was never created,
        // requestPermission does nothing because of its null check.
        try {
            mPermissionRequestFragment = new PermissionRequestFragment();
            mPermissionRequestFragment.setData(appCompatActivity, permission, permissionDescription, permissionTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异常问题  传入的参数不能为空  否则还未开始初始化就报错了
     *
     * @param fragment
     * @param permission
     */
    public CheckPermissionUtils(Fragment fragment, String[] permission, String permissionDescription) {
        this(fragment, permission, permissionDescription, " ");
    }

    /**
     * 异常问题  传入的参数不能为空  否则还未开始初始化就报错了
     *
     * @param fragment
     * @param permission
     */
    public CheckPermissionUtils(Fragment fragment, String[] permission, String permissionDescription, String permissionTitle) {
        // Unlike the activity form, exceptions here reach the caller. fragment.getContext() is
        // null while the fragment is not attached, and then checkPermissionIsOk reports false.
        mPermissionRequestFragment = new PermissionRequestFragment();
        mPermissionRequestFragment.setData(fragment, permission, permissionDescription, permissionTitle);
    }

    /**
     * 调用实例化时传入的Activity、和权限列表、描述描述等  调用此处系统会判断是否设置了某些权限  若设置了则外部直接运行成功代码即可
     * 若未设置 则会弹框提示 然后请求权限
     */
    public void requestPermission(OnPermissionListener onPermissionListener) {
        if (mPermissionRequestFragment != null) {
            // Order matters: the fragment must be attached first so that onCreate has registered
            // the launcher before requestPermission tries to launch it.
            mPermissionRequestFragment.initPermissions();//初始化权限 异常问题：由于初始化引起的崩溃，抛出异常
            mPermissionRequestFragment.requestPermission(onPermissionListener);
        }
    }

    /**
     * 系统判断是否设置了某些权限
     *
     * @return true 表示全部授权  false 表示未全部授权
     */
    public static boolean checkPermissionIsOk(Context context, String[] perms) {
        // Check that all given permissions have been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6.0 permissions are granted at install time, so there is nothing to
            // check at runtime.
            return true;
        }
        if (context == null) {
            // A missing context counts as not granted, which sends callers down the request path.
            return false;
        }
        // A null or empty array counts as fully granted. For example, perms = {} skips the loop
        // and returns true.
        if (perms != null && perms.length > 0) {
            for (String permission : perms) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Public static with a no-argument constructor so the framework can re-create it. The fields
     * set by setData are not saved, so a re-created instance has mPermission null.
     */
    public static class PermissionRequestFragment extends Fragment {
        private String[] mPermission = null;
        private String mPermissionDescription = "";
        private String mPermissionTitle = " ";
        private AppCompatActivity mActivity;
        private Fragment mFragment;
        private Context mContext;
        /**
         * Counts denials across the callback and the dialog. The first denial asks again; the
         * second opens the settings page.
         */
        private int mErrNumber;
        private OnPermissionListener mOnPermissionListener;

        private ActivityResultLauncher<String[]> mActivityResultLauncher;

        private ActivityResultCallback<Map<String, Boolean>> mActivityResultCallback = new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                // A fragment that the system re-created holds no request, and no one to tell.
                if (mPermission == null) {
                    return;
                }
                boolean allPermission = true;
                for (String key : mPermission) {
                    // Only an explicit false counts as a denial, and a key missing from the map is
                    // treated as granted. For a request {A, B} with result {A=true}, allPermission
                    // stays true.
                    if (Boolean.FALSE.equals(result.get(key))) {
                        allPermission = false;
                        break;
                    }
                }
                if (allPermission) {
                    onPermissionsOk(mPermission);
                } else if (TextUtils.isEmpty(mPermissionDescription)) {
                    // With no description, the first denial re-launches the request at once and
                    // the second goes to settings without a dialog.
                    mErrNumber++;
                    if (mErrNumber >= 2) {
                        startUseSetActivity(mContext);
                    } else {
                        // 用户选择拒绝后重新请求权限
                        mActivityResultLauncher.launch(mPermission);
                    }
                } else {
                    // With a description, the user sees the dialog first. Confirming counts a
                    // denial as above; cancelling does nothing, so the listener is never called.
                    HintDataDialogFragment hintDataDialogFragment = HintDataDialogFragment.newInstance()
                            .setTitle(mPermissionTitle)
                            .setContent(mPermissionDescription, true)
                            .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                @Override
                                public void onSucceedListener(View v) {
                                    mErrNumber++;
                                    if (mErrNumber >= 2) {
                                        startUseSetActivity(mContext);
                                    } else {
                                        mActivityResultLauncher.launch(mPermission);
                                    }
                                }

                                @Override
                                public void onCancelListener(View v) {

                                }
                            });
                    // The dialog goes into whichever host setData received. The activity takes
                    // precedence when it is set.
                    if (mActivity != null) {
                        hintDataDialogFragment.show(mActivity.getSupportFragmentManager());
                    } else {
                        hintDataDialogFragment.show(mFragment.getChildFragmentManager());
                    }
                }
            }
        };

        public PermissionRequestFragment() {
            super();
        }

        public void setData(AppCompatActivity activity, String[] perms, String permissionDescription, String permissionTitle) {
            mActivity = activity;
            mPermission = perms;
            mPermissionDescription = permissionDescription;
            mPermissionTitle = permissionTitle;
            // The activity itself serves as the context for checks and for opening settings.
            mContext = activity;
        }

        public void setData(Fragment fragment, String[] perms, String permissionDescription, String permissionTitle) {
            mFragment = fragment;
            mPermission = perms;
            mPermissionDescription = permissionDescription;
            mPermissionTitle = permissionTitle;
            // The context is captured now, so it is null if the fragment is not yet attached.
            mContext = fragment.getContext();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // registerForActivityResult must run before the fragment is started, so onCreate is
            // the point where it is allowed. When everything is already granted, the launcher
            // stays null.
            if (!checkPermissionIsOk(mContext, mPermission)) {
                initPermission(this);// 初始化授权框
            }
        }

        public void initPermissions() {
            try {
                if (mFragment != null || mActivity != null) {
                    // The isAdded guard keeps repeated requestPermission calls from adding the
                    // same fragment twice.
                    if (!isAdded()) {
                        FragmentManager fragmentManager = null;
                        if (mActivity != null) {
                            fragmentManager = mActivity.getSupportFragmentManager();
                        } else {
                            fragmentManager = mFragment.getChildFragmentManager();
                        }
                        // Committing to a destroyed manager would throw, so the attach is skipped
                        // and the launcher stays null.
                        if (!fragmentManager.isDestroyed()) {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            // Container id 0 adds the fragment with no view.
                            // commitAllowingStateLoss lets it attach after the host saved state,
                            // and executePendingTransactions runs onCreate right away.
                            transaction.add(0, this).commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is only printed. The launcher then stays null, so the later request
                // silently does nothing.
                e.printStackTrace();
            }
        }

        private void initPermission(Fragment fragment) {
            mActivityResultLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), mActivityResultCallback);
        }


        /**
         * Stores the listener for the result callback, then either launches the system dialog or
         * reports success synchronously.
         */
        public void requestPermission(OnPermissionListener onPermissionListener) {
            mOnPermissionListener = onPermissionListener;
            if (!checkPermissionIsOk(mContext, mPermission)) {
                // The launcher is null when onCreate saw everything granted or when the attach
                // failed. In that case no request is made and no callback fires.
                if (mActivityResultLauncher != null) {
                    mActivityResultLauncher.launch(mPermission);
                }
            } else {
                onPermissionsOk(mPermission);
            }
        }

        /**
         * The listener gets the requested array, not the grant map.
         */
        private void onPermissionsOk(String[] perms) {
            if (mOnPermissionListener != null) {
                mOnPermissionListener.onPermissionsSuccess(perms);
            }
        }

        /**
         * 跳转到用户系统设置页面
         */
        private void startUseSetActivity(Context context) {
            // Opens this package's system app-details page. NEW_TASK lets the start work from a
            // context that is not an activity.
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(localIntent);
        }
    }
}
