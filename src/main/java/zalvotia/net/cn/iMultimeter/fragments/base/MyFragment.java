/*
 * Base for the meter's pages that export readings. A subclass calls showProgressDialog, writes its
 * file, then calls sendMsg with the file's path, or with an empty or null path on failure. The
 * message reaches MyHandler, which hides the spinner and then either toasts a failure or offers
 * the file through a share chooser. The path travels in the message's Bundle under FILE_PATH, the
 * key both sides use. The class also turns visibility hints into visible/inVisible calls, opens
 * activities with a title extra, and maps a Config.UnitType to its label.
 */
package zalvotia.net.cn.iMultimeter.fragments.base;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.dialog.SaveFileDialog;
import zalvotia.net.cn.iMultimeter.dialog.base.BaseDialog;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeter.utils.FileProvider7;
import zalvotia.net.cn.iMultimeterLibrary.utils.T;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class MyFragment extends Fragment implements BaseDialog.OnSettingListener {
    private static final String FILE_PATH = "FILE_PATH";
    private static final String TAG = MyFragment.class.getSimpleName();
    /**
     * Save kinds that MainActivity.getStoragePermission takes to tell export formats apart.
     */
    public static final int TYPE_SAVE_EXCEL = 0;
    public static final int TYPE_SAVE_TEXT = 1;
    public static final int TYPE_SAVE_IMG = 2;
    /**
     * Handles export results on the looper of the thread that created the fragment, because
     * mHandler is built during field initialisation with the no-argument Handler constructor.
     */
    public static class MyHandler extends Handler{
        private MyFragment myFragment;
        private MyHandler(WeakReference<MyFragment> myFragment) {
            this.myFragment = myFragment.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String filePath = msg.getData().getString(MyFragment.FILE_PATH);
            // A page that has left its activity can neither toast nor share, so the result is
            // dropped.
            if (myFragment==null || myFragment.getActivity()==null){
                return;
            }else {
                myFragment.hideProgressDialog();
                if (TextUtils.isEmpty(filePath)){
                    T.showShort(myFragment.getActivity(),R.string.save_failed);
                }else {
                    // The suffix is everything after the last dot, so "/sdcard/r.PNG" gives "PNG".
                    // With no dot, lastIndexOf returns -1, so the whole path becomes the suffix.
                    String suffix = filePath.substring(filePath.lastIndexOf(".")+1);
                    String type = (suffix.equalsIgnoreCase("png")||suffix.equalsIgnoreCase("jpg"))?"image":"*";
                    File file = new File(filePath);
                    // FileProvider7 turns the saved file into the Uri placed in EXTRA_STREAM.
                    Uri uri = FileProvider7.getUriForFile(myFragment.getActivity(),file);
                    Intent intent = new Intent();
                    // NEW_TASK is set on the send intent, but the chooser that wraps it is what is
                    // started. The measure_record string serves as both the chooser title and the
                    // shared text.
                    intent.setAction(Intent.ACTION_SEND)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .setType(type+"/*")
                            .putExtra(Intent.EXTRA_TEXT, myFragment.getString(R.string.measure_record));
                    intent = Intent.createChooser(intent, myFragment.getString(R.string.measure_record));
                    myFragment.getActivity().startActivity(intent);
                }
            }

        }
    }

    private Handler mHandler = new MyHandler(new WeakReference<>(this));
    /**
     * Created lazily and set back to null on hide, so the next save after a hide builds a new
     * spinner with the fragment's current context.
     */
    private ProgressDialog progressDialog;
    private SaveFileDialog dialog;


    protected abstract void visible();

    protected abstract void inVisible();

    /**
     * Confirming and cancelling the save dialog both only dismiss it.
     */
    @Override
    public void ok() {
        hideDialog();
    }

    @Override
    public void cancel() {
        hideDialog();
    }


    /**
     * 隐藏对话框
     */
    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 显示保存进度对话框
     */
    protected void showProgressDialog() {
        // Reused while it exists, so repeated calls before hideProgressDialog show the same
        // spinner instead of stacking new ones.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.show();
    }


    /**
     * 隐藏保存进度对话框
     */
    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * May be called from a worker thread once the export ends, since the Handler moves the result
     * onto its looper. Pass the saved file's path, or null or empty to report failure.
     */
    protected void sendMsg(String filePath){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(FILE_PATH, filePath);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Starts clazz with the title stored under Config.ACTIVITY_TITLE, for the opened screen to
     * read.
     */
    protected void openActivity(Class<?> clazz,String title){
        Intent intent = new Intent(getActivity(),clazz);
        intent.putExtra(Config.ACTIVITY_TITLE,title);
        startActivity(intent);
    }

    /**
     * Forwards each change of the hint: true calls visible() and false calls inVisible().
     * Repeating the same value calls the same hook again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visible();
        } else {
            inVisible();
        }
    }

    /**
     * Maps each listed unit type to its display string. Any constant not listed falls to default
     * and yields null, which callers must handle.
     */
    protected static String getTypeStr(Config.UnitType type, Context context) {
        switch (type){
            case DCV_V:
                return context.getResources().getString(R.string.dcv_v);
            case ACV_V:
                return context.getResources().getString(R.string.acv_v);
            case DCV_MV:
                return context.getResources().getString(R.string.dcv_mv);
            case ACV_MV:
                return context.getResources().getString(R.string.acv_mv);
            case OHM:
                return context.getResources().getString(R.string.ohm);
            case KOHM:
                return context.getResources().getString(R.string.kohm);
            case MOHM:
                return context.getResources().getString(R.string.mohm);
            case DCA_A:
                return context.getResources().getString(R.string.dca_a);
            case ACA_A:
                return context.getResources().getString(R.string.aca_a);
            case DCA_mA:
                return context.getResources().getString(R.string.dca_ma);
            case ACA_mA:
                return context.getResources().getString(R.string.aca_ma);
            case DCA_uA:
                return context.getResources().getString(R.string.dca_ua);
            case ACA_uA:
                return context.getResources().getString(R.string.aca_ua);
            case FRE_Hz:
                return context.getResources().getString(R.string.fre_hz);
            case FRE_kHz:
                return context.getResources().getString(R.string.fre_khz);
            case FRE_MHz:
                return context.getResources().getString(R.string.fre_mhz);
            case TMP_C:
                return context.getResources().getString(R.string.tmp);
            case CAP_nF:
                return context.getResources().getString(R.string.cap_nf);
            case CAP_uF:
                return context.getResources().getString(R.string.cap_uf);
            case DUTY:
                return context.getResources().getString(R.string.duty);
            default:
                return null;
        }
    }
}
