package com.calbelix.preference;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed values are stored as text; closeAll casts every cached instance to SqlPreference.
 */
public interface Preferences {
	public boolean putString(String key, String value);

	public boolean putBoolean(String key, boolean value);

	public boolean putDouble(String key, double value);

	public boolean putLong(String key, long value);

	public boolean putInt(String key, int value);

	public boolean putStringSet(String key, Set<String> value);

	public String getString(String key);

	public String getString(String key, String defaultVal);

	public boolean getBoolean(String key, boolean defaultVal);

	public double getDouble(String key, double defaultVal);

	public long getLong(String key, long defaultVal);

	public int getInt(String key, int defaultVal);

	public Set<String> getStringSet(String key, Set<String> defaultVal);

	public Map<String, Object> getAll();

	public List<SqlPreference.Entry> getEntries();

	public boolean remove(String key);

	public boolean clear();

	public boolean contains(String key);

	/**
	 * Caches one store per database and table name pair; get creates on demand, find only looks
	 * up.
	 */
	class PreferenceFactory {
		static final String DEFAULT_NAME = "sql_preference_default";
		private static final String STUB_NAME = "SqlPreference.Stub";

		private static Map<String, Preferences> instances = new HashMap<String, Preferences>();

		private PreferenceFactory() {
		}

		public synchronized static Preferences get(Context context) {
			return get(context, null);
		}

		public synchronized static Preferences get(Context context, String tableName) {
			return get(context, null, tableName);
		}

		public synchronized static Preferences get(Context context, String dbName,
		        String tableName) {
			// Example: dbName a and table b give sql_preference_default_1:a/b; both null give
			// sql_preference_default.
			String key = DEFAULT_NAME + (dbName != null ? ("_" + dbName.length() + ":" + dbName) : "")
			        + (tableName != null ? ("/" + tableName) : "");
			Preferences instance = instances.get(key);
			if (instance == null) {
				instance = new SqlPreference(context, dbName, tableName);
				instances.put(key, instance);
			}

			return instance;
		}

		/**
		 * These lookups are not synchronized and return null until get has created the store.
		 */
		public static Preferences getDefault() {
			return getNamed(null);
		}

		public static Preferences getNamed(String table) {
			return find(null, table);
		}

		public static Preferences find(String dbName, String tableName) {
			String key = DEFAULT_NAME + (dbName != null ? ("_" + dbName.length() + ":" + dbName) : "")
			        + (tableName != null ? ("/" + tableName) : "");
			return instances.get(key);
		}

		/**
		 * After this, get builds new instances; stores already handed out are closed.
		 */
		public synchronized static void closeAll() {
			for (Preferences p : instances.values()) {
				SqlPreference sqlp = (SqlPreference) p;
				sqlp.close();
			}

			instances.clear();
		}

		/**
		 * Removes the cache entry that equals preference without closing it; an unknown store is
		 * ignored.
		 */
		public static void unregister(Preferences preference) {
			String key = null;
			Set<String> keys = instances.keySet();
			for (String k : keys) {
				if (!TextUtils.isEmpty(k) && instances.get(k).equals(preference)) {
					key = k;
				}
			}
			if (!TextUtils.isEmpty(key)) {
				instances.remove(key);
			}
		}

	}

}
