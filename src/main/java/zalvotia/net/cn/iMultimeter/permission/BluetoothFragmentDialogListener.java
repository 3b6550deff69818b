/*
 * Handles the hint that PermissionRequestFragment re-shows when location is still off after the
 * settings screen. Confirming reopens location settings; cancelling does nothing, so the flow ends
 * without a success callback.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.dialog.HintDataDialogFragment;

import android.view.View;

class BluetoothFragmentDialogListener implements HintDataDialogFragment.OnDialogListener {

    final CheckBluetoothPermissionUtils.PermissionRequestFragment fragment;

    BluetoothFragmentDialogListener(CheckBluetoothPermissionUtils.PermissionRequestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSucceedListener(View view) {
        fragment.startLocationActivity();
    }

    @Override
    public void onCancelListener(View view) {

    }
}
