/*
 * Holds the state of one fake message being composed in ComposeFakeMessageActivity: recipients,
 * body, date, type and notification flag. The state is filled from a provider row, from intent
 * extras or from a saved Bundle. schedule() then inserts it as a new row and hands that row's Uri
 * to CoreService, either to create it at once or to queue it. When the message came from an
 * existing row, that row is deleted after the new one is inserted. After discardModification() or
 * remove(), schedule() does nothing.
 */
package com.midevan.sms.fake.pro.data;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.trans.CoreService;
import com.midevan.sms.fake.pro.ui.ComposeFakeMessageActivity;
import com.midevan.sms.fake.pro.util.FakeUtils;
import com.midevan.sms.fake.pro.util.SqliteWrapper;
import com.midevan.sms.fake.pro.util.TimeUtils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class FakeMessageWorking {
	private ComposeFakeMessageActivity mActivity;
	private String mText;
	private ContactList mRecipients = new ContactList();
	private Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
	private int mType = Fake.Type.MESSAGE_TYPE_INBOX;
	private boolean mShowNotification = true;
	private boolean mCreateNow = false;
	/**
	 * Row being edited. It is set only by loadFromUri or readInstanceState and is null for a new
	 * message.
	 */
	private Uri mEditUri;
	/**
	 * Set by discardModification and remove so that a later schedule() returns without saving
	 * anything.
	 */
	private boolean mDiscard = false;

	public FakeMessageWorking(ComposeFakeMessageActivity act) {
		mActivity = act;
	}

	/**
	 * A null argument clears the current list in place. Any other value replaces the list with a
	 * new object, so a list obtained earlier from getRecipients no longer reflects changes.
	 */
	public void setRecipients(List<String> nums) {
		if(nums == null)
			mRecipients.clear();
		else {
			Log.v("setRecipients() mRecipients:" + mRecipients);
			mRecipients = ContactList.getByNumbers(nums);
		}
	}

	public ContactList getRecipients() {
		return mRecipients;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setCreateNow(boolean b) {
		mCreateNow = b;
	}

	public String getText() {
		return mText;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public void setShowNotification(boolean b) {
		mShowNotification = b;
	}

	public boolean showNotification() {
		return mShowNotification;
	}

	public void setDate(long date) {
		mCalendar.setTimeInMillis(date);
	}

	/**
	 * The month is zero-based as in Calendar, and the time of day is kept.
	 */
	public void setDate(int year, int mon, int day) {
		mCalendar.set(year, mon, day);
	}

	/**
	 * Keeps the current date and replaces hour, minute and second; the milliseconds field is left
	 * unchanged.
	 */
	public void setTime(int hour, int minute, int sec) {
		int year = mCalendar.get(Calendar.YEAR);
		int mon = mCalendar.get(Calendar.MONTH);
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);
		mCalendar.set(year, mon, day, hour, minute, sec);
	}

	public Calendar getCalendar() {
		return mCalendar;
	}

	public boolean hasContent() {
		return hasRecipients() || !TextUtils.isEmpty(mText);
	}

	/**
	 * Needs both recipients and text, unlike hasContent, which accepts either one.
	 */
	public boolean hasContentToSend() {
		return hasRecipients() && !TextUtils.isEmpty(mText);
	}

	public boolean hasRecipients() {
		return mRecipients != null && mRecipients.size() > 0;
	}

	public void schedule() {
		Log.d(null);
		if (mDiscard) {
			Log.e("The fake message is discarded, can not send.");
			return;
		}
		// The new row is inserted before the edited row is deleted, so the message still exists if
		// the delete fails.
		Uri u = save();
		if(mEditUri != null)
			SqliteWrapper.delete(mActivity, mEditUri, null, null);
		if(mCreateNow) {
			CoreService.startSendNow(u);
			Toast.makeText(mActivity, R.string.message_created_ok, Toast.LENGTH_SHORT).show();
		} else {
			CoreService.startSchdule(u);
			Toast.makeText(mActivity, R.string.message_is_queued, Toast.LENGTH_SHORT).show();
		}
		
		// The stored count starts at 0 and increases each time the tip is shown. The check allows
		// counts 0 to 3, so the tip appears at most four times.
		int count = getMaybeNoNotificationTipsCount();
		if(mType == Fake.Type.MESSAGE_TYPE_INBOX
				&& mShowNotification
				&& count <= 3
				&& Prefer.isUseSystemMmsNotification()) {
			Toast.makeText(mActivity, R.string.may_be_no_notification_tips, Toast.LENGTH_LONG).show();
			setMaybeNoNotificationTipsCount(count + 1);
		}
	}

	private Uri save() {
		ContentValues values = new ContentValues(20);
		values.put(Fake.BODY, mText);
		// Stored as comma-joined numbers without duplicates. loadFromUri reads them back with
		// ContactList.getByNumbers.
		values.put(Fake.RECIPIENTS, mRecipients.serialize());
		values.put(Fake.DATE, mCalendar.getTimeInMillis());
		values.put(Fake.TYPE, mType);
		values.put(Fake.SHOW_NOTIFICATION, mShowNotification ? 1 : 0);
		Uri uri = SqliteWrapper.insert(mActivity, Fake.CONTENT_URI, values);
		Log.e("date:" + TimeUtils.formatTimeStampString(mCalendar.getTimeInMillis(), true));
		return uri;
	}

	public void discardModification() {
		mDiscard = true;
		// loadFromUri cancelled the timed alarm of the edited row, so that row is scheduled again
		// to restore it unchanged.
		if(mEditUri != null)
			CoreService.startSchdule(mEditUri);
		mActivity.finish();
	}

	/**
	 * delete the db record whose uri is mEditUri 
	 */
	public void remove() {
		mDiscard = true;
		if(mEditUri != null)
			SqliteWrapper.delete(mActivity, mEditUri, null, null);
		mActivity.finish();
	}

	public void saveInstanceState(Bundle out) {
		Log.v("saveInstanceState() bundle:" + out);
		// The keys must match the ones read in readInstanceState.
		out.putString("recipients", mRecipients.serialize());
		out.putString("body", mText);
		out.putLong("date", mCalendar.getTimeInMillis());
		out.putInt("type", mType);
		out.putBoolean("show_notification", mShowNotification);
		out.putBoolean("create_now", mCreateNow);
		out.putString("uri", mEditUri == null ? null : mEditUri.toString());
	}

	public void readInstanceState(Bundle in) {
		Log.v("readInstanceState() bundle:" + in);
		// Integer.MAX_VALUE removes the entry limit. Filling the existing list in place keeps
		// earlier references from getRecipients valid.
		ContactList list = ContactList.getByNumbers(in.getString("recipients"),
				Integer.MAX_VALUE);
		mRecipients.clear();
		for (Contact c : list) {
			mRecipients.add(c);
		}
		mText = in.getString("body");
		long date = in.getLong("date");
		mCalendar.setTimeInMillis(date);
		mType = in.getInt("type");
		mShowNotification = in.getBoolean("show_notification");
		mCreateNow = in.getBoolean("create_now");
		String u = in.getString("uri");
		mEditUri = u == null ? null : Uri.parse(u);
	}

	/**
	 * load fake sms message info from db only
	 * @param u
	 * @return true if success false if fail
	 */
	public boolean loadFromUri(Uri u) {
		Log.v("loadFromUri() uri:" + u);
		// A missing row throws IllegalArgumentException inside the try block. The catch block
		// swallows it, so the method returns false.
		Cursor c = SqliteWrapper.query(mActivity, u, null, null, null, null);
		if (c == null)
			return false;
		try {
			if (c.moveToFirst()) {
				ContactList list = ContactList.getByNumbers(
						c.getString(c.getColumnIndex(Fake.RECIPIENTS)),
						Integer.MAX_VALUE);
				mRecipients.clear();
				for (Contact contact : list) {
					mRecipients.add(contact);
				}
				mText = c.getString(c.getColumnIndex(Fake.BODY));
				long date = c.getLong(c.getColumnIndex(Fake.DATE));
				mCalendar.setTimeInMillis(date);
				mType = c.getInt(c.getColumnIndex(Fake.TYPE));
				mShowNotification = c.getInt(c.getColumnIndex(Fake.SHOW_NOTIFICATION)) == 1;
				// Cancels the row's pending alarm so it cannot fire while the message is being
				// edited.
				FakeUtils.cancelAlarmTimed(u);
				mEditUri = u;
				return true;
			} else {
				throw new IllegalArgumentException("uri is invalid, uri:"
						+ u.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return false;
	}
	

	/**
	 * just fill in the info of the message, do nothing else, the send action
	 * should be deal by caller. loadFromExtra() and schedule() often use together.
	 * 
	 * @param it
	 * @return false if intent is null, true otherwise
	 */
	public boolean loadFromExtra(Intent it) {
		Log.v("loadFromExtra() intent:" + it);
		if (it == null) {
			return false;
		}

		String recipients = it.getStringExtra(Fake.EXTRA_RECIPIENTS);
		if (recipients != null) {
			// Recipients are replaced only when the extra is present. The body is always
			// overwritten, even with null.
			ContactList list = ContactList.getByNumbers(recipients,
					Integer.MAX_VALUE);
			mRecipients.clear();
			for (Contact c : list) {
				mRecipients.add(c);
			}
		}

		String body = it.getStringExtra(Fake.EXTRA_BODY);
		mText = body;
		
		// Missing extras default to the current time, the inbox type and a shown notification.
		long date = it
				.getLongExtra(Fake.EXTRA_DATE, System.currentTimeMillis());
		mCalendar.setTimeInMillis(date);
		int type = it.getIntExtra(Fake.EXTRA_TYPE,
				Fake.Type.MESSAGE_TYPE_INBOX);
		mType = type;
		int show = it.getIntExtra(Fake.EXTRA_SHOW_NOTIFICATION, 1);
		mShowNotification = show == 1;
		return true;
	}
	
	/**
	 * The count is kept in preferences, so it lasts across launches.
	 */
	private int getMaybeNoNotificationTipsCount() {
		return Prefer.getPref().getInt("may_be_no_notification_tips_count", 0);
	}

	private boolean setMaybeNoNotificationTipsCount(int count) {
		return Prefer.getPref().edit().putInt("may_be_no_notification_tips_count", count).commit();
	}
}
