/*
 * Shows a non-cancelable alert whose message ends in a countdown such as "( n )". When the count
 * runs out, the dialog dismisses itself and calls the finish listener. Call setCountdown before
 * show(); show() starts a tick loop on the handler, and cancel() stops it.
 */
package com.calbelix.mobileiq.app.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * 带倒计时的对话框
 *
 */
public class CountdownDialog {
	
	private Context context;
	private int remainingSeconds;
	private String message;
	private String baseMessage;
	private AlertDialog dialog;
	private static final int MSG_TICK = 1;
	private CountdownFinishListener finishListener;
	
	
	/**
	 * Runs on the looper of the thread that built the dialog. With 3 seconds, the ticks at 0.2 s,
	 * 1.2 s and 2.2 s show 2, 1 and then the bare base text, and the tick at 3.2 s dismisses the
	 * dialog.
	 */
	private Handler tickHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_TICK:
				if(remainingSeconds > 0){
					remainingSeconds--;
					String message = buildCountdownText(baseMessage,remainingSeconds);
					dialog.setMessage(message);
					tickHandler.sendEmptyMessageDelayed(MSG_TICK, 1000);
				}else{
					dialog.dismiss();
					finishListener.onFinished();
				}
			}
		}};

		public CountdownDialog(Context context){
			this.context = context;
			dialog = new AlertDialog.
					Builder(this.context).
					setCancelable(false).
					create();
			dialog.setTitle("提示");
		}
	
		/**
		 * 设置倒计时消息
		 * @param message 消息正文，若含有"("，则从"("起的内容会被替换为剩余秒数
		 * @param seconds 倒计时总秒数
		 */
	public void setCountdown(String message,int seconds){
		remainingSeconds = seconds;
		baseMessage = message;
		this.message = buildCountdownText(message, remainingSeconds);
			dialog.setMessage(this.message);
	}
	
	/**根据基础消息和倒计时数，组装倒计时显示文字*/
	private String buildCountdownText(String base,int sec){
		String text = base;
		if(base != null && base.length()>0 && sec > 0){
			int indexOf = base.indexOf("(");
			if(indexOf > 0){
				text = base.substring(0,indexOf);;
			}
			text += "( "+sec+" )";
		}
		return text;
	}
	
	/**设置倒计时停止后的监听器*/
	public void setFinishListener(CountdownFinishListener listener){
		this.finishListener = listener;
	}

	
	public void setPositiveButton(String text,DialogInterface.OnClickListener listener){
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, text,listener);
	}
	
	public void show(){
		dialog.show();
		// The first tick comes after 200 ms and later ones every 1000 ms, so the first shown
		// number lasts only briefly.
		tickHandler.sendEmptyMessageDelayed(MSG_TICK,1000/5);
	}
	
	public void cancel(){
		// This only drops the pending tick, so the dialog stays shown and the finish listener is
		// not called.
		tickHandler.removeMessages(MSG_TICK);
	}
	
	
	/**倒计时停止后的监听器*/
	public interface CountdownFinishListener{
		void onFinished();
	}
}
