/*
 * Carries one feedback entry as plain strings: a message, its reply, two timestamps, a read flag
 * and a selection flag. The getters and setters store and return values unchanged, so the
 * timestamps and flags keep whatever text the caller puts in.
 */
package com.calbelix.mobileiq.bean;

public class Feedback {
	private String id;
	private String msgId;
	private String message;
	// 提交时间
	private String sendTime;
	private String reply;
	// 回复时间
	private String replyTime;
	// 是否已读
	private String hasRead;
	private String selFlag;

	@Override
	public String toString() {
		// The labels use lowercase or underscored names such as msgid, sendtime and has_read. id
		// and msgId print without quotes, the other fields are quoted, and null fields print as
		// the word null.
		return "Feedback{" + "id=" + id + ", msgid=" + msgId + ", message='"
				+ message + '\'' + ", sendtime='" + sendTime + '\''
				+ ", reply='" + reply + '\'' + ", replytime='" + replyTime
				+ '\'' + ", has_read='" + hasRead + '\'' + ", selFlag='"
				+ selFlag + '\'' + '}';
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}

	public String getHasRead() {
		return hasRead;
	}

	public void setHasRead(String hasRead) {
		this.hasRead = hasRead;
	}

	public String getSelFlag() {
		return selFlag;
	}

	public void setSelFlag(String selFlag) {
		this.selFlag = selFlag;
	}
}
