/*
 * Raises the status-bar notification for newly written inbox messages. When the preference asks
 * for it, notifyReceived starts the system messaging service instead; otherwise it reads unread
 * inbox SMS rows newest first and posts one notification under a fixed id, showing sender and body
 * for one message or a count for several. Dismissal broadcasts an action that a lazily registered
 * receiver turns into a cancel of the same id. The ticker text is built with the sender part in
 * bold.
 */
package com.midevan.sms.fake.pro.trans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.data.Contact;
import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.provider.Sms;
import com.midevan.sms.fake.pro.util.SysUtils;

public class Notifier {
    /**
     * Fixed id, so each new notification replaces the previous one, and both cancel paths target
     * it.
     */
    private static final int RECEIVED_NOTIFICATION_ID = 3796;
    private static final String NOTIFICATION_DELETED_ACTION = "com.android.mms.NOTIFICATION_DELETED_ACTION";

    private static Intent sNotificationOnDeleteIntent;

    /**
     * Created when the class loads but registered only by initNotiDeleteReceiver.
     */
    private static OnDeletedReceiver sNotificationDeletedReceiver = new OnDeletedReceiver();

    /**
     * A non-null sNotificationOnDeleteIntent marks that registration has happened, so
     * notifyReceived calls this only once per process.
     */
    static void initNotiDeleteReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_DELETED_ACTION);
        context.registerReceiver(sNotificationDeletedReceiver, filter);
        sNotificationOnDeleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
    }

    public static void cancelReceivedNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(RECEIVED_NOTIFICATION_ID);
    }

    public static void notifyReceived() {
        Log.d("updateSentNotification()");
        final Context context = App.getApp();
        if (Prefer.isUseSystemMmsNotification()) {
            try {
                // Starts the system messaging service with this action and waits 2000 ms; if
                // starting it throws, the code falls through to the app's own notification below.
                Intent intent = new Intent("android.intent.action.BOOT_COMPLETED");
                intent.setComponent(new ComponentName("com.android.mms", "com.android.mms.transaction.SmsReceiverService"));
                context.startService(intent);
                SysUtils.sleep(2000);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Cursor cursor = context.getContentResolver().query(Sms.CONTENT_URI,
                null, getUnreadSelection(), null, "date DESC");
        if (cursor == null) {
            return;
        } else {
            if (cursor.getCount() < 1
                    || !cursor.moveToFirst()) {
                cursor.close();
                return;
            }
        }

        String body = cursor.getString(cursor.getColumnIndex("body"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        // The contact name found for the address is also the title when there is a single unread
        // message.
        String name = Contact.getNameByNumber(address);

        CharSequence tickerText = buildTickerMessage(context, name, null, body);

        String title = null;
        int count = cursor.getCount();
        cursor.close();
        // For example, 1 unread row gives the sender name as title with that body, and 3 rows give
        // the multiple-message title with a body formatted using 3.
        if (count < 2) {
            title = name;
        } else {
            title = context.getString(R.string.notification_multiple_title);
            body = context.getString(R.string.notification_multiple, count);
        }

        Intent clickIntent = new Intent(Intent.ACTION_MAIN);
        clickIntent.setType("vnd.android-dir/mms-sms");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notification notification = new Notification(R.drawable.stat_notify_sms,
                tickerText, System.currentTimeMillis());

        // FLAG_ONE_SHOT lets the tap intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent,
                PendingIntent.FLAG_ONE_SHOT);

        notification.setLatestEventInfo(context, title, body, pendingIntent);
        // Auto-cancel removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Uri ringtoneUri = Prefer.getRingtoneUri();
        notification.sound = ringtoneUri;

        boolean vibrate = Prefer.isNeedVibrate();
        // Vibrates directly for 1500 ms rather than through the notification, and skips it while
        // the phone is engaged.
        if (vibrate && !SysUtils.isPhoneEngaged()) {
            Vibrator vibrator = SysUtils.getVibrator();
            vibrator.vibrate(1500);
        }

        // The first notification in the process registers the dismissal receiver, so deleteIntent
        // has an intent to wrap.
        if (sNotificationOnDeleteIntent == null) {
            initNotiDeleteReceiver(context);
        }
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0,
                sNotificationOnDeleteIntent, 0);
        // number is set only for more than one message, so a single message shows no count.
        if (count > 1) {
            notification.number = count;
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(RECEIVED_NOTIFICATION_ID, notification);
    }

    static String getUnreadSelection() {
        // type=1 is Fake.Type.MESSAGE_TYPE_INBOX, and the seen/read choice follows the same SDK
        // check CoreService.createMessage uses when writing rows.
        return SysUtils.isFroyoSDK() ? "seen=0 AND type=1"
                : "read=0 AND type=1";
    }

    public static class OnDeletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(RECEIVED_NOTIFICATION_ID);
        }
    }

    protected static CharSequence buildTickerMessage(Context context,
                                                     String address, String subject, String body) {
        String displayAddress = address;

        // Line breaks become spaces so the ticker stays on one line; name "Ann" and a body "hi"
        // followed by "there" on the next line give "Ann: hi there", with "Ann: " in bold.
        StringBuilder buf = new StringBuilder(displayAddress == null ? ""
                : displayAddress.replace('\n', ' ').replace('\r', ' '));
        if (buf.length() > 0) {
            buf.append(':').append(' ');
        } else {
            // With no sender the prefix is two spaces, so offset is 2 and only those spaces fall
            // under the bold span.
            buf.append(' ').append(' ');
        }

        int offset = buf.length();
        if (!TextUtils.isEmpty(subject)) {
            subject = subject.replace('\n', ' ').replace('\r', ' ');
            // notifyReceived passes a null subject, so on that path only the prefix and body are
            // used.
            buf.append(subject).append(' ');
        }

        if (!TextUtils.isEmpty(body)) {
            body = body.replace('\n', ' ').replace('\r', ' ');
            buf.append(body);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                offset,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }
}
