/*
 * Counts the bytes this app's UID sends and receives, splits them into mobile and Wi-Fi totals for
 * the month and for the current day, and keeps them as JSON in one file per month. start2 records
 * the starting counter values, restores saved totals through loadTraffic and starts a
 * TrafficSampler thread that calls saveTraffic every sampleInterval milliseconds until stop is
 * called. Each save takes the change since the previous sample from getTrafficDelta, adds it to
 * the totals for the given network type and rewrites the file, keeping a backup copy while it
 * writes. Web byte counts fed in from outside are tracked alongside and subtracted by the
 * get*AppBytes methods. Test counters and online time are stored in the same file.
 */
package com.calbelix.common;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calbelix.storage.FileUtils;
import com.calbelix.util.Logger;

public class TrafficMonitor {
	/**
	 * Network type codes shared by networkType, getNetworkType and saveTraffic; saveTraffic adds
	 * everything that is not TYPE_MOBILE, including TYPE_UNKNOWN, to the Wi-Fi totals.
	 */
	public static final int TYPE_MOBILE = 0;  
	public static final int TYPE_WIFI = 1;	
	public static final int TYPE_UNKNOWN = 2; 
	private final String tag = TrafficMonitor.class.getSimpleName();
	private final String filePrefix = "traffic";

	private Context context = null;
	
	/**
	 * Milliseconds the sampler sleeps between saves.
	 */
	private int sampleInterval = 5000;
	
	/**
	 * Network type the sampler charges each delta to; only start2 and checkNetworkChange change
	 * it.
	 */
	private int networkType = TYPE_MOBILE;

	/**
	 * Cumulative UID counter values at the previous sample; getTrafficDelta subtracts them and
	 * then moves them forward.
	 */
	private long lastTxBytes = 0;
	
	private long lastRxBytes = 0;

	/**
	 * Monthly totals, restored by loadTraffic and cleared when saveTraffic sees a new month with
	 * no file.
	 */
	private long mobileTxBytes = 0;

	private long mobileRxBytes = 0;

	private long wifiTxBytes = 0;

	private long wifiRxBytes = 0;

	private long mobileWebTxBytes = 0;

	private long mobileWebRxBytes = 0;

	private long wifiWebTxBytes = 0;

	private long wifiWebRxBytes = 0;

	/**
	 * Totals for currentDay only, cleared by saveTraffic when the day string changes.
	 */
	private long dayMobileTxBytes = 0;

	private long dayMobileRxBytes = 0;

	private long dayWifiTxBytes = 0;

	private long dayWifiRxBytes = 0;

	private long dayMobileWebTxBytes = 0;

	private long dayMobileWebRxBytes = 0;

	private long dayWifiWebTxBytes = 0;

	private long dayWifiWebRxBytes = 0;
	
	/**
	 * Running web byte counts added from outside; the last* pair below holds their values at the
	 * previous sample.
	 */
	private long webTxBytes = 0;
	
	private long webRxBytes = 0;
	
	private long lastWebTxBytes = 0;
	
	private long lastWebRxBytes = 0;
	/**
	 * Highest results returned so far by getMobileAppBytes and getDayMobileAppBytes, so those
	 * results never go down.
	 */
	private long lastMobileAppBytes = 0;
	private long lastDayMobileAppBytes = 0;

	private long onlineTime;
	
	/**
	 * While true, saveTraffic adds nothing and writes nothing.
	 */
	private boolean paused = false;
	
	private long unusedLongOne = 0;
	
	private long unusedLongTwo = 0;
	
	private int testNum = 0;
	
	private int dayTestNum = 0;
	
	private int testSuccNum = 0;
	
	private int daySuccNum = 0;
	
	private int testFailNum = 0;
	
	private int dayFailNum = 0;
	
	/**
	 * Key of the day entry being updated, in getCurrentDay's format.
	 */
	private String currentDay = "";
	
	private String currentMonth = "";
	
	/**
	 * This app's UID, set by start2; it stays -1 until then.
	 */
	public int uid = -1;
	
	private String packageName = "";
	
	private boolean stopped = false;
	

	/**
	 * Sampler loop. It locks the sampler object, not the monitor, but saveTraffic takes the
	 * monitor's own lock. An interrupt is only printed and the loop goes on, so only stop ends it,
	 * once the current sleep is over.
	 */
	public class TrafficSampler implements Runnable {
		
		@Override
		public synchronized void run() {
			while (!stopped) {
				saveTraffic(networkType);
				
				try {
					Thread.sleep(sampleInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Must run before any other method that needs context or uid. The counter values are read
	 * first so the first delta covers only traffic after start. currentDay is set before
	 * loadTraffic because loadTraffic matches day entries against it.
	 */
	public void start2(Context context) {
		this.context = context;
		this.uid = this.context.getApplicationInfo().uid;
		this.packageName = this.context.getApplicationInfo().packageName;
		// API 18 and later read the per-UID counters from TrafficStats, while older releases use
		// ProcessMonitor's TCP counts. getTrafficDelta uses the same split, so both read from the
		// same source.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			lastTxBytes = TrafficStats.getUidTxBytes(uid);
			lastRxBytes = TrafficStats.getUidRxBytes(uid);
		} else {
			lastTxBytes = ProcessMonitor.getInstance().getTcpSent(uid);
			lastRxBytes = ProcessMonitor.getInstance().getTcpReceived(uid);
		}
		webTxBytes = 0;
		webRxBytes = 0;
		lastWebTxBytes = 0;
		lastWebRxBytes = 0;
		lastMobileAppBytes = 0;
		lastDayMobileAppBytes = 0;
		currentDay = this.getCurrentDay();
		currentMonth = this.getCurrentMonth();
		networkType = getNetworkType();
		loadTraffic();
		new Thread(new TrafficSampler()).start();
	}
	
	/**
	 * Saves the traffic since the last sample under the old type before switching, so those bytes
	 * are charged to the network they were used on.
	 */
	public void checkNetworkChange(){
		if(networkType != getNetworkType()){
            saveTraffic(networkType);
            networkType = getNetworkType();
		}
	}

	/**
	 * Returns TYPE_UNKNOWN when there is no active network, it is unavailable, it is neither Wi-Fi
	 * nor mobile, or the lookup throws.
	 */
	public int getNetworkType(){
		int result = TYPE_UNKNOWN;
		try{
			ConnectivityManager connectivityManager = 
					(ConnectivityManager)this.context.getSystemService( Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = null;
			if (connectivityManager != null) {
				activeNetInfo = connectivityManager.getActiveNetworkInfo();
			}
			if (activeNetInfo != null && connectivityManager != null && activeNetInfo.isAvailable()) {
				int nType = activeNetInfo.getType();
				if( nType == ConnectivityManager.TYPE_WIFI ){
					result = TYPE_WIFI;
				}
				else if( nType == ConnectivityManager.TYPE_MOBILE ){
					result = TYPE_MOBILE;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The backup file is read first if it exists, because saveTraffic deletes it only after the
	 * main file is written successfully. Empty content zeroes the byte totals but leaves the test
	 * counters and onlineTime as they are.
	 */
	public void loadTraffic() {
		String content = "";
		if (FileUtils.ensureFile(getTrafficBakFilePath(), false)) {
			content = FileUtils.readTextFile(getTrafficBakFilePath());
			Logger.debug(tag, tag + "get traffic from bak file" + content);
		} else {
			content = FileUtils.readTextFile(getTrafficFilePath());
			Logger.debug(tag, tag + "get traffcic from file" + content);
		}
		if (content.length() <= 0) {
			mobileRxBytes = 0;
			mobileTxBytes = 0;
			wifiRxBytes = 0;
			wifiTxBytes = 0;
			mobileWebTxBytes = 0;
			mobileWebRxBytes = 0;
			wifiWebTxBytes = 0;
			wifiWebRxBytes = 0;
			dayMobileRxBytes = 0;
			dayMobileTxBytes = 0;
			dayWifiRxBytes = 0;
			dayWifiTxBytes = 0;
			dayMobileWebTxBytes = 0;
			dayMobileWebRxBytes = 0;
			dayWifiWebTxBytes = 0;
			dayWifiWebRxBytes = 0;
			lastMobileAppBytes = 0;
			lastDayMobileAppBytes = 0;
		} else {
			// A missing key throws JSONException, which is only printed, so fields assigned before
			// it keep their new values. Day fields change only when an entry matches currentDay;
			// otherwise they keep their current values.
			try {
				JSONObject jobjTraffic = new JSONObject(content);
				mobileRxBytes = jobjTraffic.getLong("mobile_rx_bytes");
				mobileTxBytes = jobjTraffic.getLong("mobile_tx_bytes");
				wifiRxBytes = jobjTraffic.getLong("wifi_rx_bytes");
				wifiTxBytes = jobjTraffic.getLong("wifi_tx_bytes");
				wifiWebTxBytes = jobjTraffic.getLong("wifi_web_tx_bytes");
				wifiWebRxBytes = jobjTraffic.getLong("wifi_web_rx_bytes");
				mobileWebTxBytes = jobjTraffic.getLong("mobile_web_tx_bytes");
				mobileWebRxBytes = jobjTraffic.getLong("mobile_web_rx_bytes");
				testNum = jobjTraffic.getInt("test_num");
				testSuccNum = jobjTraffic.getInt("test_result_succ_num");
				testFailNum = jobjTraffic.getInt("test_result_fail_num");
				onlineTime = jobjTraffic.getLong("onlinetime");
				JSONArray jarry = jobjTraffic.getJSONArray("day");
				for (int i = 0; i < jarry.length(); i++) {
					JSONObject jobj = jarry.getJSONObject(i);
					if (currentDay.equals(jobj.getString("day")) == true) {
						dayMobileRxBytes = jobj.getLong("mobile_rx_bytes");
						dayMobileTxBytes = jobj.getLong("mobile_tx_bytes");
						dayWifiRxBytes = jobj.getLong("wifi_rx_bytes");
						dayWifiTxBytes = jobj.getLong("wifi_tx_bytes");
						dayMobileWebTxBytes = jobj.getLong("mobile_web_tx_bytes");
						dayMobileWebRxBytes = jobj.getLong("mobile_web_rx_bytes");
						dayWifiWebTxBytes = jobj.getLong("wifi_web_tx_bytes");
						dayWifiWebRxBytes = jobj.getLong("wifi_web_rx_bytes");
                        dayTestNum = jobj.getInt("test_num");
                        daySuccNum = jobj.getInt("test_result_succ_num");
                        dayFailNum = jobj.getInt("test_result_fail_num");
					}
				}
				lastMobileAppBytes = 0;
				lastDayMobileAppBytes = 0;
			} catch (JSONException ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * Reads the stored JSON (backup first) so that fields not held in memory survive the rewrite.
	 */
	public void saveTraffic(int nCnnType){
		synchronized(this){
			String content = "";
			if(FileUtils.ensureFile(getTrafficBakFilePath(), false)){
				content = FileUtils.readTextFile(getTrafficBakFilePath());
			}else{
				content = FileUtils.readTextFile(getTrafficFilePath());
			}
			try {
				JSONObject jsonTraffic = null;
				if (content.length() <= 0) {
					jsonTraffic = new JSONObject();
				}else {
					jsonTraffic = new JSONObject(content);
				}
				// Delta array order is {rx, tx, webRx, webTx}; the length checks fall back to 0
				// for any missing slot.
				long bytes[] = getTrafficDelta();
				long deltaRxBytes = bytes.length>0 ? bytes[0] : 0;
				long deltaTxBytes = bytes.length>1 ? bytes[1] : 0;
				long deltaRtpRxBytes = bytes.length>2 ? bytes[2] : 0;
				long deltaRtpTxBytes = bytes.length>3 ? bytes[3] : 0;
				// Web bytes cannot be larger than the total. For example, rx 100, tx 40, webRx 90
				// and webTx 80 give 170 > 140, so webRx becomes 50 and webTx 20.
				if(((deltaRtpRxBytes+deltaRtpTxBytes)-(deltaRxBytes+deltaTxBytes)) > 0){
					deltaRtpRxBytes = deltaRxBytes/2;
					deltaRtpTxBytes = deltaTxBytes/2;
				}
				// An idle sample (both deltas zero) writes nothing. getTrafficDelta has already
				// used up the delta, so anything skipped here, including while paused, is not
				// added later.
				if ((deltaRxBytes != deltaTxBytes) && (paused == false)) {
					if (currentDay.equals(getCurrentDay()) != true) {
						currentDay = getCurrentDay();
						dayMobileRxBytes = 0;
						dayMobileTxBytes = 0;
						dayWifiRxBytes = 0;
						dayWifiTxBytes = 0;
						dayMobileWebTxBytes = 0;
						dayMobileWebRxBytes = 0;
						dayWifiWebTxBytes = 0;
						dayWifiWebRxBytes = 0;
						lastDayMobileAppBytes = 0;
                        dayTestNum = 0;
                        daySuccNum = 0;
                        dayFailNum = 0;
					}
					// getTrafficFilePath now names the new month's file. If that file exists, the
					// totals are reloaded from it; otherwise every counter starts from zero.
					if (currentMonth.equals(getCurrentMonth()) != true) {
						currentMonth = getCurrentMonth();
						if (FileUtils.ensureFile(getTrafficFilePath(), false) == true) {
							loadTraffic();
						} else {
							mobileRxBytes = 0;
							mobileTxBytes = 0;
							mobileWebTxBytes = 0;
							mobileWebRxBytes = 0;
							wifiTxBytes = 0;
							wifiRxBytes = 0;
							wifiWebTxBytes = 0;
							wifiWebRxBytes = 0;
							lastMobileAppBytes = 0;
							testNum = 0;
							testSuccNum = 0;
							testFailNum = 0;
							onlineTime = 0;
							currentDay = getCurrentDay();
							dayMobileRxBytes = 0;
							dayMobileTxBytes = 0;
							dayWifiRxBytes = 0;
							dayWifiTxBytes = 0;
							dayMobileWebTxBytes = 0;
							dayMobileWebRxBytes = 0;
							dayWifiWebTxBytes = 0;
							dayWifiWebRxBytes = 0;
							lastDayMobileAppBytes = 0;
                            dayTestNum = 0;
                            daySuccNum = 0;
                            dayFailNum = 0;
						}
					}
					if(nCnnType == TrafficMonitor.TYPE_MOBILE){
						mobileRxBytes += deltaRxBytes;
						mobileTxBytes += deltaTxBytes;
						dayMobileRxBytes += deltaRxBytes;
						dayMobileTxBytes += deltaTxBytes;
						mobileWebRxBytes += deltaRtpRxBytes;
						mobileWebTxBytes += deltaRtpTxBytes;
						dayMobileWebRxBytes += deltaRtpRxBytes;
						dayMobileWebTxBytes += deltaRtpTxBytes;
					}else{
						wifiRxBytes += deltaRxBytes;
						wifiTxBytes += deltaTxBytes;
						dayWifiRxBytes += deltaRxBytes;
						dayWifiTxBytes += deltaTxBytes;
						wifiWebRxBytes += deltaRtpRxBytes;
						wifiWebTxBytes += deltaRtpTxBytes;
						dayWifiWebRxBytes += deltaRtpRxBytes;
						dayWifiWebTxBytes += deltaRtpTxBytes;
					}
					
					// Each of the four totals is checked against the stored value. If the value in
					// memory is smaller, the method returns before writing, so the file never
					// holds a smaller total. Puts made before that point change only this
					// discarded JSON object, but the in-memory totals already include the delta.
					if(jsonTraffic.has("mobile_rx_bytes")){
						if(mobileRxBytes<jsonTraffic.getLong("mobile_rx_bytes")){
							return;
						}else{
							jsonTraffic.put("mobile_rx_bytes",mobileRxBytes);
						}
					}else{
						jsonTraffic.put("mobile_rx_bytes",mobileRxBytes);
					}
	
					if(jsonTraffic.has("mobile_tx_bytes")){
						if(mobileTxBytes<jsonTraffic.getLong("mobile_tx_bytes")){
							return;
						}else{
							jsonTraffic.put("mobile_tx_bytes",mobileTxBytes);
						}
					}else{
						jsonTraffic.put("mobile_tx_bytes",mobileTxBytes);
					}
	
					if(jsonTraffic.has("wifi_rx_bytes")){
						if(wifiRxBytes<jsonTraffic.getLong("wifi_rx_bytes")){
							return;
						}else{
							jsonTraffic.put("wifi_rx_bytes",wifiRxBytes);
						}
					}else{
						jsonTraffic.put("wifi_rx_bytes",wifiRxBytes);
					}
	
					if(jsonTraffic.has("wifi_tx_bytes")){
						if(wifiTxBytes<jsonTraffic.getLong("wifi_tx_bytes")){
							return;
						}else{
							jsonTraffic.put("wifi_tx_bytes",wifiTxBytes);
						}
					}else{
						jsonTraffic.put("wifi_tx_bytes",wifiTxBytes);
					}
					// Web totals, test counters and online time are written without the "never
					// smaller" check.
					jsonTraffic.put("mobile_web_rx_bytes", mobileWebRxBytes);
					jsonTraffic.put("mobile_web_tx_bytes", mobileWebTxBytes);
					jsonTraffic.put("wifi_web_rx_bytes", wifiWebRxBytes);
					jsonTraffic.put("wifi_web_tx_bytes", wifiWebTxBytes);
					jsonTraffic.put("test_num", testNum);
					jsonTraffic.put("test_result_succ_num", testSuccNum);
					jsonTraffic.put("test_result_fail_num", testFailNum);
					jsonTraffic.put("onlinetime", onlineTime);
	
					JSONArray jsonArray = null;
					Boolean flag = false;
					if (jsonTraffic.has("day") == true) {
						jsonArray = jsonTraffic.getJSONArray("day");
					}
					else {
						jsonArray = new JSONArray();
					}
					{
						// Every entry whose day equals currentDay is overwritten. If none matches,
						// a new entry is added at the end.
						int i = 0, arrayLength = jsonArray.length();
						for (; i < arrayLength; i ++) {
							if (currentDay.equals(jsonArray.getJSONObject(i).get("day")) == true) {
								jsonArray.getJSONObject(i).put("mobile_rx_bytes", dayMobileRxBytes);
								jsonArray.getJSONObject(i).put("mobile_tx_bytes", dayMobileTxBytes);
								jsonArray.getJSONObject(i).put("wifi_rx_bytes", dayWifiRxBytes);
								jsonArray.getJSONObject(i).put("wifi_tx_bytes", dayWifiTxBytes);
								jsonArray.getJSONObject(i).put("mobile_web_rx_bytes", dayMobileWebRxBytes);
								jsonArray.getJSONObject(i).put("mobile_web_tx_bytes", dayMobileWebTxBytes);
								jsonArray.getJSONObject(i).put("wifi_web_rx_bytes", dayWifiWebRxBytes);
								jsonArray.getJSONObject(i).put("wifi_web_tx_bytes", dayWifiWebTxBytes);
                                jsonArray.getJSONObject(i).put("test_num", dayTestNum);
                                jsonArray.getJSONObject(i).put("test_result_succ_num", daySuccNum);
                                jsonArray.getJSONObject(i).put("test_result_fail_num", dayFailNum);
								flag = true;
							}
						}
	
						if (flag.equals(false)) {
							JSONObject jsonDay = new JSONObject();
							jsonDay.put("mobile_rx_bytes", dayMobileRxBytes);
							jsonDay.put("mobile_tx_bytes", dayMobileTxBytes);
							jsonDay.put("wifi_rx_bytes", dayWifiRxBytes);
							jsonDay.put("wifi_tx_bytes", dayWifiTxBytes);
							jsonDay.put("mobile_web_rx_bytes", dayMobileWebRxBytes);
							jsonDay.put("mobile_web_tx_bytes", dayMobileWebTxBytes);
							jsonDay.put("wifi_web_rx_bytes", dayWifiWebRxBytes);
							jsonDay.put("wifi_web_tx_bytes", dayWifiWebTxBytes);
                            jsonDay.put("test_num", dayTestNum);
                            jsonDay.put("test_result_succ_num", daySuccNum);
                            jsonDay.put("test_result_fail_num", dayFailNum);
							jsonDay.put("day", currentDay);
							jsonArray.put(jsonArray.length(), jsonDay);
						}
					}
					jsonTraffic.put("day", jsonArray);
	
					// The current file is copied to the backup before writing. The backup is
					// deleted only when writeFile returns 0, so after a failed write the next load
					// or save reads the backup.
					FileUtils.copyFile(getTrafficFilePath(), getTrafficBakFilePath(), true);
					if (FileUtils.writeFile(getTrafficFilePath(), jsonTraffic.toString().getBytes()) == 0) {
						FileUtils.deleteFile(getTrafficBakFilePath());
					}
				}
			} catch (JSONException jex) {
				jex.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the monthly total for the given type with totalTrafficBytes, split evenly by
	 * integer division (1001 gives 500 rx and 500 tx). Negative input is ignored. TYPE_UNKNOWN
	 * changes nothing but still saves.
	 */
	public void updateTrafficBytes(long totalTrafficBytes,int nCnnType)
	{
		if(totalTrafficBytes >= 0)
		{
			if(nCnnType == TrafficMonitor.TYPE_MOBILE){
				mobileRxBytes = mobileTxBytes = totalTrafficBytes/2;
			}

			if(nCnnType == TrafficMonitor.TYPE_WIFI){
				wifiRxBytes = wifiTxBytes = totalTrafficBytes/2;
			}

			// This save also adds the pending sample delta on top of the new values and may return
			// without writing under the "never smaller" check.
			saveTraffic(nCnnType);
			Logger.debug(tag, "updateTrafficBytes trafficBytes:" +totalTrafficBytes + " mMobileTxBytes:" +mobileTxBytes+
								" mMobileRxBytes:"+mobileRxBytes + " mWifiRxBytes:" +wifiRxBytes+
														  " mWifiTxBytes:" +wifiTxBytes);
		}
	}
	
	/**
	 * Negative values are ignored by this and the next three setters.
	 */
	public void setTestNum(int number){
		if (number >= 0){
			testNum = number;
		}
	}

	public void setTestSuccNum(int number){
		if (number >= 0){
			testSuccNum = number;
		}
	}
	
	public void setTestFailNum(int number){
		if (number >= 0){
			testFailNum = number;
		}
	}
	
	public void setOnlineTime(long time){
		if (time >= 0) {
			onlineTime = time;
		}
	}
	
	/**
	 * Returns {rx, tx, webRx, webTx} deltas since the previous call and moves the last* values
	 * forward, so each call uses up its delta. For example, lastRxBytes 1000 and a current value
	 * of 1500 give 500, and lastRxBytes becomes 1500.
	 */
	private long[] getTrafficDelta() {
		long currentTxBytes = 0;
		long currentRxBytes = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			currentRxBytes = TrafficStats.getUidRxBytes(uid);
			currentTxBytes = TrafficStats.getUidTxBytes(uid);
		} else {
			currentRxBytes = ProcessMonitor.getInstance().getTcpReceived(uid);
			currentTxBytes = ProcessMonitor.getInstance().getTcpSent(uid);
		}
			
		long currentWebRxBytes = webRxBytes;
		long currentWebTxBytes = webTxBytes;
		long deltaRxBytes = currentRxBytes - lastRxBytes;
		long deltaTxBytes = currentTxBytes - lastTxBytes;
		long deltaWebRxBytes = currentWebRxBytes - lastWebRxBytes;
		long deltaWebTxBytes = currentWebTxBytes - lastWebTxBytes;
		long result[] = {deltaRxBytes, deltaTxBytes, 
				deltaWebRxBytes, deltaWebTxBytes
		};
		lastRxBytes = currentRxBytes;
		lastTxBytes = currentTxBytes;
		lastWebRxBytes = currentWebRxBytes;
		lastWebTxBytes = currentWebTxBytes;
		return result;
	}

	/**
	 * Looks for the running process whose name equals the package name and asks
	 * ConnectionInfoProvider for that pid and uid. The list is empty if there is no match; if
	 * several match, the last one wins.
	 */
	public ArrayList<ConnectionInfo> getConnections() {
		ArrayList<ConnectionInfo> result = new ArrayList<ConnectionInfo>();
		String mPackageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		for (int i = 0; i < list.size(); i ++) {
			ActivityManager.RunningAppProcessInfo info = list.get(i);
			if (info.processName.equals(mPackageName)) {
				Logger.debug(tag, "getconnections");
				result = ConnectionInfoProvider.getInstance().getConnections(String.valueOf(info.pid), String
						.valueOf(info.uid));
			}
		}
		
		return result;
	}
	
	/**
	 * Builds <traffic dir>/traffic_<year>_<month>.txt with the month not zero-padded. The name
	 * follows the current clock, so it changes when the month changes.
	 */
	public String getTrafficFilePath(){
		return String.format("%s/%s_%s.txt", FileUtils.getTrafficDirectory(), "traffic",
				getCurrentMonth());
	}
	
	public String getTrafficBakFilePath(){
		return String.format("%s/%s_%s_bak.txt", FileUtils.getTrafficDirectory(), "traffic",
				getCurrentMonth());
	}
	
    
    /**
     * Adds to both the monthly and the daily count, with no bounds check; the same holds for
     * addTestSuccNum.
     */
    public void addTestNum(int addNumber) {
    	testNum = testNum + addNumber;
        dayTestNum = dayTestNum + addNumber;
    }
    
    public void addTestSuccNum(int addNumber) {
    	testSuccNum = testSuccNum + addNumber;
        daySuccNum = daySuccNum + addNumber;
    }
    
    /**
     * A negative amount lowers both counts but stops each at zero. For example, 2 plus -5 gives 0,
     * not -3.
     */
    public void addTestFailNum(int addNumber) {
    	if (addNumber < 0){
    		testFailNum = testFailNum + addNumber;
      	    dayFailNum = dayFailNum + addNumber;
      	    if (testFailNum < 0){
      	    	testFailNum = 0;
      	    }
      	    if (dayFailNum < 0){
      	    	dayFailNum = 0;
      	    }
    	}
    	else{
    		testFailNum = testFailNum + addNumber;
        	dayFailNum = dayFailNum + addNumber;
    	}
    }
	
	/**
	 * Calling getTrafficDelta under the lock moves the counter values forward, so traffic from the
	 * last sample up to this switch is not counted, whether pausing or resuming.
	 */
	public void setPaused(boolean p){
		synchronized(this){
			paused = p;
			getTrafficDelta();
		}
	}

	/**
	 * These running totals only grow; getTrafficDelta turns them into per-sample changes.
	 */
	public void addWebRxBytes(long bytes){
		webRxBytes += bytes;
	}

	public void addWebTxBytes(long bytes){
		webTxBytes += bytes;
	}
	
	public void stop(){
		stopped = true;
	}

	/**
	 * Returns mobile total minus mobile web bytes, held at its highest value so far. For example,
	 * 1000 total and 300 web gives 700; if a later call computes 650, it returns 700 again. A
	 * negative result is returned as 0.
	 */
	public long getMobileAppBytes() {
		long ret = mobileTxBytes + mobileRxBytes - mobileWebTxBytes - mobileWebRxBytes;
		ret = ret>lastMobileAppBytes?ret:lastMobileAppBytes;
		lastMobileAppBytes = ret;
		return ret>=0?ret:0;
	}

	public long getDayMobileAppBytes(){
		long ret = dayMobileTxBytes + dayMobileRxBytes - dayMobileWebTxBytes - dayMobileWebRxBytes;
		ret = ret>lastDayMobileAppBytes?ret:lastDayMobileAppBytes;
		lastDayMobileAppBytes = ret;
		return ret>=0?ret:0;
	}

	/**
	 * Unlike the mobile methods, the Wi-Fi results have no high-water mark and can go down; only
	 * negatives are turned into 0.
	 */
	public long getWifiAppBytes() {
		long ret = wifiTxBytes + wifiRxBytes - wifiWebTxBytes - wifiWebRxBytes;
		return ret>=0?ret:0;
	}

	public long getDayWifiAppBytes(){
		long ret = dayWifiTxBytes + dayWifiRxBytes - dayWifiWebTxBytes - dayWifiWebRxBytes;
		return ret>=0?ret:0;
	}
	
	/**
	 * Format is year-month-day with no zero padding, such as year-3-7; it is the key for the day
	 * entries in the file.
	 */
	public String getCurrentDay() {
		final Calendar c = Calendar.getInstance();
		String strCurrentDay = String.format("%d-%d-%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		return strCurrentDay;
	}

	/**
	 * Format is year_month, used in the file names and in saveTraffic's month change check.
	 */
	public String getCurrentMonth() {
		final Calendar c = Calendar.getInstance();
		String strCurrentMonth = String.format("%d_%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		return strCurrentMonth;
	}
	
	public int getTestNum(){
		return testNum;
	}
    
    public int getDayTestNum(){
    	return dayTestNum;
    }
    
    public int getTestSuccNum(){
    	return testSuccNum;
    }
    
    public int getDaySuccNum(){
    	return daySuccNum;
    }
    
    public int getTestFailNum(){
    	return testFailNum;
    }
    
    public int getDayFailNum(){
    	return dayFailNum;
    }
    
    public void addOnlineTime(long time){
    	onlineTime = onlineTime + time;
    }
    
    public long getOnlineTime(){
    	return onlineTime;
    }

}
