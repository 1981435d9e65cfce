/*
 * Refreshes server replies to stored complaints on the executor thread. dispatch with code 7 posts
 * the bundle, and fetchReplies sends the IDs of every stored Feedback row to the server session,
 * blocking up to 10 seconds on a CountdownTimer that onTaskComplete stops. Rows in the reply
 * update reply text, time and read flag by message ID. The caller gets onUpdate(7) after an update
 * and onComplete(7) otherwise. DAO work is synchronized on the class, so instances never
 * interleave database access.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.contract.BaseModel;
import com.calbelix.mobileiq.bean.Feedback;
import com.calbelix.mobileiq.constants.ComplaintKeys;
import com.calbelix.mobileiq.dao.FeedbackDao;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.util.CountdownTimer;
import com.calbelix.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyModel extends BasicModel
	implements BaseModel, ComplaintKeys, Task.TaskCallback {
	private volatile CountdownTimer timeoutTimer;
	private volatile String resultContent;
	
	@Override
	protected void handleMessage2(Message msg) {
		Bundle extra = null;
		switch (msg.what) {
		case 7:
			extra = (Bundle) msg.obj;
			fetchReplies(extra);
			break;
		}
	}

	private void fetchReplies(Bundle extra) {
		String ids;
		// IDs are joined with commas, as "a,b,c"; with no stored rows the list is an empty string.
		synchronized (ReplyModel.class) {
			FeedbackDao dao = new FeedbackDao();
			List<Feedback> list = dao.queryAll();
			StringBuilder builder = new StringBuilder();
			boolean isFirst = true;
			for(Feedback feedback : list) {
				if(isFirst) {
					isFirst = false;				
				} else {
					builder.append(",");
				}
				builder.append(feedback.getMsgId());
			}
			dao.close();
			ids = builder.toString();
		}
		// The previous reply is cleared and the timer created before the request, so a reply that
		// arrives quickly has a timer to stop.
		resultContent = null;
		timeoutTimer = new CountdownTimer(10000L);
		IManager.ManagerHolder.requireInstance().getServerSession()
				.fetchFeedbackList(ids, this);
		// blocks until the reply arrives or the timeout elapses
		timeoutTimer.start();
		timeoutTimer = null;
		
		JSONObject result = null;
		result = JsonUtils.parseObject(resultContent);
		int errorCode = 0;
		if (result == null) {
			getCallback().onComplete(7, extra);
			return;
		}
		try {
			// A missing errorCode counts as 0, and the rows are applied.
			errorCode = result.getInt("errorCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (errorCode != 0) {
			getCallback().onComplete(7, extra);
			return;
		}
		//update database
		synchronized (ReplyModel.class) {
			FeedbackDao dao = new FeedbackDao();		
			try {
				JSONArray rows = result.getJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					String msgId = rows.getJSONObject(i).getString("id");
					String replyDescription = rows.getJSONObject(i).getString("replyDescription");
					String replyTime = rows.getJSONObject(i).getString("replyTime");
					// The reply time is reformatted only when the parsed value divided by 1000 is
					// positive; otherwise the server's text is kept as it is.
					long time = Long.parseLong(replyTime) / 1000;
					if(time > 0) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date(time);
						replyTime = formatter.format(date);
					}
					
					Feedback product = dao.queryByMsgId(msgId);
					if (product != null) {
						// The read flag stays "1" only when the reply time is unchanged and the
						// row was already read; a new or changed reply time marks it unread.
						String hasRead = replyTime.equals(product.getReplyTime())
								&& "1".equals(product.getHasRead()) ? "1"
								: "0";
						
						product.setHasRead(hasRead);
						product.setReplyTime(replyTime);
						product.setReply(replyDescription);
					}
					dao.updateByMsgId(msgId, product);
				}
			} catch (JSONException e) {
				// Rows handled before a malformed one keep their updates.
				getCallback().onComplete(7, extra);
				return;
			} finally {
				dao.close();
			}
		}
		getCallback().onUpdate(7, extra);
	}

	@Override
	public void dispatch(ModelListener.ResultCallback callback, int what, Bundle extra) {
		switch(what) {
		case 7:
			Message.obtain(getExecutorHandler(), 7, extra).sendToTarget();
			break;
		}
	}

	@Override
	public void onTaskComplete(Task task, Bundle result) {
		// The content is stored even when no fetch is waiting; the next fetch clears it before
		// sending its request.
		this.resultContent = result.getString("result_content");
		CountdownTimer timer = timeoutTimer;
		if(timer != null) {
			timer.stop();
		}
	}
}
