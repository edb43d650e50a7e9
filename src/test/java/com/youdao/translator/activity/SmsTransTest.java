/*
 * Tests SmsTransActivity, which lists SMS messages read through a content provider with authority
 * "sms". open registers SmsProvider with the given message bodies and grants READ_SMS before
 * building the activity, so the activity queries the stub while it starts. One test taps the
 * second message and expects MainActivity to be started with its text as "input" and "/trans" as
 * "func". The other, with no messages, expects no adapter and a toast.
 */
package com.youdao.translator.activity;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.youdao.translator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsTransTest {

    /** The system SMS store, holding the given message bodies. */
    public static class SmsProvider extends ContentProvider {
        /**
         * Static, so open can set the bodies before the provider instance exists; each query reads
         * the current array, which is empty by default.
         */
        static String[] bodies = {};

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider started.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each body becomes one row: index i gets id i+1, address "1380000000" followed by i,
            // and a date one millisecond earlier per row. For example, index 1 gives id 2, address
            // 13800000001 and date 1699999999999.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "date", "body"});
            // Projection, selection, arguments and sort are ignored; every query returns all
            // bodies in array order.
            for (int i = 0; i < bodies.length; i++) {
                cursor.addRow(new Object[]{i + 1, "1380000000" + i, 1700000000000L - i, bodies[i]});
            }
            return cursor;
        }

        /**
         * Only query matters to these tests; getType, insert, delete and update do nothing and
         * report no change.
         */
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

    private SmsTransActivity open(String... bodies) {
        // The bodies are set before the provider is created and the activity queries it.
        SmsProvider.bodies = bodies;
        ProviderInfo info = new ProviderInfo();
        // Registering under authority "sms" makes content URIs with that authority resolve to this
        // stub.
        info.authority = "sms";
        Robolectric.buildContentProvider(SmsProvider.class).create(info);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        return Robolectric.buildActivity(SmsTransActivity.class).setup().get();
    }

    @Test
    public void tappedMessageOpensTheTranslator() {
        SmsTransActivity activity = open("good morning", "see you");
        ListView list = (ListView) activity.findViewById(R.id.list_content);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the second body, "see you".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("see you", main.getStringExtra("input"));
        assertEquals("/trans", main.getStringExtra("func"));
    }

    @Test
    public void noMessagesShowsTheEmptyText() {
        SmsTransActivity activity = open();
        // With no messages, no adapter is set on the list.
        assertNull(((ListView) activity.findViewById(R.id.list_content)).getAdapter());
        assertEquals(activity.getString(R.string.no_sms_show), ShadowToast.getTextOfLatestToast());
    }
}
