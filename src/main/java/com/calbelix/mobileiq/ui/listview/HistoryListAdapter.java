/*
 * Lists stored feedback messages and tracks which rows are ticked for deletion. loadData copies
 * each Feedback from FeedbackDao into a string map keyed by sendTime, replyTime, message, msgId,
 * hasRead and selFlag, and the select methods change selFlag and the shared counter.
 * deleteSelected removes the ticked messages from the DAO by msgId. getView binds a row from its
 * map and, in edit mode, swaps the status area for a checkbox whose clicks go to an
 * OnCheckBoxClickListener by row position.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.bean.Feedback;
import com.calbelix.mobileiq.dao.FeedbackDao;
import com.calbelix.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryListAdapter extends BaseAdapter {
	public static final String SELECTED = "1";
	public static final String UNSELECTED = "2";
	private Context context = null;
	private final String TAG = HistoryListAdapter.class.getSimpleName();
	protected ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private LayoutInflater inflater = null;
	private boolean editMode = false;
	/**
	 * Static, so every instance shares one count; loadData and selectAll reset it, and selectItem
	 * and deselectItem step it by one.
	 */
	public static int selectedCount = 0;
	private OnCheckBoxClickListener checkListener = null;

	public HistoryListAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = null;
		this.inflater = LayoutInflater.from(context);
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * Positions past the end leave both the row and the count unchanged.
	 */
	public void selectItem(int position) {
		if ((data.size() - 1 >= position)) {
			data.get(position).put("selFlag", SELECTED);
			selectedCount++;
		}
	}

	public void deselectItem(int position) {
		if ((data.size() - 1 >= position)) {
			data.get(position).put("selFlag", UNSELECTED);
			selectedCount--;
		}
	}

	/**
	 * Positions past the end read as UNSELECTED rather than throwing.
	 */
	public String getSelFlag(int position) {
		if ((data.size() - 1 >= position)) {
			return data.get(position).get("selFlag").toString();
		}
		return UNSELECTED;
	}

	public void selectAll(boolean selected) {
		String flag = UNSELECTED;
		selectedCount = 0;
		if (selected) {
			flag = SELECTED;
			selectedCount = data.size();
		}

		for (int i = 0; i < data.size(); i++) {
			data.get(i).put("selFlag", flag);
		}
	}

	/**
	 * Compares the counter with the row count, so an empty list counts as all selected: with 0
	 * rows, 0 >= 0 returns true.
	 */
	public boolean isAllSelected() {
		if (selectedCount >= data.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Only the DAO records are deleted; the maps stay in data until loadData runs again. ret keeps
	 * the last delete count, so rows that are not selected log the previous value.
	 */
	public void deleteSelected() {
		FeedbackDao dao = new FeedbackDao();
		int ret = 0;
		for (int i = 0; i < data.size(); i++) {
			Map<String, String> map = data.get(i);
			if (SELECTED.equals(map.get("selFlag").toString())) {
				ret = dao.deleteByMsgId(map.get("msgId").toString());
			}
			Logger.debug(TAG, "delete data num:" + ret);
		}
		dao.close();
	}

	public String getMsgId(int position) {
		if ((data.size() - 1 >= position)) {
			return data.get(position).get("msgId").toString();
		}
		return "";
	}

	/**
	 * Replaces all rows with the feedback from the DAO, each one unselected. selectedCount is reset
	 * to 0.
	 */
	public void loadData() {
		data.clear();
		selectedCount = 0;
		FeedbackDao dao = new FeedbackDao();
		List<Feedback> feedbackList = dao.queryAll();
		Map<String, String> map = null;
		for (Feedback feedback : feedbackList) {
			map = new HashMap<String, String>();
			map.put("sendTime", feedback.getSendTime());
			map.put("replyTime", feedback.getReplyTime());
			map.put("message", feedback.getMessage());
			map.put("msgId", feedback.getMsgId());
			map.put("hasRead", feedback.getHasRead());
			map.put("selFlag", UNSELECTED);
			data.add(map);
		}
		dao.close();
	}

	public int getCount() {
		return this.data.size();
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public Object getItem(int position) {
		return this.data.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row view is inflated only when ListView has none to recycle; the holder caches the
		// child views on the row's tag, so recycled rows skip findViewById.
		if (null == convertView) {
			convertView = inflater
					.inflate(R.layout.feedback_history_list_item, null);

			holder = new ViewHolder();
			holder.sendTimeView = (TextView) convertView
					.findViewById(R.id.history_send_time_id);
			holder.replyTimeView = (TextView) convertView
					.findViewById(R.id.history_reply_id);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.history_content_id);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.edit_item_btn_id);
			holder.statusLayout = (LinearLayout) convertView
					.findViewById(R.id.feed_back_editor_status);
			holder.replyIcon = (ImageView) convertView
					.findViewById(R.id.iv_feedback_new_reply);
			// The checkbox carries the holder, and holder.position is rewritten on every bind, so
			// a click reports the row the view shows now, not the row it was created for. The
			// click does not change selFlag; the listener decides.
			holder.checkBox.setTag(holder);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (checkListener != null) {
						ViewHolder holder = (ViewHolder) v.getTag();
						checkListener.onCheckBoxClicked(holder.position);
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.position = position;
		HashMap<String, String> map = (HashMap<String, String>) data
				.get(position);
		holder.sendTimeView.setText(map.get("sendTime").toString());
		// Each run of whitespace becomes a line break, so a value such as "a  b" shows as "a" over
		// "b".
		holder.replyTimeView.setText(map.get("replyTime")
				.replaceAll("\\s+", "\n"));
		// Only messages with at least three comma-separated parts show text: "a,b,c" shows "a" and
		// "b" on two lines, while "a,b" shows "-".
		String[] temp = map.get("message").split(",");
		if (temp.length > 2) {
			holder.contentView.setText(temp[0] + "\n" + temp[1]);
		} else {
			holder.contentView.setText("-");
		}
		String selFlag = map.get("selFlag").toString();
		holder.statusLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);
		holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

		// Recycled views keep the previous row's checked state, so the box is reset from selFlag
		// on each bind, calling setChecked only when it differs.
		if (selFlag != null && selFlag.equals(SELECTED)) {
			if (!holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(true);
			}
		} else {
			if (holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(false);
			}
		}
		// The new-reply icon shows when hasRead is not "1" and replyTime is not "0".
		holder.replyIcon.setVisibility((!"1".equals(map.get("hasRead")) && !"0"
				.equals(map.get("replyTime"))) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class ViewHolder {
		int position;
		LinearLayout statusLayout;
		private TextView sendTimeView;
		private TextView replyTimeView;
		private TextView contentView;
		private CheckBox checkBox;
		ImageView replyIcon;
	}

	public void setOnCheckBoxClickListener(OnCheckBoxClickListener listener) {
		checkListener = listener;
	}

	public interface OnCheckBoxClickListener {
		public void onCheckBoxClicked(int position);
	}
}
