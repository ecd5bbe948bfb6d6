/*
 * Robolectric tests that drive the app's background service through its intents and check what
 * lands in the phone's SMS store, the alarm manager and the notification manager. A fake row is
 * stored first; a schedule intent arms an alarm whose pending intent carries the row's URI;
 * running that intent writes the SMS rows and raises a notification. The fake store's content
 * provider is also exercised directly. Two local helpers keep the checks short: one finds alarms
 * by the URI in their pending intent, and one flattens SMS rows into strings matched as text.
 */
package com.midevan.sms.fake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.provider.Sms;
import com.midevan.sms.fake.pro.trans.CoreService;
import com.midevan.sms.fake.pro.trans.Notifier;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** J1, J12, J13 and J14: start-up, scheduling and delivery, the notification and the fake store. */
public class DeliveryTest extends AppHost {
    /**
     * A formatted number that the contact tests register, so lookups must match it against other
     * formats; OTHER has no contact and so gets person -1.
     */
    static final String ALICE = "+1 555 123 4567";
    static final String OTHER = "5559876543";

    AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Returns every scheduled alarm whose pending intent's data equals uri, or an empty list, so a
     * later get(0) fails with IndexOutOfBoundsException when nothing was armed.
     */
    List<ScheduledAlarm> alarmsFor(Uri uri) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            // Calling equals on uri keeps alarms whose intent has no data from causing a
            // NullPointerException.
            if (uri.equals(shadowOf(a.operation).getSavedIntent().getData())) {
                found.add(a);
            }
        }
        return found;
    }

    /** What the phone's SMS store holds: address, thread, read, seen, type, person; by address. */
    List<String> smsRows() {
        // Each row reads "address|thread|readseen|type|person|body", with read and seen run
        // together, so an unread unseen row shows "00". Ordering by address puts "+1 555..."
        // before "5559..." because '+' sorts before '5'.
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Sms.CONTENT_URI,
                new String[] { "address", "thread_id", "read", "seen", "type", "person", "body" }, null, null,
                "address")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getLong(1) + "|" + c.getInt(2) + c.getInt(3) + "|"
                        + c.getInt(4) + "|" + c.getLong(5) + "|" + c.getString(6));
            }
        }
        return rows;
    }

    long thread(String row) {
        // The pipe is escaped because split takes a regex; index 1 is thread_id, so a pipe inside
        // the body does not shift it.
        return Long.parseLong(row.split("\\|")[1]);
    }

    @Test
    public void startStoresDefaultRingtoneOnceAndReloadRearmsStoredMessages() {
        assertEquals(app, App.getApp());
        // Start-up stores the system default ringtone, but a second init keeps a stored null, so
        // the default is written only when nothing is stored.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, Prefer.getRingtoneUri());
        Prefer.setRingtoneUri(null);
        Prefer.init();
        assertNull(Prefer.getRingtoneUri());

        long date = System.currentTimeMillis() + 3600000;
        Uri first = store(OTHER, "one", date, 1);
        Uri second = store(OTHER, "two", date + 1000, 2);
        Intent reload = null;
        // Polls for up to 10 s for the reload intent that start-up sends on a delay, calling
        // waitFor between polls.
        long end = System.currentTimeMillis() + 10000;
        while (reload == null && System.currentTimeMillis() < end) {
            reload = startedService("com.midevan.sms.fake.pro.transaction.ACTION_RELOAD");
            waitFor(() -> true);
        }
        assertNotNull("no reload about 5 s after start", reload);
        runService(reload);
        // Reload arms each stored row at exactly its stored date: date and date + 1000.
        assertEquals(date, alarmsFor(first).get(0).triggerAtTime);
        assertEquals(date + 1000, alarmsFor(second).get(0).triggerAtTime);
        // Start-up also asks the analytics agent to refresh its online config, which shows up in
        // its log tag.
        waitFor(() -> ShadowLog.getLogsForTag("MobclickAgent").toString().contains("updateOnlineConfig"));
    }

    @Test
    public void receivedMessageIsWrittenAtItsAlarmOneThreadPerSenderAndNotified() {
        long alice = addContact("Alice", ALICE, 0, "Friends");
        // Turning off the system messaging notification makes the app raise its own, which the
        // checks below read.
        Prefer.setUseSystemMmsNotification(false);
        long date = System.currentTimeMillis() + 60000;
        // Recipients joined with ';' become one SMS row per address; type 1 is the received kind,
        // which gets unread rows and a notification.
        Uri uri = store(ALICE + ";" + OTHER, "See you at 8", date, 1);

        CoreService.startSchdule(uri);
        // startSchdule only starts the service, so the test runs the started intent itself to arm
        // the alarm.
        runService(startedService(CoreService.ACTION_SCHEDULE));
        ScheduledAlarm alarm = alarmsFor(uri).get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(date, alarm.triggerAtTime);

        Intent send = shadowOf(alarm.operation).getSavedIntent();
        runService(send);
        List<String> rows = smsRows();
        assertEquals(2, rows.size());
        // The contact's row carries the contact id as person; the unknown number below gets -1,
        // and each sender gets its own thread.
        assertTrue(rows.get(0), rows.get(0).matches("\\+1 555 123 4567\\|\\d+\\|00\\|1\\|" + alice + "\\|See you at 8"));
        assertTrue(rows.get(1), rows.get(1).matches("5559876543\\|\\d+\\|00\\|1\\|-1\\|See you at 8"));
        assertNotEquals(thread(rows.get(0)), thread(rows.get(1)));
        // Delivering deletes the fake row, leaving the fake table empty.
        assertEquals(0, count(Fake.CONTENT_URI, null));

        // The row went first, so a second alarm for it writes nothing.
        runService(send);
        assertEquals(2, smsRows().size());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // With two unread messages the title and text give a count instead of a sender, and number
        // holds 2.
        assertEquals("New messages", shadowOf(n).getContentTitle().toString());
        assertEquals("2 new messages", shadowOf(n).getContentText().toString());
        assertEquals(2, n.number);
        assertTrue(n.tickerText.toString().endsWith(": See you at 8"));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        // Vibration lasts 1500 ms while the vibrate setting is on.
        assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Swiping it away cancels it.
        app.sendBroadcast(shadowOf(n.deleteIntent).getSavedIntent());
        waitFor(() -> true);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void oneUnreadMessageIsTitledWithTheSendersName() {
        addContact("Alice", ALICE, 0, null);
        Prefer.setUseSystemMmsNotification(false);
        Prefer.setNeedVibrate(false);
        // A date of 1000 is in the past, so ACTION_SEND_NOW delivers at once; the dashed number
        // still matches the contact.
        runService(new Intent(CoreService.ACTION_SEND_NOW, store("555-123-4567", "Hi\nthere", 1000, 1), app,
                CoreService.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Alice", shadowOf(n).getContentTitle().toString());
        assertEquals("Hi\nthere", shadowOf(n).getContentText().toString());
        // The title shows the contact's name, the text keeps the newline, and the ticker joins
        // name and body with the newline turned into a space.
        assertEquals("Alice: Hi there", n.tickerText.toString());
        assertEquals("vnd.android-dir/mms-sms", shadowOf(n.contentIntent).getSavedIntent().getType());
        // With vibration off, no vibration is requested.
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void sentMessageSharesOneReadThreadAndRaisesNoNotification() {
        Prefer.setUseSystemMmsNotification(false);
        // Type 2 is sent: both addresses share one thread, rows are written read and seen ("11"),
        // and no notification is raised.
        CoreService.startSendNow(store(ALICE + "," + OTHER, "Sent one", 1000, 2));
        runService(startedService(CoreService.ACTION_SEND_NOW));
        List<String> rows = smsRows();
        assertEquals(2, rows.size());
        assertEquals(thread(rows.get(0)), thread(rows.get(1)));
        assertTrue(rows.get(0).contains("|11|2|"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void systemNotificationAsksTheMessagingAppsReceiver() {
        // With the default setting the app raises no notification of its own and instead starts
        // the messaging app's receiver service with a boot-completed action.
        runService(new Intent(CoreService.ACTION_SEND_NOW, store(OTHER, "Hi", 1000, 1), app, CoreService.class));
        Intent asked = startedService("android.intent.action.BOOT_COMPLETED");
        assertEquals("com.android.mms.transaction.SmsReceiverService", asked.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void fakeStoreQueriesInsertsUpdatesDeletesAndTellsObservers() {
        List<Uri> told = new ArrayList<>();
        // Registered with descendants true, so changes to single-row URIs also reach this
        // observer.
        app.getContentResolver().registerContentObserver(Fake.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });
        Uri a = store(OTHER, "a", 1, 1);
        Uri b = store(OTHER, "b", 2, 1);
        // On a fresh table ids start at 1, so the second insert gets id 2.
        assertEquals(Uri.withAppendedPath(Fake.CONTENT_URI, "2"), b);
        assertEquals(1, count(b, null));
        // The row id in the URI and the caller's where are combined, so row 2 with body 'a'
        // matches nothing.
        assertEquals(0, count(b, "body='a'"));
        ContentValues v = new ContentValues();
        v.put(Fake.BODY, "c");
        assertEquals(1, app.getContentResolver().update(a, v, null, null));
        assertEquals(1, count(Fake.CONTENT_URI, "body='c'"));
        assertEquals(1, app.getContentResolver().delete(b, null, null));
        // Deleting an id that is already gone returns 0.
        assertEquals(0, app.getContentResolver().delete(b, null, null));
        assertEquals(1, count(Fake.CONTENT_URI, null));
        // Waits until the observer has seen four change callbacks.
        waitFor(() -> told.size() == 4);

        // A non-numeric last segment matches no known path: query and update throw
        // IllegalArgumentException.
        Uri unknown = Uri.withAppendedPath(Fake.CONTENT_URI, "x");
        try {
            app.getContentResolver().query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            app.getContentResolver().update(unknown, v, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // An unknown URI on delete falls back to the caller's where.
        assertEquals(1, app.getContentResolver().delete(unknown, null, null));
    }

    @Test
    public void reloadRearmsEveryRowAndCancelFindsTheAlarm() {
        Uri a = store(OTHER, "a", 5000, 1);
        Uri b = store(OTHER, "b", 6000, 1);
        runService(new Intent("com.midevan.sms.fake.pro.transaction.ACTION_RELOAD", null, app, CoreService.class));
        // Reloading twice still leaves one alarm per row, because a repeated alarm for the same
        // URI replaces the earlier one.
        runService(new Intent("com.midevan.sms.fake.pro.transaction.ACTION_RELOAD", null, app, CoreService.class));
        assertEquals(1, alarmsFor(a).size());
        assertEquals(6000, alarmsFor(b).get(0).triggerAtTime);
        com.midevan.sms.fake.pro.util.FakeUtils.cancelAlarmTimed(a);
        assertEquals(0, alarmsFor(a).size());
        // queryDate returns a row's stored date, and 0 for an id with no row.
        assertEquals(6000, com.midevan.sms.fake.pro.util.FakeUtils.queryDate(b));
        assertEquals(0, com.midevan.sms.fake.pro.util.FakeUtils.queryDate(Uri.withAppendedPath(Fake.CONTENT_URI, "9")));
        // Called with nothing shown, to check that cancelling then does not throw.
        Notifier.cancelReceivedNotification(app);
    }
}
