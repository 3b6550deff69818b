/*
 * Keeps an in-memory list of meter readings and shows it in a list view, adding one row per
 * reading and scrolling to it. Readings arrive through onGetData and are turned into a signed
 * display string plus a unit; a reading is dropped when no unit resolves. saveExcel and saveText
 * copy the list and write it on a worker thread, passing the result to sendMsg. saveText first
 * goes through a storage permission check and shows a progress dialog. reset empties the list.
 */
package zalvotia.net.cn.iMultimeter.fragments;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.adapter.DatasAdapter;
import zalvotia.net.cn.iMultimeter.fragments.base.MyFragment;
import zalvotia.net.cn.iMultimeter.impl.OnDataSaveListener;
import zalvotia.net.cn.iMultimeter.permission.CheckStoragePermissionUtils;
import zalvotia.net.cn.iMultimeter.permission.OnPermissionListener;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeter.utils.ExportExcel;
import zalvotia.net.cn.iMultimeterLibrary.entity.BleData;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;
import zalvotia.net.cn.iMultimeterLibrary.utils.ParseData;
import zalvotia.net.cn.iMultimeterLibrary.utils.T;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class DataFragment extends MyFragment
        implements View.OnClickListener, OnDataSaveListener {
    private static final String TAG = DataFragment.class.getSimpleName();
    /**
     * Lives as long as the fragment, not its view, so readings survive view recreation. Each
     * onCreateView builds a new adapter over this same list.
     */
    private ArrayList<BleData> bleDatas = new ArrayList<>();
    private ListView lv_show_data;
    private DatasAdapter datasAdapter;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused. It is detached from any earlier parent before
        // being returned, because Android will not add a view that already has a parent.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_data, container, false);
        }
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }
        initViews();
        initEvents();
        return view;
    }

    private void initViews() {
        lv_show_data = view.findViewById(R.id.lv_show_data);
        // Logs every stored reading each time the views are rebuilt.
        for (int i = 0; i < bleDatas.size(); i++) {
            L.e(TAG, bleDatas.get(i).toString());
        }
        datasAdapter = new DatasAdapter(getActivity(), bleDatas);
        lv_show_data.setAdapter(datasAdapter);
    }

    private void initEvents() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void visible() {

    }

    @Override
    protected void inVisible() {

    }


    @Override
    public void saveExcel() {
        if (bleDatas.size() != 0) {
            // The Excel export runs on a worker thread, over a copy taken here so that readings
            // and resets on this thread leave it alone; its result goes to sendMsg. An empty list
            // only shows a toast.
            final List<BleData> rows = new ArrayList<>(bleDatas);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendMsg(ExportExcel.saveExcel(rows, getActivity(),ParseData.getTxtTime()));

                }
            }).start();
        } else {
            T.showShort(getActivity(), R.string.no_data);
        }
    }

    @Override
    public void saveText() {
        CheckStoragePermissionUtils checkPermissionUtils =
                new CheckStoragePermissionUtils(this);
        checkPermissionUtils.checkPermissions(new OnPermissionListener() {
            @Override
            public void onPermissionsSuccess(String[] p) {
                // The empty check runs only after permission is granted, inside the callback.
                if (bleDatas.size() != 0) {
                    showProgressDialog();
                    // Snapshot taken for the same reason as in saveExcel.
                    final List<BleData> rows = new ArrayList<>(bleDatas);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendMsg(ExportExcel.saveText(rows, getActivity(),ParseData.getTxtTime()));
                        }
                    }).start();
                } else {
                    T.showShort(getActivity(), R.string.no_data);
                }
            }
        });
    }

    @Override
    public void onGetData(String data, List<String> quantity, String time) {
        setDatas(data, quantity, time);
    }

    @Override
    public void reset() {
        // Clears the shared list and refreshes the list view. Snapshots already handed to export
        // threads are not affected.
        bleDatas.clear();
        datasAdapter.notifyDataSetChanged();
    }

    /**
     * A value containing "L" is kept as text, with "-" prefixed when quantity contains "MINUS".
     * Any other value is parsed as a Float and printed again, so "012.30" with MINUS becomes
     * "-12.3". A non-numeric value without "L" makes Float.valueOf throw. An empty value adds
     * nothing.
     */
    private void setDatas(String data, List<String> quantity, String time) {
        Config.UnitType unitType = Config.getUnitType(quantity);
        String bleData = "";
        if (!TextUtils.isEmpty(data)) {
            if (data.contains("L")) {
                StringBuffer sb = new StringBuffer();
                if (quantity.contains("MINUS")) {
                    sb.append("-");
                }
                sb.append(data);
                bleData = sb.toString();
            } else {
                if (quantity.contains("MINUS")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("-");
                    sb.append(Float.valueOf(data));
                    bleData = sb.toString();
                } else {
                    bleData = String.valueOf(Float.valueOf(data));
                }
            }
            String unit = getTypeStr(unitType, getActivity());
            // A reading whose unit type gives an empty string is not stored. Otherwise it is
            // appended and the list scrolls to the new last row.
            if (!TextUtils.isEmpty(unit)) {
                bleDatas.add(new BleData(bleData, unit, time));
                datasAdapter.notifyDataSetChanged();
                lv_show_data.setSelection(bleDatas.size() - 1);
            }
        }
    }

}
