package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.adapter.ApnSettingListAdapter;
import com.calbelix.mobileiq.bean.ListItem;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class ApnActivityTest {

    /** The device's carriers table: two APNs, the first one preferred. */
    public static class Carriers extends ContentProvider {
        static final String[][] ROWS = {
                {"CMNET", "cmnet", "", "", "default"},
                {"MYAPN", "private", "10.1.1.1", "8080", "mms"}};
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, proxy TEXT,"
                    + " port TEXT, type TEXT, numeric TEXT, mcc TEXT, mnc TEXT, mmsc TEXT, user TEXT,"
                    + " password TEXT, authtype TEXT, ppppwd TEXT, current INTEGER)");
            String[] columns = {"name", "apn", "proxy", "port", "type"};
            for (String[] row : ROWS) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.length; i++) {
                    values.put(columns[i], row[i]);
                }
                values.put("current", 1);
                db.insert("carriers", null, values);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().endsWith("preferapn")) {
                return db.query("carriers", projection, "_id = 1", null, null, null, null);
            }
            return db.query("carriers", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("carriers", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("carriers", values, selection, args);
        }
    }

    private final File suAllow = new File(System.getenv("DEVICE_STATE"), "su-allow");
    private Activity activity;
    private ListView all;

    private static List<ListItem> items(ListView list) {
        return ((ApnSettingListAdapter) list.getAdapter()).getItems();
    }

    @Before
    public void openApnScreen() throws Exception {
        Robolectric.setupContentProvider(Carriers.class, "telephony");
        SdkTestSupport.startManager();
        activity = ModuleTiles.open(ApnActivity.class, "Apn").get();
        all = activity.findViewById(R.id.apn_info_list);
        assertTrue(PlatformServerSupport.idleUntil(() -> all.getAdapter().getCount() == 10));
    }

    @After
    public void revokeRoot() {
        suAllow.delete();
    }

    @Test
    public void apnScreenListsThePreferredAndAllCarriers() {
        ListView preferred = activity.findViewById(R.id.apn_default_info_list);
        assertEquals(5, preferred.getAdapter().getCount());
        assertEquals("cmnet", items(preferred).get(1).getSummary());
        assertEquals("private", items(all).get(6).getSummary());
        assertEquals("10.1.1.1", items(all).get(7).getSummary());
    }

    @Test
    public void fixOffersTheApnSettingsWithoutRootAndRewritesTheCarriersWithIt() throws Exception {
        Shadows.shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimOperator("46001");
        activity.findViewById(R.id.apn_setting_button).performClick();
        assertTrue(PlatformServerSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.APN_SETTINGS",
                Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        suAllow.getParentFile().mkdirs();
        assertTrue(suAllow.createNewFile());
        activity.findViewById(R.id.apn_setting_button).performClick();
        // The unicom operator's wap defaults replace the proxied row's connection fields.
        assertTrue(PlatformServerSupport.idleUntil(() -> "10.0.0.172".equals(items(all).get(7).getSummary())));
        assertEquals("private", items(all).get(6).getSummary());
        assertEquals("80", items(all).get(8).getSummary());
        assertEquals("mms,default", items(all).get(9).getSummary());
    }
}
