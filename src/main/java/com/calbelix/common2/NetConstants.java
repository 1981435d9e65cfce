/*
 * Holds numbered int constants, string keys and labels, a set of test-type codes with a name
 * lookup, and three mutable static fields. The TEST_TYPE_ codes carry the same values as
 * AppConstants.TestType, and getTypeName returns the same names for them as TestType.getTypeName
 * does. extraMap, buffer and appType are static and not final, so a value written by any caller is
 * seen by every other caller in the same class loader. Nothing in this class resets them after
 * their initial values.
 */
package com.calbelix.common2;

import java.util.HashMap;
import java.util.Map;

public class NetConstants {
	public static final int SEQ_2 = 2;
	public static final int SEQ_3 = 3;
	public static final int SEQ_4 = 4;
	public static final int SEQ_5 = 5;
	public static final int NET_CODE_0 = 0;
	public static final int NET_CODE_1 = 1;
	public static final int NET_CODE_2 = 2;
	public static final int NET_CODE_21 = 21;
	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	public static final int STATUS_2 = 2;
	public static final int STATUS_50 = 50;
	public static final int INDEX_0 = 0;
	public static final int INDEX_1 = 1;
	public static final int INDEX_2 = 2;
	public static final int INDEX_3 = 3;
	public static final int INDEX_4 = 4;
	public static final int INDEX_5 = 5;
	public static final int INDEX_6 = 6;
	public static final int INDEX_7 = 7;
	public static final int INDEX_8 = 8;
	public static final int INDEX_9 = 9;
	public static final int INDEX_10 = 10;
	public static final int INDEX_11 = 11;
	public static final int INDEX_12 = 12;
	public static final int INDEX_13 = 13;

	public static final int ITEM_2 = 2;

	public static final int TIMEOUT_30000 = 30000;

	public static final int CODE_36 = 36;
	public static final int CODE_ZERO = 0;
	public static final int CODE_64 = 64;

	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;

	public static final int LEVEL_0 = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	public static final int LEVEL_4 = 4;
	public static final int LEVEL_5 = 5;

	public static final int SCOPE_0 = 0;
	public static final int SCOPE_1 = 1;
	public static final int SCOPE_2 = 2;
	/**
	 * SCOPE_ALT_2 and SCOPE_ALT_1 hold the same values as SCOPE_2 and SCOPE_1, so a comparison
	 * cannot tell them apart.
	 */
	public static final int SCOPE_ALT_2 = 2;
	public static final int SCOPE_ALT_1 = 1;

	public static final String STYLE_DATA_KEY = "styleData";
	public static final String AXIS_TITLE_KEY = "axisTitle";
	public static final String LABELS_TEXT_KEY = "labelsText";
	public static final String LEGEND_TEXT_KEY = "legendText";
	public static final String POINT_SIZE_KEY = "pointSize";
	public static final String LINE_WIDTH_KEY = "lineWidth";
	public static final String PROMPT_KEY = "prompt";
	public static final String LEGEND_HEIGHT_KEY = "legendHeight";

	public static final int INDEX_14 = 14;
	public static final int INDEX_15 = 15;
	public static final int INDEX_16 = 16;
	public static final int INDEX_17 = 17;
	public static final int INDEX_18 = 18;
	public static final int INDEX_19 = 19;
	public static final int INDEX_20 = 20;
	public static final int INDEX_21 = 21;
	public static final int INDEX_22 = 22;
	public static final int INDEX_23 = 23;
	public static final int INDEX_24 = 24;
	public static final int INDEX_25 = 25;
	public static final int INDEX_26 = 26;
	public static final int ERROR_CODE_NEG113 = -113;

	public static final int ITEM_0 = 0;
	public static final int ITEM_1 = 1;

	public static final int ITEM_3 = 3;
	public static final int ITEM_4 = 4;
	public static final int ITEM_5 = 5;
	public static final int ITEM_6 = 6;
	public static final int ITEM_7 = 7;
	public static final int ITEM_8 = 8;
	public static final int ITEM_9 = 9;
	public static final int ITEM_10 = 10;
	public static final int ITEM_11 = 11;

	public static final int TIMEOUT_60000 = 60000;

	/**
	 * Six zero characters held as a string, not a number, so the leading zeros are kept when the
	 * value is shown or compared.
	 */
	public static final String DEFAULT_ZERO_CODE = "000000";

	public static final String SKIN_EDIT_KEY = "skinEditKey";

	public static final int FLAG_0 = 0;
	public static final int FLAG_1 = 1;
	public static final int COUNT_12 = 12;
	/**
	 * COUNT_3_ALT equals COUNT_3. COUNT_3_LONG is the same 3 as a long, so it can join long
	 * arithmetic without a cast.
	 */
	public static final int COUNT_3 = 3;
	public static final int COUNT_3_ALT = 3;
	public static final long COUNT_3_LONG = 3L;

	public static final String TEMP_FILE_NAME = "netvistaTempFile";

	public static final String IMSI_KEY = "imsi";
	public static final String MAC_ADDRESS_KEY = "macAddress";
	public static final String MSISDN_KEY = "msisdn";

	public static final int OPT_0 = 0;
	public static final int OPT_1 = 1;
	public static final int OPT_2 = 2;

	public static final int RANK_0 = 0;
	public static final int RANK_1 = 1;
	public static final int RANK_2 = 2;
	public static final int RANK_3 = 3;
	public static final int RANK_4 = 4;
	public static final int RANK_5 = 5;

	public static final int TEN = 10;

	/**
	 * NEW_LINE and DOUBLE_TAB are literal separators for building plain-text output.
	 */
	public static final String NEW_LINE = "\n";
	public static final String DOUBLE_TAB = "\t\t";

	/**
	 * Both suffixes start with a space so they can be appended straight to a label; for example
	 * "Delay" + MS_SUFFIX gives "Delay (ms)".
	 */
	public static final String MS_SUFFIX = " (ms)";
	public static final String PERCENT_SUFFIX = " (%)";

	/**
	 * These share their values with AppConstants.TestType, except TEST_TYPE_1001, which has no
	 * counterpart there. TEST_TYPE_24, TEST_TYPE_1001 and TEST_TYPE_1002 have no case in
	 * getTypeName.
	 */
	public static final int TEST_TYPE_PING = 1;
	public static final int TEST_TYPE_UDP = 2;
	public static final int TEST_TYPE_TCP = 3;
	public static final int TEST_TYPE_MAIL = 4;
	public static final int TEST_TYPE_DNS = 5;
	public static final int TEST_TYPE_FTP = 6;
	public static final int TEST_TYPE_TRACE = 10;
	public static final int TEST_TYPE_HTTP = 11;
	public static final int TEST_TYPE_ONLINE_VIDEO = 19;
	public static final int TEST_TYPE_1001 = 1001;
	public static final int TEST_TYPE_24 = 24;
	public static final int TEST_TYPE_ADV_PING = 38;
	public static final int TEST_TYPE_HLS_VIDEO = 40;
	public static final int TEST_TYPE_MOBILE = 50;
	public static final int TEST_TYPE_SYSTEM_STATUS = 63;
	public static final int TEST_TYPE_WEB_SPEED = 1000;
	public static final int TEST_TYPE_1002 = 1002;
	public static final int SEQ_0 = 0;
	public static final int SEQ_1 = 1;

	/**
	 * One map shared by every user of the class; it starts empty and nothing in this class fills
	 * it.
	 */
	public static Map<String, String> extraMap = new HashMap<String, String>();

	/**
	 * Six int slots, all zero at the start and shared by every user of the class; the valid
	 * indexes are 0 to 5.
	 */
	public static int buffer[] = new int[6];

	/**
	 * Each type carries an explicit code (2, 8, 11, 13) that does not follow declaration order, so
	 * read code rather than ordinal().
	 */
	public enum AppType {
		APPLICATION_TYPE_ANDROID(2),
		APPLICATION_TYPE_OTT(8),
		APPLICATION_TYPE_SDK(11),
		APPLICATION_TYPE_ANDROID_SDK(13);

		public final int code;

		AppType(int code) {
			this.code = code;
		}
	};

	/**
	 * Starts as 2, the code of APPLICATION_TYPE_ANDROID. Because it is a plain int, it can be set
	 * to any value, not only an AppType code.
	 */
	public static int appType = AppType.APPLICATION_TYPE_ANDROID.code;

	/**
	 * Returns the display name of a test type, or an empty string for unknown types.
	 */
	public static String getTypeName(int type) {
		String typeName = "";

		// Same mapping as AppConstants.TestType.getTypeName. For example, TEST_TYPE_SYSTEM_STATUS
		// (63) returns "SYSTEM STATUS" with a space, while 1001 matches no case and returns the
		// initial empty string.
		switch (type) {
		case TEST_TYPE_PING:
			typeName = "PING";
			break;
		case TEST_TYPE_UDP:
			typeName = "UDP";
			break;
		case TEST_TYPE_TCP:
			typeName = "TCP";
			break;
		case TEST_TYPE_MAIL:
			typeName = "MAIL";
			break;
		case TEST_TYPE_DNS:
			typeName = "DNS";
			break;
		case TEST_TYPE_FTP:
			typeName = "FTP";
			break;
		case TEST_TYPE_TRACE:
			typeName = "TRACE";
			break;
		case TEST_TYPE_HTTP:
			typeName = "HTTP";
			break;
		case TEST_TYPE_ONLINE_VIDEO:
			typeName = "ONLINE_VIDEO";
			break;
		case TEST_TYPE_ADV_PING:
			typeName = "ADV_PING";
			break;
		case TEST_TYPE_HLS_VIDEO:
			typeName = "HLS_VIDEO";
			break;
		case TEST_TYPE_MOBILE:
			typeName = "MOBILE";
			break;
		case TEST_TYPE_SYSTEM_STATUS:
			typeName = "SYSTEM STATUS";
			break;
		case TEST_TYPE_WEB_SPEED:
			typeName = "WEB_SPEED";
			break;
		}

		return typeName;
	}

}
