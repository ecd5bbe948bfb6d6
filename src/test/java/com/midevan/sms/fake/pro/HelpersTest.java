/*
 * Robolectric tests for the app's small helpers: typed reads of online config values, the custom
 * ad view, analytics lifecycle logging, contact lookup and contact lists, the contacts utilities,
 * the debug-gated log, list hit testing, SQL where joining and the cached settings. Each test sets
 * its own data through the inherited config and addContact helpers and checks the helpers' return
 * values, so the tests share no state of their own. Two small helpers below read a raw contact id
 * and count and close a cursor.
 */
package com.midevan.sms.fake.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.data.Contact;
import com.midevan.sms.fake.pro.data.ContactList;
import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.promote.Umeng;
import com.midevan.sms.fake.pro.util.ContactsUtils;
import com.midevan.sms.fake.pro.util.DBUtils;
import com.midevan.sms.fake.pro.util.FakeUtils;
import com.midevan.sms.fake.pro.util.MotionUtils;
import com.midevan.sms.fake.pro.util.OWUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** J16, J17 and J18: analytics and online config, the contacts helpers and the small helpers. */
public class HelpersTest extends AppHost {

    @Test
    public void onlineConfigComesBackTypedWithDefaultsAndCustomAdNeedsATarget() {
        config("count", "12");
        config("bad", "x1");
        config("flag", "TRUE");
        config("other", "yes");
        // Number reads parse the stored text and return the default when it is missing or not a
        // number, as with "x1".
        assertEquals(12, Umeng.getIntParam("count", 3));
        assertEquals(3, Umeng.getIntParam("bad", 3));
        assertEquals(3, Umeng.getIntParam("missing", 3));
        assertEquals(12L, Umeng.getLongParam("count", 4L));
        assertEquals(4L, Umeng.getLongParam("bad", 4L));
        // Boolean reads treat "TRUE" as true regardless of case and any other present value as
        // false; only a missing key gives the default.
        assertTrue(Umeng.getBooleanParam("flag", false));
        assertFalse(Umeng.getBooleanParam("other", true));
        assertTrue(Umeng.getBooleanParam("missing", true));
        assertEquals("d", Umeng.getStringParam("missing", "d"));
        // getRandomIndexs(6) returns a shuffled permutation of 0..5, so sorting must restore the
        // plain order.
        int[] order = Umeng.getRandomIndexs(6);
        Arrays.sort(order);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, order);

        // Without an ad_website value no custom ad view is built; with one, the view's tag holds
        // that value.
        assertNull(Umeng.createCustomAdView(app));
        config("ad_website", "https://example.org");
        assertEquals("https://example.org", Umeng.createCustomAdView(app).getTag());

        ShadowLog.clear();
        // Running the about screen up to pause must log both onResume and onPause to the analytics
        // tag.
        Robolectric.buildActivity(com.midevan.sms.fake.pro.promote.AboutActivity.class).setup().pause();
        String log = ShadowLog.getLogsForTag("MobclickAgent").toString();
        assertTrue(log, log.contains("onResume") && log.contains("onPause"));
    }

    @Test
    public void contactNamesAndListsParseSerializeAndDeduplicate() {
        addContact("Alice", "+1 555 123 4567", 0, null);
        // Lookup matches a number written in a different format; an unknown number comes back as
        // its digits with the spaces and dashes removed, and an empty one gives null.
        assertEquals("Alice", Contact.getNameByNumber("555-123-4567"));
        assertEquals("5559876543", Contact.getNameByNumber("555-987 6543"));
        assertNull(Contact.getNameByNumber(""));
        assertEquals("Alice <5551234567>", Contact.get("5551234567").getNameAndNumber());
        // When name and number are equal only one copy is shown.
        assertEquals("123", Contact.formatNameAndNumber("123", "123"));

        // max counts skipped entries: stop after the entry at index 2.
        ContactList list = ContactList.getByNumbers("5551234567,,5551234567;777,888", 2);
        assertEquals(2, list.size());
        assertArrayEquals(new String[] { "5551234567" }, list.getNumbers());
        assertEquals("5551234567", list.serialize());
        assertEquals("Alice, Alice", list.getNamesText());
        // A pair with an empty number is dropped together with its name, and an empty name falls
        // back to the number.
        list = ContactList.getByNumbers(Arrays.asList("777", "", "888"), Arrays.asList("Seven", "x", ""));
        assertEquals("Seven, 888", list.getNamesText());
        assertEquals("", new ContactList().getNamesText());
    }

    @Test
    public void contactsUtilsReadsAContactAndActsOnIt() {
        long alice = addContact("Alice", "+1 555 123 4567", 0, null);
        android.content.ContentValues v = new android.content.ContentValues();
        // Adds a second, primary phone to the same raw contact, so getPhoneNumber must list the
        // primary number first.
        v.put(Phone.RAW_CONTACT_ID, rawOf(alice));
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, "555-0000");
        v.put(Phone.IS_PRIMARY, 1);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);

        assertEquals(Arrays.asList("555-0000", "+1 555 123 4567"), ContactsUtils.getPhoneNumber(app, alice));
        assertEquals(alice, ContactsUtils.getPerson("5551234567"));
        // getPerson returns a contact id, or -1 for an unknown or empty number.
        assertEquals(-1, ContactsUtils.getPerson("5559999999"));
        assertEquals(-1, ContactsUtils.getPerson(""));
        assertEquals(1, countOf(ContactsUtils.getContactById(app, alice)));
        assertEquals(2, countOf(ContactsUtils.getPhoneById(app, alice)));
        assertEquals(0, countOf(ContactsUtils.getEmailById(app, alice)));
        assertEquals(0, countOf(ContactsUtils.getAddressById(app, alice)));
        assertEquals(0, countOf(ContactsUtils.getNetWorkById(app, alice)));

        android.app.Activity screen = Robolectric.buildActivity(
                com.midevan.sms.fake.pro.ui.FakeMessageListActivity.class).setup().get();
        ContactsUtils.dial(screen, "5551234567");
        assertEquals("tel:5551234567", shadowOf(screen).getNextStartedActivity().getDataString());
        ContactsUtils.viewContact(screen, alice);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(alice, android.content.ContentUris.parseId(view.getData()));
        ContactsUtils.deleteContact(app, alice);
        assertEquals(0, countOf(ContactsUtils.getPhoneById(app, alice)));
        // After deleting the contact its phones are gone, so lookup falls back to the digits.
        assertEquals("5551234567", Contact.getNameByNumber("555 123 4567"));
        // is26Letter accepts only the ASCII letters, so an accented letter is rejected.
        assertTrue(ContactsUtils.is26Letter('z') && !ContactsUtils.is26Letter('é'));
        assertTrue(ContactsUtils.isNumber('7') && !ContactsUtils.isNumber('a'));
    }

    long rawOf(long contact) {
        // Reads the raw contact id from the contact's first phone row; the contact must have at
        // least one phone or getLong fails.
        try (Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.RAW_CONTACT_ID },
                Phone.CONTACT_ID + "=" + contact, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    int countOf(Cursor c) {
        // Try-with-resources on an existing variable closes the cursor once it has been counted.
        try (c) {
            return c.getCount();
        }
    }

    @Test
    public void logIsGatedByDevConfig() {
        ShadowLog.clear();
        // With DevConfig.DEBUG off nothing is logged.
        Log.d("hidden");
        DevConfig.DEBUG = true;
        try {
            Log.e("shown");
            Log.v("needs verbose");
            // Only one entry is logged under the calling class's simple name: the verbose call is
            // dropped even with DEBUG on, and so was the earlier debug call.
            assertEquals(1, ShadowLog.getLogsForTag("HelpersTest").size());
            assertTrue(ShadowLog.getLogsForTag("HelpersTest").get(0).msg.endsWith("--> shown"));
        } finally {
            DevConfig.DEBUG = false;
        }
    }

    @Test
    public void listHitTestingFindsTheRowUnderAPoint() {
        ListView list = new ListView(app);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        // Measuring and laying out the list creates its child views, so getChildAt returns rows
        // with real bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        View second = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // A touch one pixel below the second row's top falls inside that row, and one pixel above
        // it falls outside; a null view always fails the test.
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, second.getTop() + 1, 0);
        assertEquals(1, MotionUtils.getListItemPosition(list, e));
        assertEquals(second, MotionUtils.getListItemView(list, e));
        assertEquals(second, MotionUtils.getListItemView(list, 1));
        assertTrue(MotionUtils.isInRectArea(e, second));
        assertFalse(MotionUtils.isInRectArea(10, second.getTop() - 1, second));
        assertFalse(MotionUtils.isInRectArea(e, null));
    }

    @Test
    public void smallHelpersAndSettingsCache() {
        assertTrue(OWUtils.isOWApp("com.ow.sms") && !OWUtils.isOWApp(null) && !OWUtils.isOWApp("org.x"));
        // Both parts are wrapped in parentheses and joined with AND; an empty or null part is
        // dropped and the other is returned as it is.
        assertEquals("(a=1) AND (b=2)", DBUtils.concatenateWhere("a=1", "b=2"));
        assertEquals("b=2", DBUtils.concatenateWhere("", "b=2"));
        assertEquals("a=1", DBUtils.concatenateWhere("a=1", null));
        assertTrue(FakeUtils.getNotificationIconRes() != null);

        assertTrue(AdUtils.isLikeAd());
        AdUtils.setLikeAd(false);
        // Once ads are not liked, the Admob ad is not shown either.
        assertFalse(AdUtils.showAdmobAd());

        assertTrue(Prefer.isNeedVibrate());
        // Writing the preference straight to storage does not change what isNeedVibrate returns,
        // because the value is cached; only the setter updates it.
        Prefer.getPref().edit().putBoolean("key_need_vibrate", false).commit();
        assertTrue(Prefer.isNeedVibrate());
        Prefer.setUseSystemMmsNotification(false);
        assertFalse(Prefer.isUseSystemMmsNotification());
        Prefer.setNeedVibrate(true);
        assertTrue(Prefer.isNeedVibrate());
    }
}
