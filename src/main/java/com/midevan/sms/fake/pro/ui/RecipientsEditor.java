/*
 * Reads and fills the recipients field. getNumbers splits the text on ',' and ';' and keeps the
 * part inside each entry's last "<...>". populate writes contacts back in that same form, and
 * hasValidRecipient tests the parsed numbers. The comma tokenizer set in the constructor lets
 * autocomplete replace one entry at a time.
 */
package com.midevan.sms.fake.pro.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.MultiAutoCompleteTextView;

import com.midevan.sms.fake.pro.data.Contact;
import com.midevan.sms.fake.pro.data.ContactList;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients field: entries are separated by ',' or ';', each a number or "name <number>".
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(new CommaTokenizer());
	}

	public List<String> getNumbers() {
		ArrayList<String> numbers = new ArrayList<String>();
		// ';' is first turned into ',' so both separators split alike; "A <1>, 2; " gives "A <1>",
		// " 2" and " ".
		for (String entry : getText().toString().replace(';', ',').split(",")) {
			int open = entry.lastIndexOf('<');
			int close = entry.lastIndexOf('>');
			// The '>' must come after the '<'; an entry with only a '<' is kept whole.
			if (open >= 0 && close > open) {
				entry = entry.substring(open + 1, close);
			}
			entry = entry.trim();
			// Blank pieces from doubled or trailing separators are dropped.
			if (!TextUtils.isEmpty(entry)) {
				numbers.add(entry);
			}
		}
		return numbers;
	}

	/**
	 * Writes entries in the same "name <number>" form that getNumbers reads back, joined with ",
	 * ".
	 */
	public void populate(ContactList list) {
		ArrayList<String> entries = new ArrayList<String>();
		for (Contact c : list) {
			entries.add(c.getNameAndNumber());
		}
		setText(TextUtils.join(", ", entries));
	}

	/** An e-mail address counts only for MMS. */
	public boolean hasValidRecipient(boolean isMms) {
		for (String number : getNumbers()) {
			if (PhoneNumberUtils.isWellFormedSmsAddress(number)
					|| (isMms && Patterns.EMAIL_ADDRESS.matcher(number).matches())) {
				return true;
			}
		}
		return false;
	}
}
