package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.adapter.ApnSettingListAdapter;
import com.calbelix.mobileiq.bean.ListItem;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class ApnActivityTest {

    /** The device's carriers table: two APNs, the first one preferred. */
    public static class Carriers extends ContentProvider {
        static final String[] COLUMNS = {"_id", "name", "apn", "proxy", "port", "type", "current"};
        static final Object[][] ROWS = {
                {"1", "CMNET", "cmnet", "", "", "default", "1"},
                {"2", "CMWAP", "cmwap", "10.0.0.172", "80", "default", "1"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            int rows = uri.getPath().endsWith("preferapn") ? 1 : ROWS.length;
            for (int i = 0; i < rows; i++) {
                cursor.addRow(ROWS[i]);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static java.util.List<ListItem> items(ListView list) {
        return ((ApnSettingListAdapter) list.getAdapter()).getItems();
    }

    @Test
    public void apnScreenListsThePreferredAndAllCarriers() throws Exception {
        Robolectric.setupContentProvider(Carriers.class, "telephony");
        SdkTestSupport.startManager();
        Activity activity = ModuleTiles.open(ApnActivity.class, "Apn").get();

        ListView all = activity.findViewById(R.id.apn_info_list);
        ListView preferred = activity.findViewById(R.id.apn_default_info_list);
        assertTrue(PlatformServerSupport.idleUntil(() -> all.getAdapter().getCount() == 10));
        assertEquals(5, preferred.getAdapter().getCount());
        assertEquals("cmnet", items(preferred).get(1).getSummary());
        assertEquals("cmwap", items(all).get(6).getSummary());
        assertEquals("10.0.0.172", items(all).get(7).getSummary());
    }
}
