/*
 * Submits a user complaint on the model's executor thread. startSubmit posts the form bundle, and
 * submitComplaint gathers device data and builds a comma-separated summary plus a JSON object from
 * the form labels. It sends them to the server session and blocks on a 10-second CountdownTimer
 * until onTaskComplete stops it. A reply with errorCode 0 is stored as a Feedback row; with no
 * reply, the complaint falls back to SMS when the setting allows. sendTimer and responseContent
 * are shared between the blocked executor thread and the task callback, and each outcome goes to
 * getCallback().onSuccess with a numeric code.
 */
package com.calbelix.mobileiq.app.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.app.contract.BundleModel;
import com.calbelix.mobileiq.bean.Feedback;
import com.calbelix.mobileiq.constants.ComplaintKeys;
import com.calbelix.mobileiq.dao.FeedbackDao;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.util.CountdownTimer;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintModel extends BasicModel implements BundleModel, ComplaintKeys, Task.TaskCallback {
	private String logTag = "FeedbackModel";
	private final int initialState = 2;
	private volatile CountdownTimer sendTimer;
	private volatile String responseContent;
	private long lastTime = -1;
	private String destPhoneNum = "12345678901";
	/**
	 * Sequence number stamped on split SMS messages; sendSms moves it into 11..91 before each
	 * send, so it always prints as two digits.
	 */
	private int messageSeq = 10;
	private String smsLogTag = "SMSTAG";
	
	@Override
	protected void handleMessage2(Message msg) {
		Bundle extra = null;
		extra = (Bundle) msg.obj;
		submitComplaint(extra);
	}
	
	@Override
	public void startSubmit(Bundle extra) {
		// Hands the form bundle to the executor handler, where handleMessage2 runs
		// submitComplaint, so the blocking wait runs on that handler's thread rather than the
		// caller's.
		Message. obtain(getExecutorHandler(), 0, extra).sendToTarget();
	}
	
	private void submitComplaint(Bundle extra) {
		Bundle result = new Bundle();
		// Only the commit token is echoed back in every callback bundle, so the receiver can match
		// each outcome to the submission that caused it.
		result.putLong("key_commit_token", extra.getLong("key_commit_token", 0));
		
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String phoneNumber = SystemManager.getInstance().getLine1Number();
		// An empty or missing line number is sent as the literal text "null".
		if (phoneNumber == "" || phoneNumber == null || phoneNumber.equals("") || phoneNumber.length() == 0)
		{
			phoneNumber = "null";
		}
		String signalChar = String.valueOf(SystemManager.getInstance().getMobileSignalStrength());
		long cellID = SystemManager.getInstance().getCellId();
		String imsiID = SystemManager.getInstance().getSubscriberId();
		
		// Location defaults to "-1:-1" when none is known; otherwise longitude comes first, as
		// "lon:lat".
		String addresCode = "-1:-1";
		if(SystemManager.getInstance().getCurrentLocation() != null) {
			addresCode = "" + SystemManager.getInstance().getCurrentLocation().getLongitudeString() + ":" + SystemManager.getInstance().getCurrentLocation().getLatitudeString();
		}
		int typeElement = extra.getInt("key_complaints_type", 0);
		int businessTypeElement = extra.getInt("key_complaints_business_type", 0);
		int timeSlotTypeElement = extra.getInt("key_time_slot_type", 0);
		int problemOccursTypeElement = extra.getInt("key_problem_occurs_type", 0);
		// Form indices arrive 0-based and are sent 1-based, so a missing key defaults to 0 and is
		// sent as 1. The fields are time, type, business type, time slot, the problem-occurs index
		// twice, signal, cell ID, line number, subscriber ID and location.
		String extraInfo = formatter.format(date) + "," + (typeElement + 1) + "," + (businessTypeElement + 1)
				+ "," + (timeSlotTypeElement + 1) + "," + (problemOccursTypeElement + 1) + "," + (problemOccursTypeElement + 1)
				+ "," + signalChar + "," + cellID + "," + phoneNumber + "," + imsiID 
				+ "," + addresCode;
		JSONObject content = new JSONObject();
		String sendInfo = "";
		// sendInfo and content get the same label:value pairs, with labels from resources; if a
		// put throws, both stop at the pair that failed.
		try {
			String complaintsTypeName = extra.getString("key_type_name", "");
			String complaintsName = ResourceLoader.getString("complaints_type_name");
			sendInfo = complaintsName + ":" + complaintsTypeName;
			content.put(complaintsName, complaintsTypeName);
			
			String complaintsBusinessTypeName = extra.getString("key_business_type_name", "");
			complaintsName = ResourceLoader.getString("complaints_business_type_name");
			sendInfo += "," + complaintsName + ":" + complaintsBusinessTypeName;
			content.put(complaintsName, complaintsBusinessTypeName);
			
			String timeSlotName = extra.getString("key_time_slot", "");
			complaintsName = ResourceLoader.getString("time_period_name");
			sendInfo += "," + complaintsName + ":" + timeSlotName;
			content.put(complaintsName, timeSlotName);
			
			String problemOccursTypeElement_value = extra.getString("key_problem_occurs_type_element_value", "");
			Logger.debug(logTag, "problemOccusTypeElement"+ problemOccursTypeElement_value);
			complaintsName = ResourceLoader.getString("problem_occurs");
			sendInfo  += "," + complaintsName + ":" + problemOccursTypeElement_value;
			content.put(complaintsName, problemOccursTypeElement_value);
			
			String problemPositionTypeElement_value = extra.getString("key_problem_position_type_element_value", "");
			Logger.debug(logTag, "problemPositionTypeElement"+ problemPositionTypeElement_value);
			complaintsName = ResourceLoader.getString("problem_position");
			sendInfo  += "," + complaintsName + ":" + problemPositionTypeElement_value;
			content.put(complaintsName, problemPositionTypeElement_value);
			
			// Phone number and free text are added only when present, and the diagnosis only
			// together with free text.
			String phoneNum = extra.getString("key_phone_num_input");
			if(phoneNum != null) {
				complaintsName = ResourceLoader.getString("conplaint_phone_id");
				sendInfo += "," + complaintsName + ":" + phoneNum;
				content.put(complaintsName, phoneNum);
			}
			
			String userContent = extra.getString("key_user_content_input");
			if(userContent != null) {
				Logger.debug(logTag, "problemPositionTypeElement"+ userContent);
				complaintsName = ResourceLoader.getString("problem_userinput");
				sendInfo += "," + complaintsName + ":" + userContent;
				content.put(complaintsName, userContent);
				//add diagnosis
				String dgnsrst = extra.getString("key_dgns_result");
				if(dgnsrst != null){
					complaintsName = ResourceLoader.getString("diagnosis");
					sendInfo += "," + complaintsName + ":" + dgnsrst;
					content.put(complaintsName, dgnsrst);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String contentType = extra.getString("key_type_name");

		// The timer must exist before the request goes out, since onTaskComplete drops any
		// response that finds sendTimer null.
		sendTimer = new CountdownTimer(10000L);
		IManager.ManagerHolder.requireInstance().getServerSession()
				.submitFeedback(2, contentType, extraInfo, content, this);

		// blocks until the response arrives or the timeout elapses
		sendTimer.start();
		// Cleared so that a late response finds no timer and is dropped.
		sendTimer = null;
		
		// responseContent is cleared after parsing, so a later submission starts without this
		// one's reply.
		JSONObject jo = JsonUtils.parseObject(responseContent);
		responseContent = null;
		boolean isCheck = IManager.ManagerHolder
				.requireInstance().getSettings()
				.getBoolean("isSmsComplaintSetChecked", true);
		// With no usable reply and SMS fallback off, the caller gets code 5 and, a second later,
		// code 4. With fallback on, it gets code 1 and then the SMS outcome: 3 on success or 2 on
		// failure.
		if (null == jo) {
			if (!isCheck) {
				getCallback().onSuccess(5, result);
				SystemClock.sleep(1000);
				getCallback().onSuccess(4, result);
				return;
			}
			SystemClock.sleep(1000);
			getCallback().onSuccess(1, result);
			Logger.warn(logTag, "net can not connect");
			
			// fall back to sending the complaint by SMS
			BroadcastReceiver smsReceiver = null;
			try {
				// The PendingIntent fires the SMS_SENT broadcast the receiver below listens for;
				// the receiver is not exported, so only this app's broadcast reaches it.
				PendingIntent sentIntent = PendingIntent.getBroadcast(
						IManager.ManagerHolder.requireInstance().getContext(), 0,
						new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
				IManager.ManagerHolder.requireInstance().getContext()
						.registerReceiver(smsReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context _context, Intent _intent) {
								// Because the receiver unregisters on its first broadcast, a
								// message split into parts reports only the result of the first
								// part sent.
								IManager.ManagerHolder.requireInstance().getContext()
										.unregisterReceiver(this);
								switch (getResultCode()) {
								case Activity.RESULT_OK:
									Logger.info(logTag, "send sms OK");
									getCallback().onSuccess(3, result);
									break;
								default:
									Logger.warn(logTag, "send sms wrong");
									getCallback().onSuccess(2, result);
								}
							}
						}, new IntentFilter("SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);
				sendSms(sendInfo, sentIntent);
			} catch (Exception e) {
				e.printStackTrace();
				// A receiver registered before the failure is removed here, since its broadcast
				// may never arrive.
				if (smsReceiver != null) {
					try {
						IManager.ManagerHolder.requireInstance().getContext()
								.unregisterReceiver(smsReceiver);
					} catch (IllegalArgumentException ignored) {
						// not registered, or already unregistered by its first broadcast
					}
				}
				getCallback().onSuccess(2, result);
			}
			return;
		} else {
			// A missing errorCode leaves ret_code at 0 and counts as success; any nonzero value
			// reports code 6 and stores nothing.
			int ret_code = 0;
			try {
				ret_code = jo.getInt("errorCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ret_code != 0) {
				getCallback().onSuccess(6, result);
				return;
			}
			
			//update database;
			FeedbackDao dao = new FeedbackDao();
			// The first entry of results holds the server's message ID. It is stored with the
			// summary and send time, and empty reply fields, so ReplyModel can later match replies
			// by ID.
			try {
				JSONArray array;
				array = jo.getJSONArray("results");
				String msgId = array.getJSONObject(0).getString("id");
				Feedback product = new Feedback();
				product.setMsgId(msgId);
				product.setMessage(sendInfo);
				product.setSendTime(formatter.format(date));
				product.setReply("");
				product.setReplyTime("");
				dao.insert(product);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				dao.close();
			}
		}
		// Reached after a stored reply, and also when the results array could not be read, since
		// that exception is only printed.
		getCallback().onSuccess(3, result);
	}
	
	public boolean sendSms(final String sInfo, PendingIntent sentIntent) {
		String info = sInfo;
		// Wraps after 91: 90 becomes 91, while 91 resets to 10 and becomes 11.
		if (this.messageSeq > 90)
			this.messageSeq = 10;
		this.messageSeq += 1;
		
		SmsManager smsManager = SmsManager.getDefault();
		// Up to 130 characters go as one message prefixed "+@500101"; longer text is split into
		// parts.
		if (info.length() <= 130) {
			info = "+@" + "500101" + sInfo;
			// The destination is read from settings before every send, with null as the default,
			// replacing the field's initial value.
			this.destPhoneNum = IManager.ManagerHolder.requireInstance().getSettings().getString("destinedPhoneNum", (String) null);
			Logger.debug(this.smsLogTag, "send message is" + info);
			smsManager.sendTextMessage(this.destPhoneNum, null, info, sentIntent, null);
		} else {
			// split into 130-character parts, each prefixed with sequence, part count and part index
			int packNum = 0;
			String totalNum = null;
			String currentNum = null;
			String message = null;
			BigDecimal result = new BigDecimal(info.length());
			// packNum = (length - 1) / 130 + 1. For example, 300 characters give 3 parts of 130, 130
			// and 40.
			packNum = Integer.parseInt(result.subtract(BigDecimal.ONE)
					.divideToIntegralValue(new BigDecimal(130)).toString()) + 1;
			Logger.debug(this.smsLogTag, "the message is " + info);
			for (int i = 1; i <= packNum; i++) {
				if (i == packNum) {
					// The last part takes the remainder, which the packNum formula keeps between 1
					// and 130 characters.
					message = sInfo.substring((i - 1) * 130, sInfo.length());
				} else {
					message = sInfo.substring((i - 1) * 130, i * 130);
				}
				// Part count and index are zero-padded to two digits, so part 1 of 3 with sequence
				// 11 starts "+@110301"; above 99 parts they widen to three digits.
				if (packNum < 10)
					totalNum = "0" + packNum;
				else {
					totalNum = "" + packNum;
				}
				if (i < 10)
					currentNum = "0" + i;
				else {
					currentNum = "" + i;
				}
				info = "+@" + this.messageSeq + totalNum + currentNum + message;
				Logger.debug(this.smsLogTag, "message is " + info);
				this.destPhoneNum = IManager.ManagerHolder.requireInstance().getSettings().getString(
						"destinedPhoneNum", (String) null);

				// Every part reuses the same sentIntent.
				smsManager.sendTextMessage(this.destPhoneNum, null, info, sentIntent, null);
			}
		}
		return true;
	}
	
	@Override
	public void onTaskComplete(Task task, Bundle result) {
		// Taken only while its submission still waits: a response after the timeout is dropped,
		// so the next submission can't read it as its own.
		CountdownTimer timer = sendTimer;
		// responseContent is written before stop, so the woken executor thread reads this
		// response.
		if(timer != null) {
			responseContent = result.getString("result_content");
			timer.stop();
		}
	}
}
