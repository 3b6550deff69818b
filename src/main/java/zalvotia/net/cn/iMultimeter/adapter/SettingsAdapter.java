/*
 * Feeds a settings list whose rows each pair a label from the given strings with the icon at the
 * same index. Rows are recycled through a ViewHolder kept as the view's tag. Every bind puts a
 * fresh ripple listener on the row, so when a tap's ripple finishes, the row's current position
 * goes to the OnAnimCompleteListener.
 */
package zalvotia.net.cn.iMultimeter.adapter;

import zalvotia.net.cn.RippleEffect.RippleView;
import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.impl.OnAnimCompleteListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsAdapter extends BaseAdapter {

    private Context context;
    private String[] strArr;
    /**
     * Icons by position are 0 data_sampling, 1 about_us and 2 setting_file. The label array must
     * follow this order and hold no more than three entries, since getCount uses its length.
     */
    private int[] imgArr;
    private OnAnimCompleteListener listener;

    public SettingsAdapter(Context pContext, String[] pStrings, OnAnimCompleteListener pListener) {
        this.context = pContext;
        this.strArr = pStrings;
        this.listener = pListener;
        initDatas();
    }

    private void initDatas() {
        this.imgArr = new int[] {R.mipmap.data_sampling,R.mipmap.about_us,R.mipmap.setting_file};
    }

    @Override
    public int getCount() {
        return this.strArr.length;
    }

    @Override
    public Object getItem(int position) {
        return strArr[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder _holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.settings_item, null);
            _holder.iv_setting_icon = convertView.findViewById(R.id.iv_setting_icon);
            _holder.tv_setting_text = convertView.findViewById(R.id.tv_setting_text);
            _holder.rv_setting_item = convertView.findViewById(R.id.rv_setting_item);
            convertView.setTag(_holder);
        }
        setValues((ViewHolder) convertView.getTag(), position);
        return convertView;
    }

    /**
     * The listener is replaced on each bind because a recycled row would otherwise report the
     * position it was first bound to.
     */
    private void setValues(ViewHolder pHolder, final int pPosition) {
        pHolder.iv_setting_icon.setImageResource(this.imgArr[pPosition]);
        pHolder.tv_setting_text.setText(this.strArr[pPosition]);
        pHolder.rv_setting_item.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // pListener must be non-null, as it is called here without a check.
                SettingsAdapter.this.listener.onAnimComplete(pPosition);
            }
        });
    }

    private class ViewHolder {
        private ImageView iv_setting_icon;
        private TextView tv_setting_text;
        private RippleView rv_setting_item;

        private ViewHolder() {
        }
    }
}
