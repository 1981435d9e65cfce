/*
 * Displays a list of Module entries as icon-and-title items and recycles item views through a
 * tagged holder. The list is taken in the constructor by reference, so the adapter reads the
 * caller's own list on every call.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.appconfig.Module;
import com.calbelix.mobileiq.resource.DeviceHelper;

import java.util.List;

public class ModuleAdapter extends BaseAdapter {
    private List<Module> modules = null;
    private Context context = null;


    public ModuleAdapter(Context context, List<Module> modules) {
        this.modules = modules;
        this.context = context;
    }

    @Override
    public int getCount() {
        return modules.size();
    }

    @Override
    public Object getItem(int position) {
        return modules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id identifies where an entry sits, not the entry itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a list or a context no row is built and null is returned.
        if (null == modules || null == context) {
            return null;
        }
        ModuleViewHolder holder;
        // A recycled view keeps the holder built when it was first inflated, so lookups happen
        // once per view.
        if (convertView == null) {
            holder = new ModuleViewHolder();
            convertView = View.inflate(context, R.layout.module_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_module);
            holder.label = (TextView) convertView.findViewById(R.id.tv_module);
            convertView.setTag(holder);
        } else {
            holder = (ModuleViewHolder) convertView.getTag();
        }
        try {
            Module module = modules.get(position);
            // The module's icon string is resolved to a drawable id by DeviceHelper against the
            // application instance, not against the adapter's context.
            holder.icon.setImageResource(DeviceHelper.getDrawableId(MobileIQApplication.getInstance(), module.getIcon()));
            holder.label.setText(modules.get(position).getTitle());

        } catch (Exception e) {
            // Any failure while binding is printed and swallowed, so a recycled row may still show
            // the previous module's icon or title.
            e.printStackTrace();
        }

        return convertView;
    }


    /**
     * Holder for one item view; getView fills only icon and label, while the divider, layout and
     * extra slots are reachable through the plain accessors below.
     */
    public static class ModuleViewHolder {
        public ImageView icon;
        public TextView label;
        public View divider;
        public LinearLayout layout;
        public Object extra;

        public ImageView getIcon() {
            return icon;
        }

        public void setIcon(ImageView icon) {
            this.icon = icon;
        }

        public TextView getLabel() {
            return label;
        }

        public void setLabel(TextView label) {
            this.label = label;
        }

        public View getDivider() {
            return divider;
        }

        public void setDivider(View divider) {
            this.divider = divider;
        }

        public LinearLayout getLayout() {
            return layout;
        }

        public void setLayout(LinearLayout layout) {
            this.layout = layout;
        }

        public Object getExtra() {
            return extra;
        }

        public void setExtra(Object extra) {
            this.extra = extra;
        }
    }
}
