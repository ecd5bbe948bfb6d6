package com.midevan.sms.fake.pro.util;

import android.content.Context;
import android.provider.Telephony;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The phone's conversation thread for a set of recipients, made on first use.
 */
public class HideUtils {

	public static long getOrCreateThreadId(Context context, String[] recipients) {
		return Telephony.Threads.getOrCreateThreadId(context,
				new HashSet<String>(Arrays.asList(recipients)));
	}

	public static long getOrCreateThreadId(Context context, String recipient) {
		return Telephony.Threads.getOrCreateThreadId(context, recipient);
	}
}
