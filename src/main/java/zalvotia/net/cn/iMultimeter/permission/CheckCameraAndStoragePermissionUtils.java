/*
 * Asks for camera and external-storage read permission from either an activity or a fragment. It
 * hands the pair and the write_stroge_permission text to a CheckPermissionUtils built in the
 * constructor. checkPermissions then forwards the listener to that object.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.R;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * 授权工具类
 *
 */
public class CheckCameraAndStoragePermissionUtils {

    private CheckPermissionUtils mCheckPermissionUtils;
    private String[] STORAGE_PERMISSION = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String mPermissionDescription = "";

    /**
     * The description must be set before initPermissions, because it is passed into the
     * CheckPermissionUtils constructor there.
     */
    public CheckCameraAndStoragePermissionUtils(AppCompatActivity activity) {
        mPermissionDescription = activity.getString(R.string.write_stroge_permission);
        initPermissions(activity);
    }

    public CheckCameraAndStoragePermissionUtils(Fragment fragment) {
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
     * Does nothing when construction failed and left mCheckPermissionUtils null. Exceptions from
     * the request are printed and not rethrown.
     */
    public void checkPermissions(OnPermissionListener listener) {
        try {
            if (mCheckPermissionUtils != null) {
                mCheckPermissionUtils.requestPermission(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
