/*
 * Shows past feedback entries in a pull-to-refresh list, with an edit mode for selecting and
 * deleting rows. The edit checkbox holds the mode. Long press, the edit back button, back in edit
 * mode and a finished delete all just set that checkbox, and onCheckedChanged passes the change to
 * setEditMode. A refresh, or showing the fragment again, dispatches a sync through the presenter.
 * onEvent then reloads the adapter on success and always stops the refresh spinner. Outside edit
 * mode, a tap stores the row's message id in the activity's intent and switches to the detail
 * fragment.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.presenter.CommentSyncPresenter;
import com.calbelix.mobileiq.app.view.HistorySyncListener;
import com.calbelix.mobileiq.app.contract2.ViewEmpty;
import com.calbelix.mobileiq.constants.ComplaintKeys;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.ui.listview.HistoryListAdapter;

public class FeedbackHistoryFragment extends BasicFragmentView implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		CompoundButton.OnCheckedChangeListener, PullRefreshLayout.OnRefreshListener, HistorySyncListener, ComplaintKeys,
		HistoryListAdapter.OnCheckBoxClickListener
{
	private View rootView;
	
	/**
	 * Mirrors the edit checkbox; it changes only through setEditMode.
	 */
	private boolean editMode = false;
	
	private ListView listView;

	private Button backButton;
	
	private CheckBox editCheckBox;

	private Button editBackButton;

	private Button deleteButton;

	private Button selectAllButton;

	/**
	 * Tracks whether the select-all button currently reads "unselect all"; kept in step with the
	 * adapter after each tap.
	 */
	private boolean allSelected = false;

	private PullRefreshLayout refreshLayout;

	private LinearLayout editLayout;
	
	private ViewEmpty historyLoader;
	
	private HistoryListAdapter adapter;

	/**
	 * Must run before initViews, which binds this adapter. loadData fills the adapter at once, so
	 * the list has rows before the first sync answers.
	 */
	private void initLoader()
	{
		historyLoader = new CommentSyncPresenter(this);
		
		adapter = new HistoryListAdapter(getActivity());
		
		adapter.loadData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.feedback_history, container, false);
		
		initLoader();
		
		initViews();
		
		return rootView;
	}
	
	private void initViews()
	{
		editLayout = (LinearLayout) rootView.findViewById(R.id.edit_lay_id); 
		
		selectAllButton = (Button) rootView.findViewById(R.id.edit_select_all_btn); 
		
		listView = (ListView) rootView.findViewById(R.id.feedback_list);
		
		refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		
		editCheckBox = (CheckBox) rootView.findViewById(R.id.calbelix_feedback_edit);
		
		backButton = (Button) rootView.findViewById(R.id.calbelix_feedback_history_btn_back);
		
		editBackButton = (Button) rootView.findViewById(R.id.edit_back_btn);
		
		deleteButton = (Button) rootView.findViewById(R.id.edit_del_btn);
		
		listView.setAdapter(adapter);
		
		listView.setOnItemLongClickListener(this);
		
		listView.setOnItemClickListener(this);
		
		selectAllButton.setOnClickListener(this);
		
		deleteButton.setOnClickListener(this);
		
		editBackButton.setOnClickListener(this);
		
		backButton.setOnClickListener(this);
		
		adapter.setOnCheckBoxClickListener(this);
		
		refreshLayout.setOnRefreshListener(this);
		
		editCheckBox.setOnCheckedChangeListener(this);
		
		// Starts a sync as soon as the views and listeners exist.
		onRefresh();;
	}

	/**
	 * Refreshes each time the fragment becomes visible again, not when it is hidden.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if (!hidden)
			onRefresh();
	}
	
	/**
	 * Checks the adapter's static selectedCount; with nothing selected, only a toast appears.
	 * After deleting, the adapter reloads, and unchecking the edit box leaves edit mode through
	 * onCheckedChanged.
	 */
	private void confirmDelete() 
	{
		
		if(HistoryListAdapter.selectedCount> 0 ) 
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.feedback_history_del)
					.setTitle(R.string.information)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									if(adapter != null)
									{
										adapter.deleteSelected();
										adapter.loadData();
										adapter.notifyDataSetChanged();
									}
									
									editCheckBox.setChecked(false);
								}
							})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} 
		else 
			showToast(R.string.feedback_select_nothing);
	}
	
	/**
	 * The edit bar is shown only when it is hidden and edit mode is being turned on. Otherwise the
	 * selection is cleared, the select-all label and flag are reset, and the bar is hidden.
	 */
	private void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
		
		if(editLayout.getVisibility() == View.GONE && editMode)
		{
			editLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			selectAllButton.setText(R.string.edit_select_all);
			
			adapter.selectAll(false);
			
			allSelected = false;
			
			editLayout.setVisibility(View.GONE);
		}

		adapter.setEditMode(editMode);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reloads rows only when the bundle reports a successful sync. The spinner stops either way,
	 * so a failed sync does not leave it running.
	 */
	@Override
	public void onEvent(Bundle b)
	{
		boolean success = b.getBoolean("key_status_sync_comments", false);
				
		if(success) {
			adapter.loadData();
			adapter.notifyDataSetChanged();
		}
		
		refreshLayout.setRefreshing(false);
	}
	
	public void showToast(int message) 
	{
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * In edit mode, back only leaves edit mode; otherwise it returns to the feedback form.
	 */
	public void handleBack() 
	{
		if (editMode) 
		{
			editCheckBox.setChecked(false);
		} 
		else 
		{
			FeedBackActivity activity = (FeedBackActivity) getActivity();
			
			activity.switchFragment(this, activity.getFeedbackFragment());
		}
	}
	
	/**
	 * Returning true consumes the long press. A long press while already in edit mode does
	 * nothing.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) 
	{
		if (!editMode) 
			editCheckBox.setChecked(true); 
			
		return true; 
	} 
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		if (editMode) 
		{
			String flag = adapter.getSelFlag(position);
			// An unselected row ("2") is selected; a selected one is deselected.
			if (flag!= null && flag.equals("2")) 
				adapter.selectItem(position);
	      else 
	    	  adapter.deselectItem(position);
			
			adapter.notifyDataSetChanged();

			// Keeps the select-all button and flag in step after a single row changes. For
			// example, deselecting one row of a fully selected list sets the button back to
			// "select all".
			if (!adapter.isAllSelected()) 
			{
				selectAllButton.setText(R.string.edit_select_all);
				allSelected = false;
			} 
			else 
			{
				selectAllButton.setText(R.string.edit_unselect_all);
				allSelected = true;
			}
		} 
		else 
		{
			// Puts the id into the hosting activity's intent under "msgId" before the switch, so
			// it is in place when the detail fragment is shown.
			Activity act  = getActivity();
			act.getIntent().putExtra("msgId", adapter.getMsgId(position));
			FeedBackActivity activity = (FeedBackActivity) getActivity();
			activity.switchFragment(this,activity.getDetailFragment());
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == backButton.getId()) 
			handleBack();
		else if (id == deleteButton.getId()) 
			confirmDelete();
		else if (id == editBackButton.getId()) 
			editCheckBox.setChecked(false);
		else if (id == selectAllButton.getId())
		{
			// Toggles between selecting and clearing every row, using allSelected to decide which.
			if (allSelected)
			{
				((Button) v).setText(R.string.edit_select_all);
				adapter.selectAll(false);
				adapter.notifyDataSetChanged();
				allSelected = false;
			}
			else
			{
				((Button) v).setText(R.string.edit_unselect_all);
				adapter.selectAll(true);
				adapter.notifyDataSetChanged();
				allSelected = true;
			}		
		}
	}

	/**
	 * Routes a row checkbox tap through onItemClick with a null view, so it follows the same
	 * toggle and select-all logic as a row tap.
	 */
	@Override
	public void onCheckBoxClicked(int position)
	{
		onItemClick(listView, null, position, 0);
	}

	/**
	 * With an invalid environment no sync is dispatched, so the spinner is stopped here rather
	 * than in onEvent.
	 */
	@Override
	public void onRefresh()
	{
		IManager manager =  IManager.ManagerHolder.requireInstance();
		if(manager.validateEnvironment())
			historyLoader.dispatch(null, 7, null);
		else
			refreshLayout.setRefreshing(false);
	}

	/**
	 * Single path into setEditMode: every way in or out of edit mode sets the checkbox, which
	 * lands here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		setEditMode(isChecked);
	}	
}
