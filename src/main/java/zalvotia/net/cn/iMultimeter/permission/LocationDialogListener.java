/*
 * Handles the first location hint shown by CheckLocationPermissionUtils. Confirming opens location
 * settings through its fragment; cancelling does nothing, so the listener gets no success
 * callback.
 */
package zalvotia.net.cn.iMultimeter.permission;

import zalvotia.net.cn.iMultimeter.dialog.HintDataDialogFragment;

import android.view.View;

class LocationDialogListener implements HintDataDialogFragment.OnDialogListener {

    final CheckLocationPermissionUtils utils;

    LocationDialogListener(CheckLocationPermissionUtils utils) {
        this.utils = utils;
    }

    @Override
    public void onSucceedListener(View view) {
        utils.mPermissionRequestFragment.startLocationActivity();
    }

    @Override
    public void onCancelListener(View view) {

    }
}
