/*
 * Shared constants: the authority and base URI served by FakeProvider, the FAKE_MESSAGE table and
 * its column names, intent extra keys, and the two message type codes. CoreService reads rows
 * through these column names and compares TYPE against the Type codes to choose between inbox and
 * sent handling.
 */
package com.midevan.sms.fake.pro.provider;

import android.net.Uri;

public final class Fake {
    public final static String AUTHORITY = "com.midevan.sms.fake.pro.FAKE_MESSAGE";
    /**
     * Base URI with no path; appending a row id gives the single-row form that FakeProvider
     * matches with its "#" pattern.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "FAKE_MESSAGE";
    public static final String _ID = "_id";
    public static final String BODY = "body";
    public static final String RECIPIENTS = "recipients";
    public static final String DATE = "date";
    public static final String TYPE = "type";
    public static final String SHOW_NOTIFICATION = "show_notification";
    
    public final static String EXTRA_BODY = "com.midevan.sms.fake.pro.BODY";
    public final static String EXTRA_RECIPIENTS = "com.midevan.sms.fake.pro.RECIPIENTS";
    public final static String EXTRA_DATE = "com.midevan.sms.fake.pro.DATE";
    public final static String EXTRA_TYPE = "com.midevan.sms.fake.pro.TYPE";
    public final static String EXTRA_SHOW_NOTIFICATION = "com.midevan.sms.fake.pro.SHOW_NOTIFICATION";
    
    public static final class Type {
        /**
         * Stored in the type column, whose table default is 1 (inbox), and later written unchanged
         * as the type of the system SMS row.
         */
        public static final int MESSAGE_TYPE_INBOX = 1;
        public static final int MESSAGE_TYPE_SENT = 2;
    }
}
