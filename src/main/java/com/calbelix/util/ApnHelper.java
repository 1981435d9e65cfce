/*
 * Reads and rewrites APN rows in the Android telephony carriers provider through the Context's
 * ContentResolver, for a fixed set of APN names. setApnByType finds rows whose apn column equals a
 * name and overwrites them with a preset from getDefaultApnParams through updateApnRow, or inserts
 * a preset row through insertDefaultApn when none matched. switchOperator, rebuildApns and
 * applyAllApnTypes drive these writes for several names, and checkCurrentApn then may make the
 * first current row the preferred APN. The read methods format rows as text blocks or string maps;
 * listApns and getApnList share addedNames and seenNames and clear both before each scan.
 */
package com.calbelix.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.calbelix.common.SystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApnHelper {
	public static final String TAG = "APNHelper";
	/**
	 * Operator codes passed as the int mnc argument of isApnMatchOperator, rebuildApns,
	 * switchOperator and checkCurrentApn; NET_TYPE_EXCLUDED makes isApnMatchOperator and
	 * switchOperator return false before any other work.
	 */
	public static final int NET_TYPE_CMCC = 0;
	public static final int NET_TYPE_CMCC_ALT = 1;
	public static final int NET_TYPE_UNICOM = 2;
	public static final int NET_TYPE_TELECOM = 3;
	public static final int NET_TYPE_EXCLUDED = 4;
	
	public static final int OPERATOR_CMCC = 0;
	public static final int OPERATOR_UNICOM = 1;
	public static final int OPERATOR_TELECOM = 2;	
	public static final int OPERATOR_OTHER = 3;
	
	Cursor cursor;
	Cursor spareCursor;
	private boolean busy;
	int pendingCount;
	String lastName;

	// CMWAP, CMNET, UNIWAP, 3GWAP, CTWAP, CTNET
	private String[] apnTypes = { "cmwap", "cmnet", "uniwap", "3gwap", "ctwap", "ctnet"};
	/**
	 * The full table of APN rows, used for queries, inserts, updates and deletes; PREFER_APN_URI
	 * is the preferred-APN view of the same provider, read for a single row and written with an
	 * apn_id value.
	 */
	public static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
	public static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	Context context;
	private String carrierName;
	private String carrierApn;
	private String carrierProxy;
	private ArrayList<String> addedNames = new ArrayList<String>();
	/**
	 * Used as a set keyed by APN name: listApns keeps only the first row for each name it meets,
	 * and setApnByType only reads it for a log line.
	 */
	private Map<String, String> seenNames = new HashMap<String, String>();

	public ApnHelper(Context context) {
		this.context = context;
	}
	/**
	 * Refreshes seenNames through listApns, then runs setApnByType for the six names in apnTypes
	 * in array order, so any name with no matching row gets a preset row inserted. The network
	 * label result is discarded, and the method returns true whatever the individual calls did.
	 */
	public boolean applyAllApnTypes(){
		SystemManager.getInstance().getNetworkLabel();		
		listApns(); 
		for(int i=0; i< apnTypes.length; i++){
			setApnByType(apnTypes[i]);
		}
		return true;
	}
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Returns an empty string when the query is denied, the cursor is null or the preferred view
	 * has no row; otherwise one labelled text block of name, apn, proxy, port and type ending with
	 * a separator line. Null column values show up as the text "null" through string
	 * concatenation.
	 */
	public String getPreferApnInfo(){
		final String[] PROJ = new String[] { 
				"_id",
				"name", 
				"apn", 
				"proxy", 
				"port", 
				"type" };
		String tmpStr = "";
		Cursor cursor = null;
		ContentResolver contentResolver = context.getContentResolver();
		try{
			cursor = contentResolver.query(PREFER_APN_URI, PROJ,null, null, null);
		}catch(SecurityException e){
		}
		if (cursor != null && cursor.moveToFirst()) {
			String apnName = cursor.getString(cursor.getColumnIndex("name"));
			String apnProxy = cursor.getString(cursor.getColumnIndex("proxy"));
			String apnApn = cursor.getString(cursor.getColumnIndex("apn"));
			String apnPort = cursor.getString(cursor.getColumnIndex("port"));
			String apnType = cursor.getString(cursor.getColumnIndex("type"));

			tmpStr = "名字: " + apnName + "\n" + "APN: " + apnApn + "\n" + "代理地址: " + apnProxy + "\n" + "端口: " + apnPort + "\n" + "APN 类型: " + apnType + "\n----------------------------\n";
		}
		if (cursor != null)
			cursor.close();
		return tmpStr;
	}
	/**
	 * The query is only a probe: permission counts as granted when no SecurityException is thrown,
	 * even if the provider returns a null cursor. Other runtime exceptions are not caught and
	 * reach the caller.
	 */
	public boolean hasApnPermission(){
		if (null == context)
    		return false;

    	boolean isOK = false;
    	ContentResolver contentResolver = context.getContentResolver();
        
        try{
        	Cursor permCursor = contentResolver.query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
        	if (permCursor != null)
        		permCursor.close();
            isOK = true;
        }catch(SecurityException e){
        	
        }
    	return isOK;

	}
	/**
	 * Rewrites every row whose apn equals apnType with that name's preset, or inserts a preset row
	 * when no row matched. Returns false on every path; the outcome of each row update is only
	 * logged. For example setApnByType("cmnet") with no cmnet rows inserts a row named "MYcmnet";
	 * a name without a preset, such as "foo", updates and inserts nothing because the preset map
	 * is empty.
	 */
	public boolean setApnByType(String apnType) {
		 Logger.debug(TAG, "SetAPN apnType:" + apnType + "; toLower:" + apnType.toLowerCase());
		if (null == context)
			return false;
		
		Cursor tmpCursor = null;
		if (null == apnType)
			apnType = "";

		boolean isChanged = false;
		ContentResolver contentResolver = context.getContentResolver();
		try{
			// The apn=? selection binds apnType as an argument, so the provider returns only rows
			// with exactly that apn value.
			tmpCursor = contentResolver.query(CARRIERS_URI, null, "apn=?",
					new String[] { apnType }, null);
	
		}catch(SecurityException e){
			e.printStackTrace();
		}
		if (tmpCursor != null) {
			Logger.debug(TAG,
					"SetAPN apnType: cursor != null cursor.getCount:" + tmpCursor.getCount());
			while (tmpCursor.moveToNext()) {

				String apnwhereId = tmpCursor
						.getString(tmpCursor
								.getColumnIndex(android.provider.Telephony.Carriers._ID));
				String name = tmpCursor
						.getString(tmpCursor
								.getColumnIndex(android.provider.Telephony.Carriers.NAME));
				String apn = tmpCursor
						.getString(tmpCursor
								.getColumnIndex(android.provider.Telephony.Carriers.APN));
				String type = tmpCursor
						.getString(tmpCursor
								.getColumnIndex(android.provider.Telephony.Carriers.TYPE));
				// Rows without an _id are skipped because updateApnRow builds its where clause
				// from that id.
				if (null == apnwhereId)
					continue;
				if (null == name)
					name = "";
				if (null == apn)
					apn = "";
				if (null == type)
					type = "";

				Logger.debug(TAG,
						"updateCmwapAPN apnwhereId:" + name + ";"+ apnType + ";" 
								+ seenNames.containsKey(name) + apn);
				if (apn.equals(apnType)) {
					// isChanged records that a matching row was seen, not that the update worked,
					// so a failed update still prevents the fallback insert below.
					isChanged = true;
					if (!updateApnRow(apnwhereId,apnType,type))
						Logger.debug(TAG,"updateCmwapAPN failed apnwhereId:" + apnwhereId + apnType);

				} else {
					Logger.debug(TAG, "updateCmwapAPN not in");
				}
			}
			tmpCursor.close();
		} else {
			Logger.debug(TAG, "SetAPN apnType: cursor == null");
			// A null cursor is treated as "no rows", so a preset row is inserted straight away.
			insertDefaultApn(apnType);
		}
		// A cursor that returned no row equal to apnType also leads to inserting the preset row;
		// with rows present, nothing is inserted.
		if (tmpCursor != null && !isChanged) {
			insertDefaultApn(apnType);
		}
		busy = false;

		return false;
	}

	/**
	 * Writes apnId into the preferred-APN view, then re-queries it with an _id filter. The result
	 * is true whenever that query returns a non-null cursor, even an empty one; an SQLException or
	 * SecurityException from either call leaves it false.
	 */
	public boolean setPreferredApnId(int apnId) {
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null)
			return false;

		boolean isOK = false;
		ContentValues values = new ContentValues();
		values.put("apn_id", apnId);
		try {
			resolver.update(PREFER_APN_URI, values, null, null);
			Cursor cursor = resolver.query(PREFER_APN_URI, new String[] {
					"name", "apn" }, "_id=" + apnId, null, null);

			if (cursor != null) {
				isOK = true;
				cursor.close();
			}

		} catch (SQLException e) {
			Logger.error(TAG, "-----" + e.getMessage());
		} catch (SecurityException se) {
			Logger.warn(TAG, "no permission to write APN settings");
		}
		
		return isOK;
	}


	/**
	 * Overwrites numeric, mcc, mnc, proxy, port, type, mmsc, user, password, authtype and current
	 * on one row with the preset for apnType; the row's name and apn columns are not written, so
	 * it keeps them. Returns false when no preset exists, the context, resolver or id is null, the
	 * update throws a caught exception, or it changes no rows. The preset lookup comes before the
	 * null checks, so it runs even when the method goes on to return false.
	 */
	private boolean updateApnRow(String id, String apnType, String apnTypeString) {
		Map<String, String> items = getDefaultApnParams(apnType);
		
		if (items.size() <= 0)
			return false;
		
		if (null == context)
			return false;
		
		ContentResolver contentResolver = context.getContentResolver();

		if (contentResolver == null)
			return false;

		ContentValues values = new ContentValues();
		String type = "";

		if (apnTypeString == null)
			apnTypeString = "";

		if (null == id)
			return false;
		values.put("numeric", items.get("numeric"));
		values.put("mcc", items.get("mcc"));
		values.put("mnc", items.get("mnc"));
		// Presets for the net names hold empty proxy and port strings, so applying one clears any
		// proxy and port already on the row.
		values.put("proxy", items.get("proxy"));
		values.put("port", items.get("port"));
		// Merges "default" into the row's existing type list instead of replacing it. "mms"
		// becomes "mms,default", an empty type becomes "default", and "default,supl" stays
		// unchanged because it already contains "default".
		if (apnTypeString.contains("default"))
			type = apnTypeString;
		else if (apnTypeString.equals(""))
			type = "default";
		else
			type = apnTypeString + ",default";

		values.put("type", type);

		values.put("mmsc", items.get("mmsc"));
		values.put("user", items.get("user"));
		values.put("password", items.get("password"));

		values.put("authtype", items.get("authtype"));
		// Only the ctwap and ctnet presets carry a ppppwd key; for other presets the row's ppppwd
		// column is left as it was.
		if (items.containsKey("ppppwd"))
			values.put("ppppwd", items.get("ppppwd"));
		// current = 1 is the selection that getApnList, rebuildApns and checkCurrentApn use, so an
		// updated row becomes visible to them.
		values.put("current", 1);

		int nChangeCount = 0;

		try {
			nChangeCount = contentResolver.update(
					CARRIERS_URI, values,
					"_id=" + id, null);

		} catch (SQLException e) {
			Logger.error(TAG, e.getMessage());
		} catch (SecurityException se) {
			Logger.warn(TAG, "no permission to write APN settings");
		} catch (NullPointerException ne) {
			Logger.warn(TAG, "NullPointerException to write APN settings");
		}

		return nChangeCount > 0;
	}

	/**
	 * Inserts a new carriers row built from the preset for apnType and returns its _id, or 0 when
	 * there is no preset, the context or resolver is null, the insert returns a null URI or one of
	 * the caught exceptions occurs. The row's name is the preset name, "MY" followed by the type,
	 * for example "MYcmwap".
	 */
	private int insertDefaultApn(String apnType) {
		int id = 0;

		Map<String, String> defaultParam = getDefaultApnParams(apnType);
		
		if (defaultParam.size() <= 0)
			return 0;
		 Logger.debug(TAG, "addCmwapAPN apnType:" + apnType + "; defaultParam:" + defaultParam.get("name") + "; proxy" + defaultParam.get("proxy"));
		if (null == context)
			return id;
		
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return id;

		ContentValues values = new ContentValues();

		values.put("name", defaultParam.get("name"));
		values.put("apn", defaultParam.get("apn"));
		values.put("numeric", defaultParam.get("numeric"));
		values.put("mcc", defaultParam.get("mcc"));
		values.put("mnc", defaultParam.get("mnc"));
		values.put("proxy", defaultParam.get("proxy"));
		values.put("port", defaultParam.get("port"));
		values.put("mmsc", defaultParam.get("mmsc"));
		values.put("user", defaultParam.get("user"));
		values.put("password", defaultParam.get("password"));
		
		
		if (defaultParam.containsKey("authtype")){
			values.put("authtype", defaultParam.get("authtype"));
		}
		
		if (defaultParam.containsKey("ppppwd")){
			values.put("ppppwd", defaultParam.get("ppppwd"));
		}
		
		// Marks the inserted row current so later "current = 1" queries in this class pick it up.
		values.put("current", 1);
		Cursor cursor = null;
		try {
			// The insert only yields a URI, so the new row is read back through that URI to get
			// its _id. A null cursor throws NullPointerException and a non-numeric _id throws
			// NumberFormatException, a subclass of IllegalArgumentException; both are caught and
			// leave id at 0.
			Uri uri = contentResolver.insert(CARRIERS_URI, values);

			if(null != uri)
			{
				cursor = contentResolver.query(uri,null,null,null,null);
				cursor.moveToFirst();
				id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
			}
		} catch (SQLException e) {
			Logger.error(TAG, e.getMessage());
		} catch (SecurityException se) {
			Logger.warn(TAG, "no permission to write APN settings");
		}catch ( IllegalArgumentException ill){
			Logger.error(TAG, ill.getMessage());
		}catch(NullPointerException ne){
			ne.printStackTrace();
		}
		// Closed after the try so the cursor is released whether or not reading the id threw.
		if(null != cursor)
		{
			cursor.close();
			cursor = null;
		}

		return id;
	}

	// CMWAP，CMNET，UNIWAP，3GWAP，CTWAP，CTNET
	private Map<String, String> getDefaultApnParams(String type) {
		// Builds the preset column map for one APN name with an exact, case-sensitive match on
		// eight names: cmwap, uniwap, 3gwap, cmnet, 3gnet, uninet, ctwap and ctnet. Any other
		// value, including null and upper-case forms like "CMWAP", gives an empty map, which every
		// caller treats as "no preset". Each preset names the row "MY" plus the type and sets type
		// to "default"; the wap presets carry a proxy and port "80", the net presets leave proxy,
		// port and mmsc empty with authtype "-1".
		String tmpType = type;
		if(null == type)
			tmpType = "";
		Logger.debug(TAG,"getApnDefaultParam:" + tmpType);
		Map<String, String> items = new HashMap<String, String>();

		if (tmpType.equals("cmwap")) {
			items.put("name", "MY" + tmpType);
			items.put("apn", tmpType.toLowerCase());
			items.put("numeric", "46002");
			items.put("mcc", "460");
			items.put("mnc", "02");
			items.put("proxy", "10.0.0.172");
			items.put("port", "80");
			items.put("mmsc", "http://moternet.com.cn/");
			items.put("type", "default");
			items.put("user", "");
			items.put("password", "");
			items.put("authtype", "0");
		} else if (tmpType.equals("uniwap") || tmpType.equals("3gwap")) {
			Logger.debug(TAG, "getApnDefaultParam in type:" + tmpType);
			items.put("name", "MY" + tmpType);
			items.put("apn", tmpType.toLowerCase());
			items.put("numeric", "46001");
			items.put("mcc", "460");
			items.put("mnc", "01");
			items.put("proxy", "10.0.0.172");
			items.put("port", "80");
			items.put("mmsc", "http://moternet.com.cn/");
			items.put("type", "default");
			items.put("authtype", "0");
			items.put("user", "");
			items.put("password", "");
		} else if (tmpType.equals("cmnet")) {
			Logger.debug(TAG, "getApnDefaultParam in type:" + tmpType);
			items.put("name", "MY" + tmpType);
			items.put("apn", tmpType.toLowerCase());
			items.put("numeric", "46002");
			items.put("mcc", "460");
			items.put("mnc", "02");
			items.put("proxy", "");
			items.put("port", "");
			items.put("mmsc", "");
			items.put("type", "default");
			items.put("authtype", "-1");
			items.put("user", "");
			items.put("password", "");

		} else if (tmpType.equals("3gnet") || tmpType.equals("uninet")) {
			Logger.debug(TAG, "getApnDefaultParam in type:" + tmpType);
			items.put("name", "MY" + tmpType);
			items.put("apn", tmpType.toLowerCase());
			items.put("numeric", "46001");
			items.put("mcc", "460");
			items.put("mnc", "01");
			items.put("proxy", "");
			items.put("port", "");
			items.put("mmsc", "");
			items.put("type", "default");
			items.put("authtype", "-1");
			items.put("user", "");
			items.put("password", "");

		} else if (tmpType.equals("ctwap")) {
			Logger.debug(TAG, "getApnDefaultParam in type CTWAP:" + tmpType);
			items.put("name", "MY" + tmpType);
			items.put("apn", tmpType.toLowerCase());
			items.put("numeric", "46003");
			items.put("mcc", "460");
			items.put("mnc", "03");
			items.put("proxy" ,"10.0.0.200");
			items.put("port" ,"80");
			items.put("mmsc", "");
			items.put("type", "default");
			// The ctwap and ctnet presets are the only ones with a ppppwd entry and with non-empty
			// user and password values.
			items.put("ppppwd", "#777");
			items.put("authtype", "3");
			items.put("user", "ctnet@mycdma.cn");
			items.put("password", "vnet.mobi");
		}else if (tmpType.equals("ctnet")) {
			Logger.debug(TAG, "getApnDefaultParam in type CTWAP:" + tmpType);
			items.put("name", "MY" + tmpType);
			items.put("apn", tmpType.toLowerCase());
			items.put("numeric", "46003");
			items.put("mcc", "460");
			items.put("mnc", "03");
			items.put("proxy" ,"");
			items.put("port" ,"");
			items.put("mmsc", "");
			items.put("type", "default");
			items.put("ppppwd", "#777");
			items.put("authtype", "3");
			items.put("user", "ctnet@mycdma.cn");
			items.put("password", "vnet.mobi");
		}

		return items;
	}

	/**
	 * Returns one text block per distinct APN name among rows whose apn is one of the eight preset
	 * names, keeping the first row the provider yields for each name. A denied query returns an
	 * empty list before seenNames is cleared, so that map keeps its previous contents in that
	 * case.
	 */
	public ArrayList<String> listApns() {
		final String[] PROJ = new String[] { 
				"_id",
				"name",
				"apn", 
				"proxy",
				"port",
				"type" };

		String tmpStr = "";

		ArrayList<String> textList = new ArrayList<String>();
		Cursor cursor = null;

		if(null == context)
			return textList;
		
		ContentResolver contentResolver = context.getContentResolver();
		
		try{
			cursor = contentResolver.query(CARRIERS_URI, PROJ,
			"apn=\"cmwap\" or apn=\"cmnet\" or apn=\"ctwap\" or apn=\"ctnet\" or apn=\"3gwap\" or apn=\"uniwap\" or apn=\"3gnet\" or apn=\"uninet\"",
			null, null);
		}catch(SecurityException e){
			return textList;
		}
		// Both shared collections are reset here, so the name filter applies only within this
		// scan.
		addedNames.clear();
		seenNames.clear();

		if (cursor != null) {

			while (cursor.moveToNext()) {
				cursor.getString(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String proxy = cursor.getString(cursor.getColumnIndex("proxy"));
				String apn = cursor.getString(cursor.getColumnIndex("apn"));
				String port = cursor.getString(cursor.getColumnIndex("port"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				// HashMap accepts a null key, so at most one row with a null name is kept as well.
				if (seenNames.containsKey(name)) {
					continue;
				}
				tmpStr = "名字: " + name + "\n" + "APN: " + apn + "\n" + "代理地址: " + proxy + "\n" + "端口: " + port + "\n" + "APN 类型: " + type + "\n----------------------------" + "\n";
				try {
					seenNames.put(name, name);
					textList.add(tmpStr);
				} catch (UnsupportedOperationException ue) {
				} catch (ClassCastException ce) {

				} catch (IllegalArgumentException ie) {

				} catch (NullPointerException ne) {

				}
			}
			cursor.close();
		}
		return textList;

	}

	/**
	 * Runs "su" and closes its standard input so the process reads end of input and can exit; the
	 * result is true whenever starting and waiting complete without an exception, whatever the
	 * exit code.
	 */
	public static boolean isRootAvailable(String cmd) {
		java.lang.Process p = null;
		try {
			p = Runtime.getRuntime().exec("su");
			p.getOutputStream().close();
			p.waitFor();
		} catch (Exception e) {
			return false;
		} finally {
			try {

				p.destroy();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Returns a two-element array: a text block describing the preferred APN, and "1" or "0"
	 * telling whether it matches one of two known setups. When the context is null, the query is
	 * denied or there is no preferred row, the result stays {"", "1"}.
	 */
	public String[] getCurrentApnInfo() {
		final String[] PROJ = new String[] { 
				"_id",
				"name",
				"apn", 
				"proxy",
				"port",
				"type" };
		String tmpStr = "";
		boolean isEquals = true;
		String result[] = {tmpStr,"1"};
		

		Cursor cursor = null;
		if (null == context)
			return result;
		
		ContentResolver contentResolver = context.getContentResolver();
		try{
		 cursor = contentResolver.query(PREFER_APN_URI, PROJ, null, null, null);
		 if (cursor != null && cursor.moveToFirst()) {
			cursor.getString(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String proxy = cursor.getString(cursor.getColumnIndex("proxy"));
			String apn = cursor.getString(cursor.getColumnIndex("apn"));
			String port = cursor.getString(cursor.getColumnIndex("port"));
			String type = cursor.getString(cursor.getColumnIndex("type"));

			if (name == null)
				name = "";
			if (proxy == null)
				proxy = "";
			if (apn == null)
				apn = "";
			if (port == null)
				port = "";
			if (type == null)
				type = "";

			// "1" only for cmwap with either proxy spelling and port "80", or cmnet with empty
			// proxy and port. For example cmnet with port "" gives "1", but cmnet with port "80"
			// gives "0", as does any other apn.
			if (apn.equals("cmwap") && (proxy.equals("10.0.0.172") || proxy.equals("010.000.000.172")) && port.equals("80")) {
				isEquals = true;
			} else if (apn.equals("cmnet") && proxy.equals("") && port.equals("")) {
				isEquals = true;
			} else {
				isEquals = false;
			}
			
			
			if(isEquals){
				result[1]="1";
			}
			else{
				result[1]="0";
			}
			// The same field layout as listApns, built with escaped labels and without the
			// separator line.
			tmpStr += "\u540d\u5b57: " + name + "\n"
			+ "APN: " + apn + "\n"
			+ "\u4ee3\u7406\u5730\u5740: " + proxy + "\n" 
			+ "\u7aef\u53e3: " + port + "\n" 
			+ "APN \u7c7b\u578b: " + type + "\n";
			
			 result[0] = tmpStr;
		 }
		}catch(SecurityException e){
    	}
		if (cursor != null)
			cursor.close();

		return result;
	}

	/**
	 * True only when the active network reports connected or connecting; no active network gives
	 * false.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (null == context){
			
			return false;
		}
		ConnectivityManager mgr = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = mgr.getActiveNetworkInfo();
		if (netInfo != null) {
			return netInfo.isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Returns one map per row with current = 1, carrying thirteen keys from id to authtype,
	 * without removing duplicate names. A denied query returns an empty list.
	 */
	public ArrayList<Map<String, String>> getApnList() {
		final String[] PROJ = new String[] { 
				"_id",
				"name", 
				"apn", 
				"proxy",
				"port",
				"type" };


		ArrayList<Map<String, String>> textList = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		
		if (null == context)
			return textList;
		
		ContentResolver contentResolver = context.getContentResolver();
		try{
			cursor = contentResolver.query(CARRIERS_URI, null, "current = 1", null, null);
		}catch(SecurityException e){
			return textList;
		}

		addedNames.clear();
		seenNames.clear();

		if (cursor != null) {

			while (cursor.moveToNext()) {
				Map<String, String> text = new HashMap<String, String>();
				String id = "-1", name = "", proxy = "", apn = "", port = "", type = "", mnc = "" , mcc= "", numeric = "", user = "", password = "", ppppwd = "", authtype = "";

				// getColumnIndex returns -1 for a missing column, so absent columns keep their
				// defaults: "-1" for id and "" otherwise. A column that exists but holds null puts
				// null into the map.
				if (cursor.getColumnIndex("_id") >= 0)
					id = cursor.getString(cursor.getColumnIndex("_id"));
				if (cursor.getColumnIndex("name") >= 0)
					name = cursor.getString(cursor.getColumnIndex("name"));
				if (cursor.getColumnIndex("proxy") >= 0)
					proxy = cursor.getString(cursor.getColumnIndex("proxy"));
				if (cursor.getColumnIndex("apn") >= 0)
					apn = cursor.getString(cursor.getColumnIndex("apn"));
				if (cursor.getColumnIndex("port") >= 0)
					port = cursor.getString(cursor.getColumnIndex("port"));
				if (cursor.getColumnIndex("type") >= 0)
					type = cursor.getString(cursor.getColumnIndex("type"));
				if (cursor.getColumnIndex("mnc") >= 0)
					mnc = cursor.getString(cursor.getColumnIndex("mnc"));
				if (cursor.getColumnIndex("mcc") >= 0)
					mcc = cursor.getString(cursor.getColumnIndex("mcc"));
				if (cursor.getColumnIndex("numeric") >= 0)
					numeric = cursor.getString(cursor.getColumnIndex("numeric"));
				if (cursor.getColumnIndex("user") >= 0)
					user = cursor.getString(cursor.getColumnIndex("user"));
				if (cursor.getColumnIndex("password") >= 0)
					password = cursor.getString(cursor.getColumnIndex("password"));
				if (cursor.getColumnIndex("ppppwd") >= 0)
					ppppwd = cursor.getString(cursor.getColumnIndex("ppppwd"));
				if (cursor.getColumnIndex("authtype") >= 0)
					authtype = cursor.getString(cursor.getColumnIndex("authtype"));

				try {
					text.put("id", id);
					text.put("name", name);
					text.put("apn", apn);
					text.put("proxy", proxy);
					text.put("port", port);
					text.put("type", type);
					text.put("mnc", mnc);
					text.put("mcc", mcc);
					text.put("numeric", numeric);
					text.put("user", user);
					text.put("password", password);
					text.put("ppppwd", ppppwd);
					text.put("authtype", authtype);
					textList.add(text);
				} catch (UnsupportedOperationException ue) {
				} catch (ClassCastException ce) {

				} catch (IllegalArgumentException ie) {

				} catch (NullPointerException ne) {

				}

			}
		}
		if (cursor != null)
			cursor.close();
		return textList;

	}

	/**
	 * Reads the first row of the preferred-APN view into the same thirteen-key map as getApnList.
	 * An empty map comes back when the context is null, the query is denied or no row exists.
	 */
	public Map<String, String> getPreferApnMap() {
		final String[] PROJ = new String[] { 
				"_id",
				"name",
				"apn", 
				"proxy",
				"port", 
				"type" };

		Map<String, String> text = new HashMap<String, String>();
		
		if (null == context)
			return text;
		
		Cursor cursor = null;
		ContentResolver contentResolver = context.getContentResolver();
		try{
			cursor = contentResolver.query(PREFER_APN_URI, null, "current = 1", null, null);
		}catch(SecurityException e){
			e.printStackTrace();
			return text;
		}
		String id = "-1", name = "", proxy = "", apn = "", port = "", type = "", mnc = "", mcc = "", numeric = "", user = "", password = "", ppppwd = "", authtype = "";
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getColumnIndex("_id") >= 0)
				id = cursor.getString(cursor.getColumnIndex("_id"));
			if (cursor.getColumnIndex("name") >= 0)
				name = cursor.getString(cursor.getColumnIndex("name"));
			if (cursor.getColumnIndex("proxy") >= 0)
				proxy = cursor.getString(cursor.getColumnIndex("proxy"));
			if (cursor.getColumnIndex("apn") >= 0)
				apn = cursor.getString(cursor.getColumnIndex("apn"));
			if (cursor.getColumnIndex("port") >= 0)
				port = cursor.getString(cursor.getColumnIndex("port"));
			if (cursor.getColumnIndex("type") >= 0)
				type = cursor.getString(cursor.getColumnIndex("type"));
			if (cursor.getColumnIndex("mnc") >= 0)
				mnc = cursor.getString(cursor.getColumnIndex("mnc"));
			if (cursor.getColumnIndex("mcc") >= 0)
				mcc = cursor.getString(cursor.getColumnIndex("mcc"));
			if (cursor.getColumnIndex("numeric") >= 0)
				numeric = cursor.getString(cursor.getColumnIndex("numeric"));
			if (cursor.getColumnIndex("user") >= 0)
				user = cursor.getString(cursor.getColumnIndex("user"));
			if (cursor.getColumnIndex("password") >= 0)
				password = cursor.getString(cursor.getColumnIndex("password"));
			if (cursor.getColumnIndex("ppppwd") >= 0)
				ppppwd = cursor.getString(cursor.getColumnIndex("ppppwd"));
			if (cursor.getColumnIndex("authtype") >= 0)
				authtype = cursor.getString(cursor.getColumnIndex("authtype"));

			try {
				text.put("id", id);
				text.put("name", name);
				text.put("apn", apn);
				text.put("proxy", proxy);
				text.put("port", port);
				text.put("type", type);
				text.put("mnc", mnc);
				text.put("mcc", mcc);
				text.put("numeric", numeric);
				text.put("user", user);
				text.put("password", password);
				text.put("ppppwd", ppppwd);
				text.put("authtype", authtype);
				cursor.close();
				return text;
				
			} catch (UnsupportedOperationException ue) {
			} catch (ClassCastException ce) {

			} catch (IllegalArgumentException ie) {

			} catch (NullPointerException ne) {
			}

		}
		
		return text;

	}
	/**
	 * Deletes the row whose _id equals apnId, bound as a selection argument. Returns true even
	 * when no row matched; only an SQLException gives false, while a SecurityException reaches the
	 * caller.
	 */
	public boolean deleteApnById(String apnId){
		if(null == context)
			return false;
		try {

			Uri delUri = Uri.parse("content://telephony/carriers");
			context.getContentResolver().delete(delUri,
					"_id=?", new String[] { String.valueOf(apnId) });
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * With a null selection, the delete applies to every row of the carriers table that the
	 * provider lets the caller remove.
	 */
	public void deleteAllApns(){
		Uri uri = Uri.parse("content://telephony/carriers"); 
		
		if(null == context)
			return;
		context.getContentResolver().delete( uri,null,null); 
	}
	public boolean isApnMatchOperator(Map<String, String> apnDetail,int mnc){
		if (NET_TYPE_EXCLUDED == mnc)
			return false;
		
		String apn = apnDetail.get("apn");
		String port = apnDetail.get("port");
		String proxy = apnDetail.get("proxy");
		String type = apnDetail.get("type");
		String name = apnDetail.get("name");
		String smnc = apnDetail.get("mnc");
		String mcc = apnDetail.get("mcc");
		String numeric = apnDetail.get("numeric");
		String user = apnDetail.get("user");
		String passworld = apnDetail.get("password");
		String ppppwd = apnDetail.get("ppppwd");
		String authtype = apnDetail.get("authtype");
		
		 boolean isDefault = false;
		 boolean isDefaultOrMMS = false;
		 boolean isSpecificMnc = false;
		
		if(null == apn)
			apn = "";
		if(null == port)
			port = "";
		if(null == proxy)
			proxy = "";
		if(null == type)
			type="";
		if(null == smnc)
			smnc = "";
		if(null == mcc)
			mcc="";
		if(null == numeric)
			numeric="";
		if (null == user)
			user="";
		if(null == passworld)
			passworld ="";
		if(null == authtype)
			authtype="0";
		if(null == ppppwd)
			ppppwd = "";
		
		isDefault = type.contains("default");
		isDefaultOrMMS = isDefault || type.contains("mms");
		
		if((mcc.equals("460")) && isDefaultOrMMS){
			// UNICOM accepts mnc "01", both CMCC codes accept "00", "02" or "07", TELECOM accepts
			// "03"; any other operator code skips this check.
			switch (mnc) {
			case NET_TYPE_UNICOM:
				if(!smnc.equals("01")){
					return false;
				}
				break;
			case NET_TYPE_CMCC:
				if(!(smnc.equals("00")||smnc.equals("02") || smnc.equals("07"))){
					return false;
				}
				break;
			case NET_TYPE_CMCC_ALT:
				if(!(smnc.equals("00")||smnc.equals("02") || smnc.equals("07"))){
					return false;
				}
				break;
			case NET_TYPE_TELECOM:
				if(!smnc.equals("03")){
					return false;
				}
				break;
			default:
				break;
			}
			
			// For example mcc "460" with mnc "03" requires numeric "46003".
			if(!numeric.equals(mcc+smnc)){
				return false;
			}
			if(mnc == NET_TYPE_TELECOM){
				if(!(ppppwd.equals("") || ppppwd.equals("#777"))){
					return false;
				}
			}
			// A non-numeric authtype makes parseInt throw NumberFormatException, which this method
			// does not catch.
			if(mnc == NET_TYPE_TELECOM && Integer.parseInt(authtype) <= 0){
				return false;
			}
			
			// For TELECOM the empty branch lets through only the two listed user and password
			// pairs; any other pair reaches the else branch and returns false.
			if((mnc == NET_TYPE_TELECOM && 
					((user.equals("ctnet@mycdma.cn") || user.equals("card (CARD)")) 
							&& (passworld.equals("vnet.mobi") || passworld.equals("card（CARD）"))))){
			}else if(mnc == NET_TYPE_TELECOM){
				return false;
			}
			
			// APN names outside both lists leave isSpecificMnc false and are judged by the proxy
			// and port rule below.
			if(	apn.equals("cmnet") ||
					apn.equals("ctnet") ||
					apn.equals("3gnet")||
					apn.equals("uninet")){
				isSpecificMnc = true;
			}else if(apn.equals("cmwap") ||
					apn.equals("3gwap") ||
					apn.equals("uniwap")||
					apn.equals("ctwap")){
				isSpecificMnc = false;
			}
			if(isSpecificMnc){
				// direct-access APNs need the "default" type; their proxy is not checked
				return isDefault;
			}
			
			// A proxy without a port fails, and a proxy with a port must be one of the four listed
			// proxy spellings with port "80". An empty proxy passes whatever the port, for example
			// proxy "" with port "80" returns true.
			if(((!proxy.equals("")) && port.equals("")) 
				|| !(proxy.equals("")) && !(port.equals("")) &&
					((!proxy.equals("10.0.0.200") && !proxy.equals("010.000.000.200") &&
							!proxy.equals("10.0.0.172") && !proxy.equals("010.000.000.172")) || !port.equals("80"))
					){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Re-applies presets to existing rows: the current rows from the carriers table, or the
	 * preferred view when isHasPreferApn is true. Rows named with a preset name get their own
	 * preset; others get one chosen by proxy and operator. updateApnRow does not write apn, so a
	 * row with apn "internet", empty proxy and NET_TYPE_CMCC gets the cmnet values but keeps its
	 * apn. Returns true unless the context is null or the query is denied; failed updates are
	 * ignored.
	 */
	public boolean rebuildApns(int mnc,boolean isHasPreferApn){
		if (null == context)
			return false;
		
		Cursor cursor = null;
		boolean isOK = true;
		
		ContentResolver contentResolver = context.getContentResolver();
		try{
			if(!isHasPreferApn)
				cursor = contentResolver.query(CARRIERS_URI, null, "current = 1", null, null);
			else
				cursor = contentResolver.query(PREFER_APN_URI, null, null, null, null);
		}catch(SecurityException e){
			return false;
		}
		
		if (cursor != null) {
			
			String apnwhereId;
			String apn = "",type = "";
			String proxy = "", port = "";
			while (cursor.moveToNext()) {
				apnwhereId = cursor.getString(cursor.getColumnIndex("_id"));
				cursor.getString(cursor.getColumnIndex("name"));
				apn = cursor.getString(cursor.getColumnIndex("apn")); 
				type = cursor.getString(cursor.getColumnIndex("type"));
				if(null == type)
					type = "";
				if(null == apnwhereId)
					continue;
				if (apn == null)
					apn = "";
				
				if(apn.equals("cmnet") || apn.equals("ctnet") || apn.equals("3gnet")|| apn.equals("uninet")){
					updateApnRow(apnwhereId,apn,type);
				}else if (apn.equals("cmwap") ||apn.equals("3gwap") ||apn.equals("uniwap")){
					updateApnRow(apnwhereId,apn,type);
				}else if (apn.equals("ctwap")){
					updateApnRow(apnwhereId,apn,type);
				}else{
					if (cursor.getColumnIndex("proxy") > 0)
						proxy = cursor.getString(cursor.getColumnIndex("proxy"));
					if (cursor.getColumnIndex("port") > 0)
						port = cursor.getString(cursor.getColumnIndex("port"));
					
					if(null == port)
						port = "";
					if(null == proxy)
						proxy = "";
					// Either spelling of this proxy selects the ctwap preset whatever the operator
					// code.
					if(!proxy.equals("") && ((proxy.equals("10.0.0.200") || proxy.equals("010.000.000.200")))){
						updateApnRow(apnwhereId,"ctwap",type);
					}else{
						// Another non-empty proxy selects the operator's wap preset; an empty
						// proxy selects its net preset. Unknown operator codes fall to the ct
						// presets in both cases.
						if(!proxy.equals("")){
							switch (mnc) {
							case NET_TYPE_UNICOM:
								updateApnRow(apnwhereId,"3gwap",type);
								break;
							case NET_TYPE_CMCC:
								updateApnRow(apnwhereId,"cmwap",type);
								break;
							case NET_TYPE_CMCC_ALT:
								updateApnRow(apnwhereId,"cmwap",type);
								break;
							case NET_TYPE_TELECOM:
								updateApnRow(apnwhereId,"ctwap",type);
								break;
							default:
								updateApnRow(apnwhereId,"ctwap",type);
							}
							
						}else{
							switch (mnc) {
							case NET_TYPE_UNICOM:
								updateApnRow(apnwhereId,"3gnet",type);
								break;
							case NET_TYPE_CMCC:
								updateApnRow(apnwhereId,"cmnet",type);
								break;
							case NET_TYPE_CMCC_ALT:
								updateApnRow(apnwhereId,"cmnet",type);
								break;
							case NET_TYPE_TELECOM:
								updateApnRow(apnwhereId,"ctnet",type);
								break;
							default:
								updateApnRow(apnwhereId,"ctnet",type);
							}

						}
					}
				}
			}
			cursor.close();
		}else{
			 // Without a cursor, a preset cmnet and cmwap row are inserted, then checkCurrentApn
			 // tries to make the current row preferred.
			 insertDefaultApn("cmnet");
			 insertDefaultApn("cmwap");
			 checkCurrentApn(mnc);
		}
		return isOK;
	}
	/**
	 * Applies the net and then the wap preset for one operator through setApnByType, then runs
	 * checkCurrentApn. An operator code with no case gives an empty list, yet checkCurrentApn
	 * still runs and true is returned. networkType stays -1 when the context is null, which
	 * selects the uninet and uniwap names for UNICOM.
	 */
	public boolean switchOperator(int mnc){
		
		if (NET_TYPE_EXCLUDED == mnc)
			return false;
		
		List<String> arrApns = new ArrayList<String>();
		int networkType = -1;
		
		if (context != null){
			SystemManager.getInstance();
			networkType = SystemManager.getNetworkType(context);
		}
		
		
		switch (mnc) {
		case NET_TYPE_UNICOM:
			// network type codes 10 and 12 use the 3g APNs
			if(networkType == 10 || networkType == 12){
				arrApns.add("3gnet");
				arrApns.add("3gwap");
			}else{
				arrApns.add("uninet");
				arrApns.add("uniwap");
			}
			break;
		case NET_TYPE_CMCC:
			arrApns.add("cmnet");
			arrApns.add("cmwap");
			break;
		case NET_TYPE_CMCC_ALT:
			arrApns.add("cmnet");
			arrApns.add("cmwap");
			break;
		case NET_TYPE_TELECOM:
			arrApns.add("ctnet");
			arrApns.add("ctwap");
			break;
		default:
			break;
		}
		
		for(String apn : arrApns){
			setApnByType(apn);
		}
		
		checkCurrentApn(mnc);
		return true;
	}
	
	/**
	 * Picks an expected APN name from the network label and operator code, then checks only the
	 * first row with current = 1. If its apn equals that name and it has an _id column, that id is
	 * made the preferred APN; the result is true only when setPreferredApnId succeeds.
	 */
	public boolean checkCurrentApn(int mnc){

		boolean isOK = false;

		String tmpNetType =  SystemManager.getInstance().getNetworkLabel();
		Cursor cursor = null;
		
		if(null == tmpNetType)
			tmpNetType = "";
		
		String expectedApn = "cmnet";
		
		// With label "2G", TELECOM expects ctwap and other codes expect cmwap, except UNICOM,
		// which the second check turns into uniwap. With "3G", TELECOM expects ctnet, UNICOM 3gnet
		// and others cmnet; any other label keeps cmnet.
		if(tmpNetType.equals("2G")){
			if(mnc == NET_TYPE_TELECOM)
				expectedApn = "ctwap";
			else
				expectedApn = "cmwap";
			if(mnc == NET_TYPE_UNICOM)
				expectedApn = "uniwap";
		}else if(tmpNetType.equals("3G")){
			if(mnc == NET_TYPE_TELECOM)
				expectedApn = "ctnet";
			if(mnc == NET_TYPE_UNICOM)
				expectedApn = "3gnet";
		}

		try {
			if (null == context)
				return false;
			
			ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(CARRIERS_URI, null, "current = 1", null, null);
		} catch (SecurityException se) {
		}

		if (cursor != null) {
			String apnType = "";
			if (cursor.moveToNext()) {
				apnType = cursor.getString(cursor.getColumnIndex("apn"));
				if(apnType == null)
					apnType = "";
				if(apnType.equals(expectedApn)){
					if (cursor.getColumnIndex("_id") >= 0){
						int nId = cursor.getInt(cursor.getColumnIndex("_id"));
						// The cursor is closed before the preferred-APN write; the isClosed check
						// at the end keeps it from being closed a second time.
						cursor.close();
						if(setPreferredApnId(nId)){
							isOK = true;
						}
					}else{
						cursor.close();
					}
				}
				
			}
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return isOK;
	}
}
