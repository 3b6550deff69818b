/*
 * Adds runtime permission checks to the base activity. initBluePermissions and
 * initStorePermissions each hand this activity to a checker and, once the checker reports success,
 * call the matching abstract hook that subclasses implement. makeFilter builds an IntentFilter
 * that matches location-provider change broadcasts.
 */
package zalvotia.net.cn.iMultimeter.act.base;

import zalvotia.net.cn.iMultimeter.permission.CheckBluetoothPermissionUtils;
import zalvotia.net.cn.iMultimeter.permission.CheckStoragePermissionUtils;
import zalvotia.net.cn.iMultimeter.permission.OnPermissionListener;

import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.Nullable;

public abstract class PermissionsCheckActivity extends BaseActivity {

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    protected void initBluePermissions() {
        CheckBluetoothPermissionUtils _bluetooth = new CheckBluetoothPermissionUtils(this);
        // Only the success callback is implemented here, so onBluePermissionsOk is the point where
        // the Bluetooth permissions can be relied on.
        _bluetooth.checkPermissions(new OnPermissionListener() {
            public void onPermissionsSuccess(String[] permissions) {
                onBluePermissionsOk();
            }
        });
    }

    protected void initStorePermissions() {
        CheckStoragePermissionUtils _storage = new CheckStoragePermissionUtils(this);
        _storage.checkPermissions(new OnPermissionListener() {
            public void onPermissionsSuccess(String[] permissions) {
                onStorePermissionsOk();
            }
        });
    }

    protected IntentFilter makeFilter() {
        IntentFilter _intentFilter = new IntentFilter();
        _intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return _intentFilter;
    }

    public abstract void onBluePermissionsOk();

    public abstract void onStorePermissionsOk();

}
