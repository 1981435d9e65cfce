package com.calbelix.preference;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calbelix.common.Releasable;
import com.calbelix.util.EncryptUtils;
import com.calbelix.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preferences implementation using embedded SQL storage
 *
 */
public class SqlPreference implements Releasable, Preferences {
	private final static String TAG = "SqlPreference";
	/**
	 * Joins string-set members; a member containing this text would split apart on read. It is
	 * also passed to split as a regex and holds no regex metacharacters.
	 */
	private static final String ENTRY_SEPARATOR = "<~:~:~>";
	
	// All key-value pairs are stored in one database table.
	private DatabaseHelper dbHelper;
	/**
	 * Opened once in the constructor and used by every query until close.
	 */
	private SQLiteDatabase db;
	
	/**
	 * A preference item object with database Id
	 */
	public class Entry {
		final int id;
		final String key;
		final String value;
		final long timestamp;
		
		Entry(int id, String key, String value, long timestamp) {
			this.id = id;
			this.key = key;
			this.value = value;
			this.timestamp = timestamp;
		}
		
		public int getId() {
			return id;
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}
		
		public long getTimestamp() {
			return timestamp;
		}
		
		public String toString() {
			return "\n    Bean{ ID = " + id + ", KEY = '" + key + "', VALUE = '" + value +
					"', TIMESTAMP=" + timestamp + "}";
		}
	}
	
    /**
     * Creates a preference store in the default database and table.
     * @param context The context of the application.
     */
    public SqlPreference(final Context context) {
    	this(context, null);
    }
    
    public SqlPreference(final Context context, final String tableName) {
    	this(context, null, tableName);
    }
    
    /**
     * Null or empty names fall back to preference.db and preference_calbelix. createTable is needed
     * because onCreate runs only for a new file, not for a new table in an existing one.
     */
    public SqlPreference(final Context context, final String dbName, final String tableName) {
    	dbHelper = new DatabaseHelper(context, dbName, tableName);
    	dbHelper.createTable();
    	db = dbHelper.getWritableDatabase();
    }
    
    /**
     * Keys are stored encrypted and looked up by encrypting the key again, so encrypt must return
     * the same output for the same input.
     */
    private synchronized boolean insertValue(final String key, final String value) {
    	if (Logger.enabled) Logger.debug(TAG, "Insert preference: " + key + " --> " + value);
    	
    	db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put(DatabaseHelper.COLUMN_NAME, EncryptUtils.encrypt(key));
		cv.put(DatabaseHelper.COLUMN_VALUE, EncryptUtils.encrypt(value));
		cv.put(DatabaseHelper.COLUMN_CHANGE_TIME, Long.valueOf(System.currentTimeMillis()).toString());
		
		// insert returns -1 on failure, which becomes false; the transaction is still committed.
		long id = db.insert(dbHelper.tableName, null, cv);
    	db.setTransactionSuccessful();
    	db.endTransaction();
    	
    	return id != -1;
    }

    private synchronized boolean deleteValue(final String key) {
    	db.beginTransaction();
    	
    	// A null key deletes every row, which is how clear works.
    	int rows = db.delete(dbHelper.tableName, ((key == null) ? null : (DatabaseHelper.COLUMN_NAME + " = ? ")),
    			(key == null) ? null : (new String [] { EncryptUtils.encrypt(key) }));
    	
    	db.setTransactionSuccessful();
    	db.endTransaction();
    	
    	if (Logger.enabled) Logger.debug(TAG, "Delete preference: " + key + " --> rows = " + rows);
    	
    	// False when nothing matched, including clearing an already empty table.
    	return rows > 0;
    }
    
    /**
     * The lookup and the write share this object's lock, so this instance never inserts the same
     * key twice.
     */
    private synchronized boolean putValue(final String key, final String value) {
    	Entry existingEntry = queryEntry(key);
    	if (existingEntry == null) {
    		return insertValue(key, value);
    	} else {
    		return updateValue(key, value);
    	}
    }
    
    /**
     * Only the value changes; the stored time stays that of the first insert.
     */
    private synchronized boolean updateValue(final String key, final String value) {
    	if (Logger.enabled) Logger.debug(TAG, "Update preference: " + key + " --> " + value);
    	
    	db.beginTransaction();
    	
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_VALUE, EncryptUtils.encrypt(value));
		int rows = db.update(dbHelper.tableName, values, DatabaseHelper.COLUMN_NAME + " = ?", 
				new String[] { EncryptUtils.encrypt(key) });
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return rows > 0;
    }
    
    private synchronized Entry queryEntry(final String key) {
    	try {
	    	// Any exception here, such as an unparsable time, yields null, the same as a missing
	    	// key.
	    	Cursor cursor = db.query(dbHelper.tableName, new String[] {
	    		DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_NAME,
	    		DatabaseHelper.COLUMN_VALUE, DatabaseHelper.COLUMN_CHANGE_TIME}, 
	    		DatabaseHelper.COLUMN_NAME + " = ? ", new String[] { EncryptUtils.encrypt(key) }, null, null, null);
	    	
	    	if (cursor != null) {
	    		// Only the first matching row is read.
	    		if (cursor.moveToFirst()) {
	    			int id = cursor.getInt(0);
	    			String name = cursor.getString(1);
	    			String value = cursor.getString(2);
	    			String ts = cursor.getString(3);
	    			
	    			cursor.close();
	    			
	    			if (Logger.enabled) Logger.debug(TAG, "Query preference: " + key + " --> " + value);

	    			// A null name becomes "" and a null time becomes 0.
	    			return new Entry(id, name == null ? "" : EncryptUtils.decrypt(name),
	    					value == null ? null : EncryptUtils.decrypt(value), ts == null ? 0 : Long.parseLong(ts));
	    		}
	    		cursor.close();
	    	}
    	} catch (Exception e) {
    		// a failed query is treated as a missing entry
    	}
    	
    	return null;
    }
    
    private synchronized List<Entry> queryAll() {
    	List<Entry> list = new ArrayList<Entry>();
    	// Unlike queryEntry, failures here reach the caller.
    	Cursor cursor = db.query(dbHelper.tableName, new String [] { DatabaseHelper.COLUMN_ID, 
    			DatabaseHelper.COLUMN_NAME, DatabaseHelper.COLUMN_VALUE, 
    			DatabaseHelper.COLUMN_CHANGE_TIME}, null, null, null, null, null);
    	
    	while (cursor != null && cursor.moveToNext()) {
    		int id = cursor.getInt(0);
			String name = cursor.getString(1);
			String value = cursor.getString(2);
			String ts = cursor.getString(3);
			
			list.add(new Entry(id, name == null ? "" : EncryptUtils.decrypt(name),
					value == null ? null : EncryptUtils.decrypt(value), ts == null ? 0 : Long.parseLong(ts)));
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    	
    	return list;
    }

	@Override
	public boolean putString(String key, String value) {
		return putValue(key, value);
	}

	@Override
	public boolean putBoolean(String key, boolean value) {
		return putValue(key, Boolean.valueOf(value).toString());
	}

	@Override
	public boolean putDouble(String key, double value) {
		return putValue(key, Double.valueOf(value).toString());
	}

	@Override
	public boolean putLong(String key, long value) {
		return putValue(key, Long.valueOf(value).toString());
	}

	@Override
	public boolean putStringSet(String key, Set<String> value) {
		// Example: {a, b} is stored as a<~:~:~>b in the set's iteration order; an empty set stores
		// "", which reads back as defaultVal.
		StringBuilder values = new StringBuilder();
		boolean isFirst = true;
		for (String val : value) {
			if (isFirst) {
				values.append(val);
				isFirst = false;
			} else {
				values.append(ENTRY_SEPARATOR);
				values.append(val);
			}
		}
		return putString(key, values.toString());
	}

	@Override
	public boolean putInt(String key, int value) {
		return putValue(key, Integer.valueOf(value).toString());
	}

	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public String getString(String key, String defaultVal) {
		Entry entry = queryEntry(key);
		return entry == null ? defaultVal : entry.value;
	}

	/**
	 * parseBoolean never throws; any text other than true, ignoring case, reads as false.
	 */
	@Override
	public boolean getBoolean(String key, boolean defaultVal) {
		String valStr = getString(key);
		if (valStr == null) {
			return defaultVal;
		}
	
		try {
			return Boolean.parseBoolean(valStr);
		} catch (Exception e) {
			Logger.errorWithStack(TAG, e);
		}

		return defaultVal;
	}

	@Override
	public double getDouble(String key, double defaultVal) {
		String valStr = getString(key);
		if (valStr == null) {
			return defaultVal;
		}

		// Text that is not a number is logged and gives defaultVal.
		try {
			return Double.parseDouble(valStr);
		} catch (Exception e) {
			Logger.errorWithStack(TAG, e);
		}

		return defaultVal;
	}

	@Override
	public long getLong(String key, long defaultVal) {
		String valStr = getString(key);
		if (valStr == null) {
			return defaultVal;
		}

		try {
			return Long.parseLong(valStr);
		} catch (Exception e) {
			Logger.errorWithStack(TAG, e);
		}

		return defaultVal;
	}

	@Override
	public int getInt(String key, int defaultVal) {
		String valStr = getString(key);
		if (valStr == null) {
			return defaultVal;
		}

		// A value stored with putLong beyond int range, or a decimal, gives defaultVal.
		try {
			return Integer.parseInt(valStr);
		} catch (Exception e) {
			Logger.errorWithStack(TAG, e);
		}

		return defaultVal;
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defaultVal) {
		String valStr = getString(key);
		// Null or empty text gives defaultVal; repeated members collapse into one.
		if (TextUtils.isEmpty(valStr)) {
			return defaultVal;
		}
		String[] splitVal = valStr.split(ENTRY_SEPARATOR);
		Set<String> set = new HashSet<String>();
		for(int i=0;i<splitVal.length;i++) {
			set.add(splitVal[i]);
		}
		return set;
	}

	@Override
	public Map<String, Object> getAll() {
		List<Entry> list = queryAll();
		Map<String, Object> m = new HashMap<String, Object>();

		for (Entry entry : list) {
			if (entry.key != null) {
				if ("true".equals(entry.value)) {
					m.put(entry.key, true);
				} else if ("false".equals(entry.value)) {
					m.put(entry.key, false);
				} else if (entry.value == null) {
					m.put(entry.key, null);
				} else if (entry.value.matches("-?\\d+")) {
					try {
						m.put(entry.key, Long.parseLong(entry.value));
					} catch (NumberFormatException e) {
						m.put(entry.key, entry.value);
					}
				} else if (entry.value.matches("-?\\d+\\.\\d+")) {
					m.put(entry.key, Double.parseDouble(entry.value));
				} else {
					m.put(entry.key, entry.value);
				}
			}
		}

		return m;
	}
	
	@Override
	public List<Entry> getEntries() {
		List<Entry> list = queryAll();
		return list;
	}

	@Override
	public boolean remove(String key) {
		return deleteValue(key);
	}

	@Override
	public boolean clear() {
		return deleteValue(null);
	}

	@Override
	public boolean contains(String key) {
		Entry entry = queryEntry(key);
		return entry != null;
	}

	@Override
	public void close() {
        // Closes the shared database, so this instance cannot run queries afterwards.
        dbHelper.close();
	}

    /**
     * A helper class for SQLite database and table creation.
     * Key and value are put in two columns of a single table.
     */
    class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * onUpgrade is empty, so raising this number performs no migration.
         */
        static final int DB_VERSION = 1;
        static final String TABLE_NAME = "preference_calbelix";
        static final String DB_FILE_NAME = "preference.db";
        static final String COLUMN_ID = "_id";
        static final String COLUMN_NAME = "_name";
        static final String COLUMN_VALUE = "_value";
        static final String COLUMN_CHANGE_TIME = "_change_time";
        
        /**
         * %s is replaced by the table name as plain text, so that name must be a valid SQL
         * identifier.
         */
        static final String CREATE_TABLE_TEMPLATE = 
            	"CREATE TABLE IF NOT EXISTS %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            	"_name VARCHAR(2000) NOT NULL , _value VARCHAR(2000) , _change_time VARCHAR(32) )";
        
        final String tableName;
        final String createTableSql;

        DatabaseHelper(Context context) {
        	this(context, DB_FILE_NAME, TABLE_NAME);
        }

        DatabaseHelper(Context context, String dbFileName, String tableName) {
            // Stores that pass the same file name share one database file, one table each.
            super(context, TextUtils.isEmpty(dbFileName) ? DB_FILE_NAME : dbFileName, null, DB_VERSION);
            this.tableName = TextUtils.isEmpty(tableName) ? TABLE_NAME : tableName;
            
            createTableSql = String.format(CREATE_TABLE_TEMPLATE, this.tableName);
        }
        
        void createTable() {
        	getWritableDatabase().execSQL(createTableSql);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created.
            db.execSQL(createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
