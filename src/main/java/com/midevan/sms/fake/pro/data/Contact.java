package com.midevan.sms.fake.pro.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.Log;

/**
 * Holds a number and a display name. When no name is given, the constructor queries the contacts
 * provider.
 */
public class Contact {
	private String name;
	private String number;

	/**
	 * create a new Contact.
	 * maybe need search name by the number, sometime is time consuming operator.
	 */
	public static Contact get(String number) {
		return new Contact(number, null);
	}

	/**
	 * create a new contact, looking up the name by the number if no name is given.
	 */
	public Contact(String number, String name) {
		this.number = number;
		// An empty or null name triggers a contacts query on every construction. Building a list
		// this way costs one query per number.
		this.name = TextUtils.isEmpty(name) ? getNameByNumber(number) : name;
		Log.v("number:" + number + " name:" + name);
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/**
	 * return "name <number>", or just the number if name is empty or equals the number
	 */
	public static String formatNameAndNumber(String name, String number) {
		String addr = number;
    	if(!TextUtils.isEmpty(name) && !name.equals(number))
    		addr = name + " <" + addr + ">";
    	return addr;
	}

	/**
	 * return name + " <" + number + ">"
	 */
	public String getNameAndNumber() {
		return formatNameAndNumber(name, number);
	}

	/**
	 * return name if the number exists in contacts, otherwise the number with separators stripped.
	 * return null if the number is empty.
	 */
	public static String getNameByNumber(String number) {
		Log.v("number:" + number);
		if(TextUtils.isEmpty(number))
			return null;
		// Without a contact match, the name falls back to the number without separators. For
		// example, "555-123 4567" becomes "5551234567".
		String norm = PhoneNumberUtils.stripSeparators(number);
		String name = norm;
		Context context = App.getApp();
		String callerIdSelection = CALLER_ID_SELECTION;
		// Only the '+' inside GLOB('+*') is replaced, with the caller-ID min match of the stripped
		// number. For "5551234567" that is "7654321". The stripped number itself binds to '?'.
		String selection =  callerIdSelection.replace("+",
			    PhoneNumberUtils.toCallerIDMinMatch(norm));
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "display_name" },
                selection,
                new String[]{norm}, 
                null);
		if(cursor == null) {
			Log.w("cursor:" + cursor);
		} else {
			try {
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				} else {
					Log.w("can not move cursor to first row, cursor:" + cursor + " size:" + cursor.getCount());
				}
			} finally {
				// The cursor is closed on both the match and the no-row paths.
				cursor.close();
			}
		}
		return name;
	}

    private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL("
        + "data1" + ",?) AND "
        + "mimetype" + "='" + "vnd.android.cursor.item/phone_v2" + "'"
        + " AND " + "raw_contact_id" + " IN "
                + "(SELECT raw_contact_id "
                + " FROM phone_lookup"
                + " WHERE normalized_number GLOB('+*'))";
}
