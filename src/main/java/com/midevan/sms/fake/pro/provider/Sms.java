package com.midevan.sms.fake.pro.provider;

import android.net.Uri;

/**
 * The phone's own SMS store, into which the fake messages are written.
 */
public final class Sms {
    public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
