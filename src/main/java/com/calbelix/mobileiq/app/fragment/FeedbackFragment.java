/*
 * Shows a feedback form and sends what the user entered to a presenter. onCreateView builds the
 * list rows and then binds the views. The list holds three rows whose values come from pick-lists
 * (complaint type, business type, time slot) and two segment rows (how often the problem occurs,
 * where). Picker dialogs write both a stored index and the text shown in a row. On commit, the
 * user confirms in a dialog, a progress dialog appears, and buildCommitArgs turns the current
 * screen state into a Bundle for the presenter. The presenter's integer result code then closes or
 * updates the progress dialog, clears the inputs and shows the outcome.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.contract2.ViewWithBundle;
import com.calbelix.mobileiq.app.presenter.CommitPresenter;
import com.calbelix.mobileiq.app.view.CommitResultListener;
import com.calbelix.mobileiq.constants.ComplaintKeys;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.SegmentItem;
import com.calbelix.mobileiq.ui.listview.SettingItem;
import com.calbelix.util.Logger;

import java.util.ArrayList;

public class FeedbackFragment 
	extends BasicFragmentView
	implements View.OnClickListener,CommitResultListener, ComplaintKeys
{
	private String tag = FeedbackFragment.class.getSimpleName();
	
	private Button commitButton = null;

	private Button backButton = null;
	
	private Button historyButton = null;
	
	private EditText feedbackContentInput;

	private EditText phoneInput;
	
	/**
	 * Selected position in the complaint-type picker. The default of 0 matches the value the row
	 * gets in initData, and it is the choice preselected when the dialog opens. businessTypeIndex
	 * and timeSlotIndex work the same way for their pickers.
	 */
	private int complaintTypeIndex = 0;
	
	private int businessTypeIndex = 0;
	
	private int timeSlotIndex = 0;
	
	/**
	 * No picker sets this. buildCommitArgs recomputes it from the selected occurrence label on
	 * every call.
	 */
	private int problemOccursIndex = 0;
	
	/**
	 * Created lazily by showProgress and then reused. onCommitResult and onDestroy both act on it.
	 */
	private ProgressDialog progressDialog = null;
	
	private SettingItem complaintTypeItem = null;
	
	private SettingItem businessTypeItem = null;
	
	private SettingItem timeSlotItem = null;
	
	private SegmentItem problemOccursItem = null;
	
	private SegmentItem problemPositionItem = null;

	private CustomerListAdapter adapter = null;
	
	/**
	 * Text from the hosting activity's intent under "dgnsResult". It can be null: the content
	 * field is then not prefilled and the commit bundle carries null.
	 */
	private String diagnosisResult;
	
	private View rootView;
	
	/**
	 * Built in initData with this fragment passed in. handleCommit and clearCommitToken are the
	 * only calls made on it here.
	 */
	private ViewWithBundle committer;
	
	private ListView listView = null;

	/**
	 * Must run before initViews, which binds the adapter created here and reads diagnosisResult.
	 * Each setting row starts on the first entry of its picker's list, so the three indices at 0
	 * already agree with what is shown.
	 */
	private void initData()
	{
		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		diagnosisResult = intent.getStringExtra("dgnsResult");
		
		adapter = new CustomerListAdapter(getActivity());
		adapter.addSection(getString(R.string.complaints_service_type));
		
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		complaintTypeItem = new SettingItem();
		complaintTypeItem.setTitle(getString(R.string.complaints_type_name));
		String complaintType = getString(R.string.data_service_exception);
		complaintTypeItem.setValue(complaintType);
		complaintTypeItem.setTitleColor(getResources().getColor(R.color.black));
		complaintTypeItem.setValueColor(getResources().getColor(R.color.feedback_text));
		list.add(complaintTypeItem);
		businessTypeItem = new SettingItem();
		businessTypeItem.setTitle(getString(R.string.complaints_business_type_name));
		businessTypeItem.setValue(getString(R.string.browse_email));
		businessTypeItem.setTitleColor(getResources().getColor(R.color.black));
		businessTypeItem.setValueColor(getResources().getColor(R.color.feedback_text));
		list.add(businessTypeItem);		
		timeSlotItem = new SettingItem();
		timeSlotItem.setTitle(getString(R.string.time_period_name));
		timeSlotItem.setValue(getString(R.string.five_minute));
		timeSlotItem.setTitleColor(getResources().getColor(R.color.black));
		timeSlotItem.setValueColor(getResources().getColor(R.color.feedback_text));
		list.add(timeSlotItem);
		adapter.addItems(list);
		
		ArrayList<ListItem> segmentList = new ArrayList<ListItem>();
		// Segment rows are given the adapter. Their chosen labels are read back later through
		// getSelectedLabel when the commit bundle is built.
		problemOccursItem = new SegmentItem(adapter);
		problemOccursItem.setText2(getString(R.string.problem_occurs));
		problemOccursItem.setLabels(new String[] { getString(R.string.problem_occus_once),
				getString(R.string.problem_occus_occasionally),
				getString(R.string.problem_occus_always) });
		segmentList.add(problemOccursItem);
		adapter.addItems(segmentList);		
		
		ArrayList<ListItem> segmentList2 = new ArrayList<ListItem>();
		problemPositionItem = new SegmentItem(adapter);
		problemPositionItem.setText2(getString(R.string.problem_position));
		problemPositionItem.setLabels(
				new String[] { getString(R.string.problem_position_indoor),
				getString(R.string.problem_position_moving),
				getString(R.string.problem_position_outdoor) });
		segmentList2.add(problemPositionItem);
		adapter.addItems(segmentList2);				
		
		committer = new CommitPresenter(this);

	}
	
	private void initViews()
	{
		commitButton = (Button)rootView.findViewById(R.id.btn_commit_complaints_feedback);
		listView = (ListView) rootView.findViewById(R.id.complaints_feedback_list);
		backButton = (Button)rootView.findViewById(R.id.calbelix_feedback_btn_back);
		historyButton = (Button)rootView.findViewById(R.id.calbelix_feedback_btn_history);
		
		feedbackContentInput = (EditText)rootView.findViewById(R.id.complaints_feedback_user_input);
		phoneInput = (EditText)rootView.findViewById(R.id.complaints_phone_num_input);
		
		listView.setAdapter(adapter);
		
		backButton.setOnClickListener(this);
		
		commitButton.setOnClickListener(this);
		
		historyButton.setOnClickListener(this);
		
		// Prefill only when a diagnosis came with the intent; otherwise the field keeps its layout
		// content.
		if(diagnosisResult!=null)
			feedbackContentInput.setText(diagnosisResult);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions 1, 2 and 3 open the pickers for the three setting rows, in the order
				// they were added. Any other tap only refreshes the list.
				if (1 == position) 
					FeedbackFragment.this.showComplaintTypeDialog();
				else if (2 == position)
					FeedbackFragment.this.showBusinessTypeDialog();
				else if (3 == position)
					FeedbackFragment.this.showTimeSlotDialog();
				FeedbackFragment.this.adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Result 1 is the only code that keeps the progress dialog open; it switches the dialog's text
	 * to the SMS message. Every other code dismisses the dialog first. Codes 2 to 6 also clear
	 * both inputs and report the outcome, code 6 through a short toast instead of a dialog. Any
	 * other code just closes the progress dialog.
	 */
	@Override
	public void onCommitResult(int result)
	{		
		if(result != 1)
			progressDialog.dismiss();
		
		if(result == 1)
			progressDialog.setMessage(getString(R.string.sms_send_info));

		else if(result == 2)
		{
			//error
			Logger.error(tag,"smsSendError");
			clearInputs();
			showMessage(R.string.sms_send_error);
		}
		else if(result == 4)
		{
			//error
			Logger.error(tag,"commitWrong");
			clearInputs();
			showMessage(R.string.commit_failed);
		}
		else if(result == 3)
		{
			//success
			Logger.info(tag,"commitOk");
			clearInputs();
			showMessage(R.string.complaints_commit_success);
		}
		else if (result == 5)
		{
			//netFailture
			Logger.info(tag,"netError");
			clearInputs();
			showMessage(R.string.net_error);
		}
		else if (result == 6)
		{
			clearInputs();
			Toast.makeText(
					getActivity(), R.string.commit_failed, Toast.LENGTH_SHORT).show();;
		}
	}
	
	/**
	 * Runs after each final result, so a later commit starts from empty phone and content fields.
	 */
	private void clearInputs()
	{
		phoneInput.setText("");
		feedbackContentInput.setText("");
	}
	
	/**
	 * Copies the current screen state into the bundle for the presenter: the three displayed row
	 * values, both text fields, the two segment labels, the diagnosis text and the stored indices.
	 * The commit token is the current time in milliseconds, taken afresh on every call.
	 */
	private Bundle buildCommitArgs()
	{
		Bundle b = new Bundle();
		
		b.putLong("key_commit_token", System.currentTimeMillis());
		
		String complaintsType = complaintTypeItem.getValueView().getText().toString();
		b.putString("key_type_name", complaintsType);
		
		String businessType = businessTypeItem.getValueView().getText().toString();
		b.putString("key_business_type_name", businessType);
		
		String timeSlot = timeSlotItem.getValueView().getText().toString();
		b.putString("key_time_slot", timeSlot);
		
		String phoneInputValue = phoneInput.getText().toString();
		b.putString("key_phone_num_input", phoneInputValue);
		
		String contentInput = feedbackContentInput.getText().toString();
		b.putString("key_user_content_input", contentInput);
		
		String problemOccurs = problemOccursItem.getSelectedLabel();
		b.putString("key_problem_occurs_type_element_value", problemOccurs);
		// Maps the occurrence label back to a position. The "always" string gives 2,
		// "occasionally" gives 1, and "once", an unmatched label or null gives 0. The position
		// segment gets no index and is sent only as its label.
		if (getString(R.string.problem_occus_occasionally).equals(problemOccurs))
			problemOccursIndex = 1;
		else if (getString(R.string.problem_occus_always).equals(problemOccurs))
			problemOccursIndex = 2;
		else
			problemOccursIndex = 0;
		
		String problemPosition = problemPositionItem.getSelectedLabel();
		b.putString("key_problem_position_type_element_value", problemPosition);
		
		b.putString("key_dgns_result", diagnosisResult);
		
		b.putInt("key_complaints_type", complaintTypeIndex);
		b.putInt("key_complaints_business_type", businessTypeIndex);
		b.putInt("key_time_slot_type", timeSlotIndex);
		b.putInt("key_problem_occurs_type", problemOccursIndex);
		
		return b;
	}
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.calbelix_feedback_btn_back)
			getActivity().finish();
		// Commit stops silently when the manager reports an invalid environment. A filled phone
		// field goes straight to the commit confirmation; an empty one first asks whether to send
		// without a number.
		if ( id == R.id.btn_commit_complaints_feedback )
		{
			IManager manager =  IManager.ManagerHolder.requireInstance();
			if(!manager.validateEnvironment())
				return ;
			
			String phone = phoneInput.getText().toString();
			if( phone != null && !"".equals(phone))
			{
				confirmCommit();
			}
			else
				confirmEmptyPhone();			
		}
		else if (id == R.id.calbelix_feedback_btn_history)
		{
			// Expects the host to be a FeedBackActivity; the cast throws otherwise.
			FeedBackActivity activity = (FeedBackActivity) getActivity();
			activity.switchFragment(this, activity.getHistoryFragment());
		}
	}
	
	/**
	 * Asks for confirmation before committing. Cancel just closes the dialog, and nothing is sent.
	 */
	private void confirmCommit()
	{		
		AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information)
			.setMessage(R.string.sure_to_commit)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					IManager manager =  IManager.ManagerHolder.requireInstance();
					manager.sendReport(9);
					// showProgress comes before handleCommit because onCommitResult dismisses
					// progressDialog with no null check. If a result arrives while handleCommit
					// runs, the dialog must already exist.
					showProgress();
					committer.handleCommit(buildCommitArgs());		
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * One-button information dialog used for every final commit outcome except code 6.
	 */
	private void showMessage(int messageId)
	{
		AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information)
			.setMessage(messageId)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * Builds the dialog once and reuses it afterwards. The text is reset on every call because
	 * result code 1 replaces it with the SMS message. If the user cancels it with back, the commit
	 * token is cleared in the presenter.
	 */
	private void showProgress()
	{
		if (progressDialog == null)
		{
			progressDialog = null;
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.committing));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					committer.clearCommitToken();
				}
			});
		}

		progressDialog.setMessage(getString(R.string.committing));

		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	/**
	 * Dismisses a progress dialog that may still be showing, so its window does not outlive the
	 * fragment.
	 */
	@Override
	public void onDestroy()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Same commit path as confirmCommit once the user accepts an empty phone number. Declining
	 * puts focus back on the phone field so a number can be typed.
	 */
	private void confirmEmptyPhone()
	{		
		AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information)
			.setMessage(R.string.sure_to_phone_empty)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					IManager manager =  IManager.ManagerHolder.requireInstance();
					manager.sendReport(9);
					showProgress();
					committer.handleCommit(buildCommitArgs());		
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					phoneInput.requestFocus();
					dialog.dismiss();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
		          public void onCancel(DialogInterface dialog) {
		             
		          }
		     });
		
		builder.create().show();
	}
	
	/**
	 * Opens a single-choice list preselected at complaintTypeIndex; tapping an entry applies it
	 * and closes the list. Only the index is passed on, so this array's order must match the cases
	 * in selectComplaintType.
	 */
	private void showComplaintTypeDialog()
	{
		String complaintType1 = getString(R.string.data_service_exception);
		String complaintType2 = getString(R.string.data_3G_4G_signal_bad);
		String complaintType3 = getString(R.string.net_speed_low_or_disconnection);
		String complaintType4 = getString(R.string.personnel_service_bad);
		String complaintType5 = getString(R.string.other_cases);
		
		final String[] complaintTypes = new String[]{complaintType1,complaintType2,
				complaintType3,complaintType4,complaintType5};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.complaints_type_name).setSingleChoiceItems(complaintTypes, complaintTypeIndex,
				new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				selectComplaintType(which);
				dialog.dismiss();
				
			}
		}).setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener()
		{
			// Left empty because an AlertDialog button closes the dialog by itself; the current
			// choice stays unchanged.
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
		
			}
		});
		builder.create().show();
	}
	
	/**
	 * Same pattern as the complaint picker, over four business types that must stay in step with
	 * selectBusinessType.
	 */
	private void showBusinessTypeDialog()
	{
		String businessType1 = getString(R.string.browse_email);
		String businessType2 = getString(R.string.file_download);
		String businessType3 = getString(R.string.streaming_media);
		String businessType4 = getString(R.string.other_service_category);
		
		final String[] businessTypes = new String[]{businessType1,businessType2,
				businessType3,businessType4};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.complaints_business_type_name).setSingleChoiceItems(businessTypes, businessTypeIndex,
				new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				selectBusinessType(which);
				dialog.dismiss();
				
			}
		}).setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
		
			}
		});
		builder.create().show();
	}
	
	/**
	 * Same pattern over three time slots that must stay in step with selectTimeSlot.
	 */
	private void showTimeSlotDialog()
	{
		String timeSlotType1 = getString(R.string.five_minute);
		String timeSlotType2 = getString(R.string.fifteen_minute);
		String timeSlotType3 = getString(R.string.one_hour);
		
		final String[] timeSlotTypes = new String[]{timeSlotType1,timeSlotType2,
				timeSlotType3};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.time_period_name).setSingleChoiceItems(timeSlotTypes, timeSlotIndex,
				new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				selectTimeSlot(which);
				dialog.dismiss();
				
			}
		}).setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		builder.create().show();
	}
	
	/**
	 * Example: which = 1 stores index 1 and shows the fifteen-minute text. A value outside 0 to 2
	 * changes neither, but the list is still refreshed.
	 */
	private void selectTimeSlot(int which)
	{
		switch (which)
		{
		case 0:
			timeSlotIndex = 0;
			timeSlotItem.setValue(getString(R.string.five_minute));
			break;
		case 1:
			timeSlotIndex = 1;
			timeSlotItem.setValue(getString(R.string.fifteen_minute));
			break;
		case 2:
			timeSlotIndex = 2;
			timeSlotItem.setValue(getString(R.string.one_hour));
			break;
		default:
			break;
		}	
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the picked position and shows the matching text; indices 0 to 4 follow the array
	 * order in showComplaintTypeDialog.
	 */
	private void selectComplaintType(int which)
	{
		switch (which)
		{
		case 0:
			complaintTypeIndex = 0;
			complaintTypeItem.setValue(getString(R.string.data_service_exception));
			break;
		case 1:
			complaintTypeIndex = 1;
			complaintTypeItem.setValue(getString(R.string.data_3G_4G_signal_bad));
			break;
		case 2:
			complaintTypeIndex = 2;
			complaintTypeItem.setValue(getString(R.string.net_speed_low_or_disconnection));
			break;
		case 3:
			complaintTypeIndex = 3;
			complaintTypeItem.setValue(getString(R.string.personnel_service_bad));
			break;
		case 4:
			complaintTypeIndex = 4;
			complaintTypeItem.setValue(getString(R.string.other_cases));
			break;
		default:
			break;
		}	
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Same mapping for the four business types; any other index leaves the row as it was.
	 */
	private void selectBusinessType(int which)
	{
		switch (which)
		{
		case 0:
			businessTypeIndex = 0;
			businessTypeItem.setValue(getString(R.string.browse_email));
			break;
		case 1:
			businessTypeIndex = 1;
			businessTypeItem.setValue(getString(R.string.file_download));
			break;
		case 2:
			businessTypeIndex = 2;
			businessTypeItem.setValue(getString(R.string.streaming_media));
			break;
		case 3:
			businessTypeIndex = 3;
			businessTypeItem.setValue(getString(R.string.other_service_category));
			break;
		default:
			break;
		}	
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.complaintes_feedback,
				container,false);
		
		// initData must come first, because initViews uses the adapter and diagnosis text it
		// prepares.
		initData();
		
		initViews();
		
		return rootView;
	}
}
