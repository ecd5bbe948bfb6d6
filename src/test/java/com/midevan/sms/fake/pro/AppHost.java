package com.midevan.sms.fake.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.TextView;

import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.provider.FakeHelper;
import com.midevan.sms.fake.pro.trans.CoreService;
import com.midevan.sms.fake.pro.trans.Notifier;
import com.midevan.sms.fake.pro.ui.FakeMessageListActivity;
import com.mobclick.android.MobclickAgent;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import phone.ContactsStore;
import phone.SmsStore;

/**
 * Plays the phone's part for the tests: App comes from the manifest, the phone's SMS store and
 * contacts provider from stubs/ are registered, and each test starts as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected App app;

    @Before
    public void startPhone() {
        app = (App) App.getApp();
        register();
        // App starts Prefer.init() on a thread of its own: let it finish first. The wait reads the
        // preferences that thread opened and opens none itself: with targetSdkVersion 10 each
        // getSharedPreferences call may reload the file from disk and drop a write in flight.
        waitFor(() -> {
            SharedPreferences opened = (SharedPreferences) staticField(Prefer.class, "sDefaultPref");
            return opened != null && opened.contains("key_inited");
        });
    }

    /** Registers the phone's SMS store and contacts provider, as the system holds them. */
    public static void register() {
        ContentProvider sms = Robolectric.setupContentProvider(SmsStore.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", sms);
        ContentProvider contacts = Robolectric.setupContentProvider(ContactsStore.class,
                "com.android.contacts");
        ShadowContentResolver.registerProviderInternal("contacts", contacts);
    }

    /** A new process starts with none of the app's static caches. */
    @After
    public void endProcess() throws Exception {
        FakeHelper.getInstance(app).close();
        clear(FakeHelper.class, "mInstance");
        clear(Prefer.class, "sDefaultPref", "sUseSystemMmsNotification", "sNeedVibrate", "sRingtoneUri");
        clear(Notifier.class, "sNotificationOnDeleteIntent");
    }

    private static void clear(Class<?> c, String... names) throws Exception {
        for (String name : names) {
            field(c, name).set(null, null);
        }
    }

    private static Object staticField(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a contact as a phone's contacts app does; a group title puts it in that group. */
    public long addContact(String name, String number, int timesContacted, String group) {
        ContentResolver cr = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.TIMES_CONTACTED, timesContacted);
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        insertData(raw, StructuredName.CONTENT_ITEM_TYPE, name);
        insertData(raw, Phone.CONTENT_ITEM_TYPE, number);
        if (group != null) {
            long groupId;
            try (Cursor c = cr.query(Groups.CONTENT_URI, new String[] { Groups._ID }, Groups.TITLE + "=?",
                    new String[] { group }, null)) {
                groupId = c.moveToFirst() ? c.getLong(0) : -1;
            }
            if (groupId < 0) {
                ContentValues g = new ContentValues();
                g.put(Groups.TITLE, group);
                groupId = ContentUris.parseId(cr.insert(Groups.CONTENT_URI, g));
            }
            insertData(raw, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId));
        }
        try (Cursor c = cr.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID },
                Phone.RAW_CONTACT_ID + "=" + raw, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private void insertData(long raw, String mimetype, String data1) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        }
        app.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    /** Stores a fake message as the compose screen does. */
    public Uri store(String recipients, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put(Fake.RECIPIENTS, recipients);
        v.put(Fake.BODY, body);
        v.put(Fake.DATE, date);
        v.put(Fake.TYPE, type);
        return app.getContentResolver().insert(Fake.CONTENT_URI, v);
    }

    /** Puts a value into the online config, as the analytics service would have fetched it. */
    public void config(String key, Object value) {
        app.getSharedPreferences(MobclickAgent.ONLINE_CONFIG, 0).edit().putString(key, String.valueOf(value))
                .commit();
    }

    /** The next service start the app asked for with this action; others are passed over. */
    public Intent startedService(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs CoreService with an intent, as the phone does, until it stops itself. */
    public static void runService(Intent intent) {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class, intent);
        CoreService service = controller.create().get();
        service.onStartCommand(intent, 0, 1);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    public FakeMessageListActivity openList() {
        return Robolectric.buildActivity(FakeMessageListActivity.class).setup().get();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public int count(Uri uri, String selection) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
