/*
 * A serializable result row with a name, a type code, label and detail text, and three counters.
 * copy builds a duplicate through Object.clone, and clone delegates to it. getTypeKey maps the
 * type code to a key string, and toString renders the row as one line of text.
 */
package com.calbelix.mobileiq.bean;

import java.io.Serializable;

public class ResultRecord implements Serializable, Cloneable {

	public static final int TYPE_TEST = 1;
	public static final int TYPE_TRACERT = 2;

	private static final long serialVersionUID = 1L;

	public String name;
	public int type;
	public String label;
	public String detail;
	public int itemCount;
	public int sequence;
	public int retryCount;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// If Object.clone ever failed, copy would print the stack trace and this would return null
		// rather than throw.
		return this.copy();
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * For example, type 1 gives "test_result", type 2 gives "tracert_sub_header", and 0 or any
	 * other value gives "".
	 */
	public String getTypeKey() {
		if (TYPE_TEST == this.type) {
			return "test_result";
		} else if (TYPE_TRACERT == this.type) {
			return "tracert_sub_header";
		} else {
			return "";
		}
	}

	public ResultRecord copy() {
		ResultRecord newRecord = null;
		try {
			// super.clone already makes a shallow copy of every field because the class implements
			// Cloneable. The assignments below write the same values again.
			newRecord = (ResultRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
		newRecord.name = this.name;
		newRecord.retryCount = this.retryCount;
		newRecord.type = this.type;
		newRecord.detail = this.detail;
		newRecord.label = this.label;
		newRecord.itemCount = this.itemCount;
		newRecord.sequence = this.sequence;
		return newRecord;
	}
	
	@Override
	public String toString() {
		// Renders as "label: detail" plus a newline, so concatenated records come out one per
		// line.
		return this.label + ": " + this.detail + "\n";
	}

}
