/*
 * Runs fake-message work off the main thread: static starters send an intent carrying an action
 * and a row URI, each start command is queued as a message on one background looper, and the
 * handler dispatches on the action and then stops itself for that start id. Scheduling reads the
 * row's date and sets a wake-up alarm that later delivers ACTION_SEND for the same URI. Sending
 * reads the FAKE_MESSAGE row, deletes it and writes one system SMS per recipient, optionally
 * raising a received notification. Reload re-arms alarms for all stored rows, and a partial wake
 * lock is held from onCreate to onDestroy.
 */
package com.midevan.sms.fake.pro.trans;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.provider.Sms;
import com.midevan.sms.fake.pro.util.ContactsUtils;
import com.midevan.sms.fake.pro.util.FakeUtils;
import com.midevan.sms.fake.pro.util.HideUtils;
import com.midevan.sms.fake.pro.util.SqliteWrapper;
import com.midevan.sms.fake.pro.util.SysUtils;
import com.midevan.sms.fake.pro.util.TimeUtils;

public class CoreService extends Service {
    public static final String ACTION_SCHEDULE = "com.midevan.sms.fake.pro.transaction.ACTION_SCHEDULE";
    public static final String ACTION_SEND = "com.midevan.sms.fake.pro.transaction.ACTION_SEND";
    /**
     * Private because only startReload issues it, after its delay.
     */
    private static final String ACTION_RELOAD = "com.midevan.sms.fake.pro.transaction.ACTION_RELOAD";
    public static final String ACTION_SEND_NOW = "com.midevan.sms.fake.pro.transaction.ACTION_SEND_NOW";

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Static and filled only when null in onCreate, so later service instances reuse the first
     * values.
     */
    private static PackageManager mPackageManager;
    private static ActivityManager mActivityManager;

    public static void startSchdule(Uri uri) {
        startService(uri, ACTION_SCHEDULE);
    }

    public static void startSend(Uri uri) {
        startService(uri, ACTION_SEND);
    }

    public static void startSendNow(Uri uri) {
        startService(uri, ACTION_SEND_NOW);
    }

    private static void startService(Uri uri, String action) {
        Context context = App.getApp();
        // Explicit component plus action and data URI; the handler reads both back from the
        // intent.
        Intent intent = new Intent(action, uri, context, CoreService.class);
        context.startService(intent);
    }

    /**
     * Sleeps 5000 ms on a plain thread before starting the reload, so the caller returns at once
     * and the service's own looper is not blocked.
     */
    public static void startReload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SysUtils.sleep(5000);
                startService(null, ACTION_RELOAD);
            }
        }).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createWakeLock();
        acquireWakeLock();
        mActivityManager = mActivityManager == null ? (ActivityManager) getSystemService(ACTIVITY_SERVICE)
                : mActivityManager;
        mPackageManager = mPackageManager == null ? getPackageManager()
                : mPackageManager;
        HandlerThread thread = new HandlerThread(getClass().getSimpleName(),
                Process.THREAD_PRIORITY_DEFAULT);
        // The looper exists only after start(), so getLooper must come after it.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        AdUtils.asyncServiceCheckMe();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.v(null);
        // Both start callbacks go through handleCommand, so work is always queued rather than run
        // on the main thread.
        handleCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(null);
        handleCommand(intent, startId);
        // Not sticky: if the process is killed, queued intents are not redelivered, while alarms
        // already set still start the service with their own intent.
        return START_NOT_STICKY;
    }

    private void handleCommand(Intent intent, int startId) {
        // The start id travels in arg1 so that stopSelf in the handler stops the service only if
        // no newer start has arrived.
        Message msg = mServiceHandler.obtainMessage();
        msg.obj = intent;
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        Log.v(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the background thread; messages still queued are discarded, and the wake lock is
        // then let go.
        mServiceLooper.quit();
        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "TimeService");
            // Not reference counted, so one release frees it however many times acquire was
            // called.
            mWakeLock.setReferenceCounted(false);
        }
    }

    private void acquireWakeLock() {
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    void schedule(Uri uri) {
        // The row's date is used directly as the wall-clock time of the alarm.
        long sendTime = FakeUtils.queryDate(uri);
        schedule(uri, sendTime);
        Log.d("uri:" + uri + " sendTime:" + sendTime);
    }

    void schedule(Uri uri, long scheduleTime) {
        Context context = App.getApp();
        Intent sendIntent = new Intent(context, CoreService.class);
        sendIntent.setAction(ACTION_SEND);
        sendIntent.setData(uri);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and no flags: PendingIntents for different URIs differ through their
        // data, while scheduling the same URI again replaces its earlier alarm, and a time already
        // past fires at once.
        am.set(AlarmManager.RTC_WAKEUP, scheduleTime,
                PendingIntent.getService(context, 0, sendIntent, 0));

        Log.d("uri:" + uri + " scheduleTime:" + TimeUtils.formatTimeStampString(scheduleTime, true)
                + " currentTime:" + TimeUtils.formatTimeStampString(System.currentTimeMillis(), true)
                + " schedule intent:" + sendIntent.toString());
    }

    void send(Uri uri) {
        Log.d("uri:" + uri);
        if (uri == null) {
            throw new IllegalArgumentException();
        }
        long threadId = -1;
        boolean showNotification = false;
        Cursor c = SqliteWrapper.query(this, uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String recipients = c.getString(c
                            .getColumnIndex(Fake.RECIPIENTS));
                    String body = c.getString(c.getColumnIndex(Fake.BODY));
                    long date = c.getLong(c.getColumnIndex(Fake.DATE));
                    int type = c.getInt(c.getColumnIndex(Fake.TYPE));
                    showNotification = c.getInt(c
                            .getColumnIndex(Fake.SHOW_NOTIFICATION)) == 1;

                    // Recipients may be separated by ';' or ','; for example "111;222,333" becomes
                    // three destinations.
                    recipients = recipients.replace(';', ',');
                    String dests[] = recipients.split(",");
                    // Sent messages share one thread for all recipients; inbox messages get one per sender
                    if (type != Fake.Type.MESSAGE_TYPE_INBOX) {
                        threadId = HideUtils.getOrCreateThreadId(this, dests);
                    }
                    // The fake row is removed before any SMS is written; an exception later in the
                    // loop is caught below and the row is not restored.
                    getContentResolver().delete(uri,
                            Fake._ID + "=" + ContentUris.parseId(uri), null);
                    for (int i = 0; i < dests.length; i++) {
                        // Sent messages reuse the one thread found above; for inbox messages, two
                        // senders give two separate threads.
                        long tid = threadId;
                        if (type == Fake.Type.MESSAGE_TYPE_INBOX) {
                            tid = HideUtils.getOrCreateThreadId(this,
                                    dests[i]);
                        }
                        createMessage(tid, dests[i], body, date, type);
                    }

                    // Only inbox messages with the flag set raise a notification; sent messages
                    // never do.
                    if (showNotification && type == Fake.Type.MESSAGE_TYPE_INBOX)
                        Notifier.notifyReceived();
                }
            } catch (Exception e) {
                // Any failure, such as a missing column or null recipients, is printed and
                // swallowed, so the handler still reaches stopSelf for this start id.
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
    }

    public Uri createMessage(long threadId, String dest, String body,
                             long milliseconds, int type) {
        Log.d("threadId:" + threadId + " dest:" + dest + " body:" + body + " date:"
                + TimeUtils.formatTimeStampString(milliseconds, true) + " folder:" + type);
        Uri messageUri = null;
        // A thread id below 1 means no thread was found or created, so nothing is inserted and
        // null is returned.
        if (threadId < 1) {
            return null;
        }

        ContentValues values = new ContentValues(3);
        values.put("body", body);
        values.put("address", dest);
        values.put("thread_id", threadId);
        values.put("date", milliseconds);
        values.put("type", type);
        // Inbox rows start unread and sent rows start read; any other type value gets no read
        // column.
        switch (type) {
            case Fake.Type.MESSAGE_TYPE_INBOX:
                values.put("read", 0);
                break;
            case Fake.Type.MESSAGE_TYPE_SENT:
                values.put("read", 1);
                break;
        }
        // Notifier's unread query tests seen=0 under the same check and read=0 otherwise, so the
        // inbox rows written here are the ones it counts.
        if (SysUtils.isFroyoSDK()) {
            switch (type) {
                case Fake.Type.MESSAGE_TYPE_INBOX:
                    values.put("seen", 0);
                    break;
                case Fake.Type.MESSAGE_TYPE_SENT:
                    values.put("seen", 1);
                    break;
            }
            values.put("error_code", 0);
        }
        if (SysUtils.isGBSDK()) {
            long person = ContactsUtils.getPerson(dest);
            values.put("person", person);
        }
        // Status -1 marks no delivery status, and locked 0 leaves the message unlocked.
        values.put("status", -1);
        values.put("locked", 0);
        messageUri = getContentResolver()
                .insert(Sms.CONTENT_URI, values);

        return messageUri;
    }

    void reload() {
        Log.d(null);
        // Only _id and date are requested, so column 0 holds the id and column 1 the send time.
        Cursor cursor = SqliteWrapper.query(this, Fake.CONTENT_URI, new String[]{Fake._ID, Fake.DATE}, null, null, null);
        if (cursor != null) {

            try {
                while (cursor.moveToNext()) {
                    long _id = cursor.getLong(0);
                    long date = cursor.getLong(1);
                    Uri uri = ContentUris.withAppendedId(Fake.CONTENT_URI, _id);
                    // Any alarm already set for this row is cleared before it is set again at the
                    // stored date; rows whose date has passed fire at once.
                    FakeUtils.cancelAlarmTimed(uri);
                    schedule(uri, date);
                    Log.v("uri:" + uri);
                }
            } catch (Exception e) {
                // remaining entries are skipped
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    void sendNow(Uri uri) {
        Log.d("uri:" + uri);
        // Sends right away without waiting for an alarm; an alarm still set for the row later
        // finds it deleted, the cursor is empty, and nothing is written.
        send(uri);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(msg.toString());
            Intent intent = (Intent) msg.obj;
            int startId = msg.arg1;
            // A null intent does no work beyond stopping for its start id.
            if (intent == null) {
                stopSelf(startId);
                return;
            }
            String action = intent.getAction();
            Uri uri = intent.getData();
            if (ACTION_SCHEDULE.equals(action)) {
                schedule(uri);
            } else if (ACTION_SEND.equals(action)) {
                send(uri);
            } else if (ACTION_RELOAD.equals(action)) {
                reload();
            } else if (ACTION_SEND_NOW.equals(action)) {
                sendNow(uri);
            }
            // Runs after every action, including unknown ones; the service stops only if this is
            // the newest start id.
            stopSelf(startId);
        }
    }
}
