/*
 * Preset for the external-storage read permission. Each constructor loads the explanation string
 * and builds a CheckPermissionUtils around the given host, and checkPermissions forwards the
 * listener to it. Because a description is passed, a denial goes through the hint dialog unless
 * that string is empty.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.R;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class CheckStoragePermissionUtils {
    private String[] STORAGE_PERMISSION = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    private String mPermissionDescription = "";
    private CheckPermissionUtils mCheckPermissionUtils;

    public CheckStoragePermissionUtils(AppCompatActivity activity) {
        // The description must be loaded before initPermissions because it is passed into
        // CheckPermissionUtils.
        mPermissionDescription = activity.getString(R.string.write_stroge_permission);
        initPermissions(activity);
    }

    public CheckStoragePermissionUtils(Fragment fragment) {
        mPermissionDescription = fragment.getString(R.string.write_stroge_permission);
        initPermissions(fragment);
    }

    private void initPermissions(Fragment fragment) {
        try {
            mCheckPermissionUtils = new CheckPermissionUtils(fragment, STORAGE_PERMISSION, mPermissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPermissions(AppCompatActivity activity) {
        try {
            mCheckPermissionUtils = new CheckPermissionUtils(activity, STORAGE_PERMISSION, mPermissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查权限
     */
    public void checkPermissions(OnPermissionListener onPermissionListener) {
        // Exceptions are swallowed. If construction failed, mCheckPermissionUtils is null, nothing
        // is requested and the listener is never called.
        try {
            if (mCheckPermissionUtils != null) {
                mCheckPermissionUtils.requestPermission(onPermissionListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
