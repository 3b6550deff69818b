/*
 * Feeds a ListView with BleData readings, one row each, showing a 1-based index, value, type and
 * time. getView inflates the datas_item layout only when no recycled row is passed in. It caches
 * the row's four TextViews in a ViewHolder stored as the view's tag, and setValues refills them
 * for the requested position. The list is kept by reference, so later changes to it show once the
 * adapter is notified.
 */
package zalvotia.net.cn.iMultimeter.adapter;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeterLibrary.entity.BleData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DatasAdapter extends BaseAdapter {
    private Context context;
    private List<BleData> list;

    public DatasAdapter(Context context, List<BleData> list) {
        this.context = context;
        this.list = list;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder _holder = new ViewHolder();
            // Inflating with a null parent means the row root's layout_ attributes are not
            // applied.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.datas_item, null);
            _holder.tv_data_index = convertView.findViewById(R.id.tv_data_index);
            _holder.tv_data_value = convertView.findViewById(R.id.tv_data_value);
            _holder.tv_data_type = convertView.findViewById(R.id.tv_data_type);
            _holder.tv_data_time = convertView.findViewById(R.id.tv_data_time);
            convertView.setTag(_holder);
        }
        // Every row built here gets a ViewHolder tag, so a recycled view from this list always
        // casts.
        setValues((ViewHolder) convertView.getTag(), position);
        return convertView;
    }

    private void setValues(ViewHolder pHolder, int pPosition) {
        // Positions start at 0, so the first row shows 1.
        pHolder.tv_data_index.setText(String.valueOf(pPosition + 1));
        pHolder.tv_data_value.setText(this.list.get(pPosition).getValue());
        pHolder.tv_data_type.setText(this.list.get(pPosition).getType());
        pHolder.tv_data_time.setText(this.list.get(pPosition).getTime());
    }

    private class ViewHolder {
        private TextView tv_data_index;
        private TextView tv_data_time;
        private TextView tv_data_type;
        private TextView tv_data_value;

        private ViewHolder() {
        }
    }
}
