/*
 * Renders a list of ListItem entries as rows that show a title, a summary, an optional state icon
 * and a line view. The list is replaced with setItems or extended with addItems, and getView reads
 * it by position.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.bean.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ApnSettingListAdapter extends BaseAdapter{
	private LayoutInflater inflater = null;
	private Context context = null;
	private List<ListItem> items = new ArrayList<ListItem>();

	public ApnSettingListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A list set to null through setItems reports zero rows instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and the passed convertView is ignored, so every
		// holder field starts from the layout's defaults.
		convertView = inflater.inflate(R.layout.apn_setting_list_item, null);
		ApnViewHolder holder = new ApnViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.value = (TextView) convertView.findViewById(R.id.value);
		holder.state = (ImageView) convertView.findViewById(R.id.state);
		holder.line = convertView.findViewById(R.id.line);
	    convertView.setTag(holder);
		ListItem item = items.get(position);
		holder.title.setText(item.getTitle());

		holder.value.setText(item.getSummary());
		if(item.isVisible())
			holder.state.setImageResource(context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName()));
		else
			holder.state.setVisibility(View.INVISIBLE);
		// Because each row is freshly inflated, selected items keep the line at its layout
		// visibility and only unselected ones need hiding.
		if(!item.isSelected()){
			holder.line.setVisibility(View.GONE);
		}
		return convertView;
	}

	public List<ListItem> getItems() {
		return items;
	}

	public void setItems(List<ListItem> items) {
		this.items = items;
	}

	public void addItems(ArrayList<ListItem> newitems){
		this.items.addAll(newitems);
	}
	
	static class ApnViewHolder {
		public TextView title;
		public TextView value;
		public ImageView state;
		public View line;

	}
}
