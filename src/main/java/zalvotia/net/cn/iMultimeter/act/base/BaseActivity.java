/*
 * Base for the app's screens on top of the Bluetooth profile activity. onCreate removes the title
 * bar and, from KitKat on, makes the status bar translucent. setActivityTitle wires a shared title
 * bar whose buttons call back into the activity. The Bluetooth state hooks and onGetData are left
 * empty, so subclasses override only what they need.
 */
package zalvotia.net.cn.iMultimeter.act.base;

import zalvotia.net.cn.RippleEffect.RippleView;
import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeterLibrary.bleprofile.BleProfileServiceReadyActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public abstract class BaseActivity extends BleProfileServiceReadyActivity {


    protected void openActivity(Class<?> pClass) {
        Intent intent = new Intent(this, pClass);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so subclasses set their
        // layout after super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The layout must hold the three title views, and pActivity must implement
     * RippleView.OnRippleCompleteListener if pIsShowRight is true and View.OnClickListener if
     * pLeftRes is non-zero, or the casts throw.
     */
    protected void setActivityTitle(Activity pActivity, int pLeftRes, Object pCenText,
                                    boolean pIsShowRight) {
        ImageButton ib_title_left = pActivity.findViewById(R.id.ib_title_left);
        TextView tv_title_middle = pActivity.findViewById(R.id.tv_title_middle);
        RippleView rv_title_right = pActivity.findViewById(R.id.rv_title_right);
        if (pIsShowRight) {
            rv_title_right.setVisibility(View.VISIBLE);
            rv_title_right.setOnRippleCompleteListener((RippleView.OnRippleCompleteListener)
                    pActivity);
        } else {
            rv_title_right.setVisibility(View.GONE);
        }
        if (pLeftRes != 0) {
            ib_title_left.setImageResource(pLeftRes);
            ib_title_left.setOnClickListener((View.OnClickListener) pActivity);
        } else {
            ib_title_left.setVisibility(View.GONE);
        }
        // A String is shown as is, a non-zero Integer is read as a string resource id, and 0 or
        // any other type keeps the layout's text.
        if (pCenText != null) {
            if (pCenText instanceof String) {
                tv_title_middle.setText((String) pCenText);
            } else if (pCenText instanceof Integer) {
                int _temptext = ((Integer) pCenText).intValue();
                if (_temptext != 0) {
                    tv_title_middle.setText(_temptext);
                }
            }

        }
    }

    @Override
    protected void bluetoothTurningOn() {

    }

    @Override
    protected void bluetoothStateOn() {

    }

    @Override
    protected void bluetoothTurningOff() {

    }

    @Override
    protected void bluetoothStateOff() {

    }

    @Override
    protected void onGetData(String pType, List pData) {

    }
}
