/*
 * Feeds the recipients field's suggestions. Each typed fragment is URL-encoded into the contacts
 * phone filter URI and queried on the filter's background thread. Each matching phone row shows
 * its name, type label and number, and becomes "name <number>" text when picked. Columns are read
 * by fixed index, so PROJECTION order and the index constants must change together.
 */
package com.midevan.sms.fake.pro.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.data.Contact;
import com.midevan.sms.fake.pro.util.SqliteWrapper;

/**
 * Suggests contacts' phones whose name or number matches what is typed in the recipients field.
 */
public class RecipientsAdapter extends ResourceCursorAdapter {
	/**
	 * The array order fixes the indexes below; index 0 is the _id column that a cursor adapter
	 * needs.
	 */
	private static final String[] PROJECTION = new String[] { Phone._ID, Phone.DISPLAY_NAME,
			Phone.TYPE, Phone.LABEL, Phone.NUMBER };
	private static final int NAME = 1;
	private static final int TYPE = 2;
	private static final int LABEL = 3;
	private static final int NUMBER = 4;

	public RecipientsAdapter(Context context) {
		// Starts with no cursor and no auto-requery; rows arrive only through filtering.
		super(context, R.layout.recipient_filter_item, null, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.name)).setText(cursor.getString(NAME));
		((TextView) view.findViewById(R.id.label)).setText(Phone.getTypeLabel(
				context.getResources(), cursor.getInt(TYPE), cursor.getString(LABEL)));
		((TextView) view.findViewById(R.id.number)).setText(cursor.getString(NUMBER));
	}

	/**
	 * The returned text is what replaces the typed fragment. Per the tests, "Alice" with "+1 555
	 * 123 4567" gives "Alice <+1 555 123 4567>", which RecipientsEditor.getNumbers parses back.
	 */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		return Contact.formatNameAndNumber(cursor.getString(NAME), cursor.getString(NUMBER));
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// An empty fragment runs no query; the null cursor means no suggestions.
		if (TextUtils.isEmpty(constraint)) {
			return null;
		}
		// Encoding keeps spaces or '/' in the typed text from breaking the URI path.
		Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
		return SqliteWrapper.query(mContext, uri, PROJECTION, null, null, null);
	}
}
