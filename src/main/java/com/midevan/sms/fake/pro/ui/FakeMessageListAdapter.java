/*
 * Binds rows of the Fake provider cursor to list items, reading columns by the positions in
 * FakeMessageListActivity.Index. newView inflates a row and caches its child views in a Holder set
 * as the view's tag; bindView takes that Holder back to fill in date, recipient names, body and a
 * type icon.
 */
package com.midevan.sms.fake.pro.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.data.ContactList;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.util.TimeUtils;

public class FakeMessageListAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private FakeMessageListActivity mActivity;

	public FakeMessageListAdapter(FakeMessageListActivity context) {
		// Starts with no cursor; the list activity's query result supplies one later through
		// changeCursor.
		super(context, null, true);
		mActivity = context;
		mInflater = LayoutInflater.from(context);
	}

	private static class Holder {
		TextView from;
		TextView date;
		TextView body;
		ImageView type;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor == null) {
			Log.w("cursor is null");
		} else {
			// The tag is the Holder that newView stored, so bindView finds the child views again
			// without looking them up.
			Holder holder = (Holder) view.getTag();

			long date = cursor.getLong(FakeMessageListActivity.Index.DATE);
			String dateString = TimeUtils.formatTimeStampString(date);
			holder.date.setText(dateString);

			// Recipient names are looked up on each bind from the stored recipients string.
			ContactList list = ContactList.getByNumbers(cursor
					.getString(FakeMessageListActivity.Index.RECIPIENTS), 5);
			holder.from.setText(list.getNamesText());

			String body = cursor.getString(FakeMessageListActivity.Index.BODY);
			holder.body.setText(body);
			
			int type = cursor.getInt(FakeMessageListActivity.Index.TYPE);

			// Inbox and sent get their icons; any other type hides the icon with INVISIBLE, which
			// keeps its space so the row layout does not shift.
			switch(type) {
			case Fake.Type.MESSAGE_TYPE_INBOX:
				holder.type.setVisibility(View.VISIBLE);
				holder.type.setImageResource(R.drawable.received);
				break;
			case Fake.Type.MESSAGE_TYPE_SENT:
				holder.type.setVisibility(View.VISIBLE);
				holder.type.setImageResource(R.drawable.sent);
				break;
			default:
				holder.type.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.message_list_item, parent, false);
		Holder holder = new Holder();
		holder.from = (TextView) v.findViewById(R.id.from);
		holder.date = (TextView) v.findViewById(R.id.date);
		holder.body = (TextView) v.findViewById(R.id.body);
		holder.type = (ImageView) v.findViewById(R.id.type);
		v.setTag(holder);
		return v;
	}

}
