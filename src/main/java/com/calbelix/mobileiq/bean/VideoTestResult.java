/*
 * Holds the outcome of a video test. It keeps the raw numbers parsed from a JSON result, text
 * forms of those numbers for display, and a category, file name and speed level derived from them.
 * parseJson reads taskErrorCode from the top level and the measurements from a nested
 * resultParameter object. It is Parcelable, so the Parcel constructor and writeToParcel must
 * handle the same fields in the same order. resultJson is not parcelled.
 */
package com.calbelix.mobileiq.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.calbelix.common.ResourceLoader;
import com.calbelix.lang.LanguagePack;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTestResult implements Parcelable {

	private static final String TAG = "VideoTestResult";

    /**
     * 0 means success. Any other value selects localized error text in parseJson.
     */
    public int errorCode = 0;					/* 任务错误码（0：成功） */
    
    public long netWorkSpeed = 0;				/* 网络速率 */
    public long downloadSpeed = 0;				/* 下载速度 */
    public long downloadTime = 0;				/* 下载耗时 */
    public long downloadLength = 0;				/* 文件下载大小 */
    public long bufferTime = 0;					/** 视频缓冲时间 */

    public String taskErrorCodeText = "";		/* 错误码描述 */
    public String netWorkSpeedText = "";			/* 网络速度文字描述 */
    public String downloadSpeedText = "";		/* 下载速度文字描述 */
    public String bufferTimeText = "";			/** 视频缓冲时间文字描述 */

    /** Extended Fields */
	public String serialId = "";					/* 测试序列号 */
    /**
     * Unlike the other strings this has no initializer, so it starts as null. Through the JSON
     * constructor it is still null when parseJson runs, so the path rewrite below is skipped
     * there.
     */
    public String destNodeName;				/* 真实地址 */
    public String category = "";					/* 操作分类（Category） */
    public String filename = "";					/* 文件名 */
    public int speedLevel = 0;					/* 速率等级 */

    /**
     * Not written to the Parcel, so this is null in an instance recreated from one.
     */
    public JSONObject resultJson; 			/* 结果 json */

    public VideoTestResult() {
	}

    protected VideoTestResult(Parcel in) {
		this.errorCode = in.readInt();
		this.netWorkSpeed = in.readLong();
		this.downloadSpeed = in.readLong();
		this.downloadTime = in.readLong();
		this.downloadLength = in.readLong();
		this.bufferTime = in.readLong();
		this.taskErrorCodeText = in.readString();
		this.netWorkSpeedText = in.readString();
		this.downloadSpeedText = in.readString();
		this.bufferTimeText = in.readString();
		this.serialId = in.readString();
		this.category = in.readString();
		this.filename = in.readString();
		this.destNodeName = in.readString();
		this.speedLevel = in.readInt();
	}

	public VideoTestResult(JSONObject json) {
    	this.parseJson(json);
	}

    public void parseJson(JSONObject json){


    	try {

    		// This is fetched first, so if resultParameter is missing the JSONException leaves
    		// every field unchanged.
    		JSONObject jo = json.getJSONObject("resultParameter");

    		/* errorCode */
    		this.errorCode = json.getInt("taskErrorCode");
    		this.taskErrorCodeText = ResourceLoader.getString("none");

    		if (this.errorCode != 0){
    			// Builds a key such as "Lang.Error.5" for error code 5.
    			this.taskErrorCodeText = LanguagePack.getInstance().getText(String.format("Lang.Error.%d", this.errorCode));
    		}

    		Logger.debug(TAG, "taskErrorCodeText:" + this.taskErrorCodeText);

    		/* netWorkSpeed */
    		this.netWorkSpeed = jo.getLong("throughput");
    		this.netWorkSpeedText = CommonUtils2.formatRate(this.netWorkSpeed, true, false);

    		/* downloadTime */
    		this.downloadLength = jo.getLong("downloadLength");
    		this.downloadTime = jo.getLong("downloadTime");

			// Integer division by 1,000,000. Any result of 0 or less becomes 1 to avoid dividing
			// by zero. For example, length 5,000,000 and time 2,500,000 give a divisor of 2 and a
			// speed of 2,500,000. A time of 400,000 gives a divisor of 1 and a speed of 5,000,000.
			long divisor = this.downloadTime/(1000*1000);
			if(divisor<=0){
				divisor=1;
			}

			this.downloadSpeed = this.downloadLength/divisor;

			this.downloadSpeedText = CommonUtils2.formatRate(this.downloadSpeed, true, false);


			/* bufferTime  */
    		this.bufferTime = jo.getLong("totalBufferTime");
			this.bufferTimeText = CommonUtils2.formatTimeUnit(this.bufferTime, false);


			// Scales throughput by 1,048,576. For example, 3,145,728 gives 3.0, which selects
			// index 1 below.
			double test = ( 1.0 * (double)this.netWorkSpeed/(double)(1024*1024));

			String[] operation = ResourceLoader.getStringArray("video_operation");
			String[] fileName = ResourceLoader.getStringArray("video_file_name_operation");

			// Up to 2 selects index 0, above 2 up to 4 selects index 1, and anything above 4
			// selects index 2. Both resource arrays need at least three entries.
			if (test <= 2) {
				this.category = operation[0];
				this.filename =  fileName[0];
			} else if(2<test && test<= 4){
				this.category = operation[1];
				this.filename =  fileName[1];
			} else if (4<test && test <= 8){
				this.category = operation[2];
				this.filename =  fileName[2];
			} else {
				this.category = operation[2];
				this.filename =  fileName[2];
			}

			if(this.destNodeName!=null){
				// Replaces the text of the last "/" segment with filename. String.replace swaps
				// every occurrence of that text, not only the last one. For example, "a/b/c.mp4"
				// with filename "x.mp4" becomes "a/b/x.mp4".
				String[] tempArr = this.destNodeName.split("/");
				this.destNodeName = this.destNodeName.replace( tempArr[tempArr.length - 1], this.filename);
			}


			// Truncates downloadSpeed / 1024 and raises any result below 10 to 10. For example,
			// 5,000 gives 4, which becomes 10, and 2,500,000 gives 2441.
			this.speedLevel = (int)(this.downloadSpeed/1024);
			if(this.speedLevel < 10){
				this.speedLevel = 10;
			}

			// Set only after every step above succeeds. On an exception it keeps its previous
			// value.
			this.resultJson = json;


		} catch (JSONException e) {
			// The error is printed and swallowed, so the object keeps the fields already assigned
			// before the failure.
			e.printStackTrace();
		}

	}

	@Override
	public String toString() {
		return "VideoTestResult{" +
				"taskErrorCode=" + errorCode +
				", netWorkSpeed=" + netWorkSpeed +
				", downloadSpeed=" + downloadSpeed +
				", downloadTime=" + downloadTime +
				", downloadLength=" + downloadLength +
				", bufferTime=" + bufferTime +
				", taskErrorCodeText='" + taskErrorCodeText + '\'' +
				", netWorkSpeedText='" + netWorkSpeedText + '\'' +
				", downloadSpeedText='" + downloadSpeedText + '\'' +
				", bufferTimeText='" + bufferTimeText + '\'' +
				", serialId='" + serialId + '\'' +
				", category='" + category + '\'' +
				", filename='" + filename + '\'' +
				", destNodeName='" + destNodeName + '\'' +
				", speedLevel=" + speedLevel +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// This order must match the reads in the Parcel constructor exactly.
		dest.writeInt(this.errorCode);
		dest.writeLong(this.netWorkSpeed);
		dest.writeLong(this.downloadSpeed);
		dest.writeLong(this.downloadTime);
		dest.writeLong(this.downloadLength);
		dest.writeLong(this.bufferTime);
		dest.writeString(this.taskErrorCodeText);
		dest.writeString(this.netWorkSpeedText);
		dest.writeString(this.downloadSpeedText);
		dest.writeString(this.bufferTimeText);
		dest.writeString(this.serialId);
		dest.writeString(this.category);
		dest.writeString(this.filename);
		dest.writeString(this.destNodeName);
		dest.writeInt(this.speedLevel);

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * createFromParcel builds through the Parcel constructor, and newArray returns a typed
	 * VideoTestResult array.
	 */
	public static final Creator<VideoTestResult> CREATOR = new Creator() {
		@Override
		public VideoTestResult createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return createArray(size);
		}

		public VideoTestResult readFromParcel(Parcel in) {
			return new VideoTestResult(in);
		}

		public VideoTestResult[] createArray(int size) {
			return new VideoTestResult[size];
		}
	};
}
