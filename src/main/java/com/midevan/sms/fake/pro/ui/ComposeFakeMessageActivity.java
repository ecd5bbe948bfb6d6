/*
 * Lets the user compose or edit a fake message: recipients, body, sent or received type, time, and
 * notification options. Widget changes are written straight into one FakeMessageWorking object,
 * which the text watchers, the radio and checkbox listeners and the results from the contact
 * picker and the date-time screen all share. initialize fills the widgets from that object,
 * loading it from saved state or, on a fresh start or a new intent, from the intent's URI or
 * extras. Pressing OK schedules the message only when it has content and a valid recipient, then
 * closes the screen.
 */
package com.midevan.sms.fake.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.midevan.sms.fake.pro.DevConfig;
import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.data.ContactList;
import com.midevan.sms.fake.pro.data.FakeMessageWorking;
import com.midevan.sms.fake.pro.promote.Umeng;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.util.TimeUtils;

import java.util.ArrayList;

public class ComposeFakeMessageActivity extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public static final String EXTRA_TO_SETUP_TIME = "com.midevan.sms.fake.pro.TO_SETUP_DATE_TIME";
	private FakeMessageWorking mFakeMessageWorking;
	/**
	 * Set by handleIntent to the result of loading an existing message from a URI; when true,
	 * initialize shows that message's time on the time button.
	 */
	private boolean mLoadOk = false;

	private ViewGroup mShowNotificationLayout;
	private CheckBox mShowNotification;
	private ViewGroup mCreateNowLayout;
	private CheckBox mCreateNow;

	private ImageView mOkView;
	private ImageView mCancelView;
	private ImageButton mAddRecipientButton;
	private ImageView mSettings;

	private Button mSetTimeView;
	private RecipientsEditor mRecipientsEditor;
	private EditText mTextEditor;
	private RadioGroup mRadioGroup;

	public static final int REQUEST_CODE_PICK_TO_RECIPIENTS = 1;
	public static final int REQUEST_CODE_SETUP_DATE_TIME = 2;

	/**
	 * Keeps the working recipients in step with the editor: after each edit the whole number list
	 * is read again from the editor, not just the changed span.
	 */
	private final TextWatcher mRecipientsWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onUserInteraction();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Intentionally left blank.
		}

		@Override
		public void afterTextChanged(Editable s) {
			mFakeMessageWorking.setRecipients(mRecipientsEditor.getNumbers());

		}
	};
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// nothing to do.
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// nothing to do.
		}

		@Override
		public void afterTextChanged(Editable s) {
			onUserInteraction();
			// The whole body is copied on each change, so the working message always holds the
			// editor's current text.
			mFakeMessageWorking.setText(s.toString());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_fake_message);

		// The working message must exist before initialize reads from it and before any listener
		// can write into it.
		mFakeMessageWorking = new FakeMessageWorking(this);
		initViewResource();
		// A non-null saved bundle restores an edit in progress after recreation; a null bundle
		// means the intent decides what is loaded.
		initialize(savedInstanceState);
		AdUtils.asyncServiceCheckMe();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent matters because initialize and handleIntent read
		// getIntent(); passing null then forces a reload from the new intent instead of saved
		// state.
		setIntent(intent);
		initialize(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Umeng.onActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Umeng.onActivityPause(this);
	}

	/**
	 * Looks up the widgets and makes this activity their listener; it has to run before
	 * initialize, which writes into these fields.
	 */
	private void initViewResource() {
		mOkView = (ImageView) findViewById(R.id.ok);
		mOkView.setOnClickListener(this);
		mCancelView = (ImageView) findViewById(R.id.cancel);
		mCancelView.setOnClickListener(this);

		mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
		mRecipientsEditor.setAdapter(new RecipientsAdapter(this));
		// The watcher is attached before initialize fills the editor, so populating it also pushes
		// the numbers back into the working message.
		mRecipientsEditor.addTextChangedListener(mRecipientsWatcher);
		mRecipientsEditor.requestFocus();

		mAddRecipientButton = (ImageButton) findViewById(R.id.btn_to);
		mAddRecipientButton.setOnClickListener(this);

		mTextEditor = (EditText) findViewById(R.id.text_editor);
		mTextEditor.addTextChangedListener(mTextEditorWatcher);

		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);

		mSetTimeView = (Button) findViewById(R.id.set_date_time);
		mSetTimeView.setOnClickListener(this);

		mSettings = (ImageView) findViewById(R.id.settings);
		mSettings.setOnClickListener(this);

		mShowNotification = (CheckBox) findViewById(R.id.show_notification);
		mShowNotification.setOnCheckedChangeListener(this);
		mShowNotificationLayout = (ViewGroup) findViewById(R.id.show_notification_layout);

		mCreateNow = (CheckBox) findViewById(R.id.create_now);
		mCreateNow.setOnCheckedChangeListener(this);
		mCreateNowLayout = (ViewGroup) findViewById(R.id.create_now_layout);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the working message is saved; widget contents are rebuilt from it in initialize.
		mFakeMessageWorking.saveInstanceState(outState);
	}

	private void initialize(Bundle bundle) {
		if (bundle != null) {
			mFakeMessageWorking.readInstanceState(bundle);
		} else {
			handleIntent(getIntent());
		}
		mRecipientsEditor.populate(mFakeMessageWorking.getRecipients());
		mTextEditor.setText(mFakeMessageWorking.getText());
		mShowNotification.setChecked(mFakeMessageWorking.showNotification());
		// Types other than inbox and sent leave the radio group as it is.
		switch (mFakeMessageWorking.getType()) {
		case Fake.Type.MESSAGE_TYPE_INBOX:
			mRadioGroup.check(R.id.received);
			break;
		case Fake.Type.MESSAGE_TYPE_SENT:
			mRadioGroup.check(R.id.sent);
			break;
		}
		// The time label is replaced only when a stored message loaded or the intent carried a
		// date; otherwise the button keeps its layout text.
		if (mLoadOk || getIntent().hasExtra(Fake.EXTRA_DATE)) {
			mSetTimeView.setText(TimeUtils.formatTimeStampString(
					mFakeMessageWorking.getCalendar().getTimeInMillis(), true));
		}
		// Runs after the widgets are filled so the option flags in the working message match what
		// is visible; a sent message, for example, always ends with notification off.
		updateShowNotificationStatus();
		updateCreateNowStatus();
	}

	/**
	 * Notification applies only to received messages: for inbox the row is shown and the checkbox
	 * state copied in, for sent the row is hidden and the flag forced false. Other types change
	 * nothing.
	 */
	private void updateShowNotificationStatus() {
		switch (mFakeMessageWorking.getType()) {
		case Fake.Type.MESSAGE_TYPE_INBOX:
			mShowNotificationLayout.setVisibility(View.VISIBLE);
			mFakeMessageWorking.setShowNotification(mShowNotification
					.isChecked());
			break;
		case Fake.Type.MESSAGE_TYPE_SENT:
			mShowNotificationLayout.setVisibility(View.GONE);
			mFakeMessageWorking.setShowNotification(false);
			break;
		default:
			break;
		}
	}

	/**
	 * The create-now option is offered only for a future time. Example: a time one hour ahead
	 * shows the row and takes the checkbox value; a time equal to or before now hides the row and
	 * clears the flag.
	 */
	private void updateCreateNowStatus() {
		if (mFakeMessageWorking.getCalendar().getTimeInMillis() > System
				.currentTimeMillis()) {
			mCreateNowLayout.setVisibility(View.VISIBLE);
			mFakeMessageWorking.setCreateNow(mCreateNow.isChecked());
		} else {
			mCreateNowLayout.setVisibility(View.GONE);
			mFakeMessageWorking.setCreateNow(false);
		}
	}

	/**
	 * A data URI means an existing message is being edited; without one the working message is set
	 * up from the intent extras and mLoadOk keeps its earlier value.
	 */
	public void handleIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			mLoadOk = mFakeMessageWorking.loadFromUri(uri);
		} else {
			mFakeMessageWorking.loadFromExtra(intent);
		}
	}

	private void pickRecipients() {
		Log.d("Pick recipients from contacts ...");
		// The cast requires getNumbers to return an ArrayList; any other List type would throw
		// ClassCastException here.
		ArrayList<String> numberList = (ArrayList<String>) mRecipientsEditor
				.getNumbers();
		Intent intent = new Intent(this, PickContactsActivity.class);
		// The current numbers are sent so the picker can show them as already selected.
		intent.putStringArrayListExtra(PickContactsActivity.EXTRA_SELECTED_CONTACTS_NUMBER, numberList);
		if(DevConfig.DEBUG){
			Log.d("numberList:" + numberList);
		}
		startActivityForResult(intent, REQUEST_CODE_PICK_TO_RECIPIENTS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PICK_TO_RECIPIENTS:
			if (data != null) {
				final ArrayList<String> numberList = data.getStringArrayListExtra(PickContactsActivity.EXTRA_SELECTED_CONTACTS_NUMBER);
				final ArrayList<String> nameList = data.getStringArrayListExtra(PickContactsActivity.EXTRA_SELECTED_CONTACTS_NAME);

				if (numberList != null) {
					// With more than five picked numbers, the first five are shown at once as
					// plain text while the lookup runs; seven numbers show "n1, n2, n3, n4, n5, ".
					// populate later replaces this with the full list.
					if (numberList.size() > 5) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < 5; i++) {
							sb.append(numberList.get(i)).append(", ");
						}
						mRecipientsEditor.setText(sb.toString());
					}
					// Disabled until the background lookup finishes; the UI-thread runnable below
					// enables it again.
					mRecipientsEditor.setEnabled(false);

					// Contact lookup runs on a low-priority worker thread; only populate and
					// setEnabled, which touch views, are posted back to the UI thread.
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							final ContactList list = ContactList.getByNumbers(
									numberList, nameList);
							ComposeFakeMessageActivity.this
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mRecipientsEditor.populate(list);
											mRecipientsEditor.setEnabled(true);
										}
									});
						}
					});
					th.setPriority(Thread.MIN_PRIORITY);
					th.start();
				}
			}
			break;
		case REQUEST_CODE_SETUP_DATE_TIME:
			if (data != null) {
				// If the result lacks the time extra, the current time is the default, so the date
				// stays unchanged.
				long dateTimeMills = data.getLongExtra(SetupDateTimeActivity.EXTRA_TIME_MILLIS, mFakeMessageWorking.getCalendar().getTimeInMillis());
				mFakeMessageWorking.setDate(dateTimeMills);
				mSetTimeView.setText(TimeUtils.formatTimeStampString(dateTimeMills, true));
				// The new time may be before or after now, so the create-now row is checked again.
				updateCreateNowStatus();
			}
			break;
		default:
			break;
		}
	}

	private void setupDateTime() {
		Intent intent = new Intent(this, SetupDateTimeActivity.class);
		intent.putExtra(SetupDateTimeActivity.EXTRA_TIME_MILLIS, mFakeMessageWorking.getCalendar().getTimeInMillis());
		startActivityForResult(intent, REQUEST_CODE_SETUP_DATE_TIME);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each type change runs the notification check again, showing or hiding its row.
		switch (checkedId) {
		case R.id.received:
			mFakeMessageWorking.setType(Fake.Type.MESSAGE_TYPE_INBOX);
			updateShowNotificationStatus();
			break;
		case R.id.sent:
			mFakeMessageWorking.setType(Fake.Type.MESSAGE_TYPE_SENT);
			updateShowNotificationStatus();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			// Discards the working message's changes and closes the screen.
			mFakeMessageWorking.discardModification();
			break;
		case R.id.ok:
			boolean hasContent = mFakeMessageWorking.hasContentToSend();
			// Recipients are checked on the editor, not on the working message; both checks must
			// pass before scheduling.
			boolean hasValidRecipients = mRecipientsEditor.hasValidRecipient(false);
			if (hasContent && hasValidRecipients) {
				mFakeMessageWorking.schedule();
				finish();
			} else {
				Toast.makeText(this, R.string.message_is_invalid,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_to:
			pickRecipients();
			break;
		case R.id.set_date_time:
			setupDateTime();
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.create_now:
			mFakeMessageWorking.setCreateNow(isChecked);
			break;
		case R.id.show_notification:
			mFakeMessageWorking.setShowNotification(isChecked);
			break;
		default:
			break;
		}
	}
}
