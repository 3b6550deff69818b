/*
 * Handles the hint that PermissionRequestFragment re-shows when location is still off after
 * settings. Confirming opens settings again; cancelling ends the flow with no success callback.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.dialog.HintDataDialogFragment;

import android.view.View;

class LocationFragmentDialogListener implements HintDataDialogFragment.OnDialogListener {

    final CheckLocationPermissionUtils.PermissionRequestFragment fragment;

    LocationFragmentDialogListener(CheckLocationPermissionUtils.PermissionRequestFragment fragment) {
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
