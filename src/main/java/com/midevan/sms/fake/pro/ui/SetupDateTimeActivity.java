/*
 * Lets the user choose a date and time, and returns it as a millisecond timestamp. initStatus
 * loads the timestamp from EXTRA_TIME_MILLIS, or the current time when it is absent, into
 * mCalendar and the pickers. On OK, the picker fields are written back into that same calendar and
 * sent as EXTRA_TIME_MILLIS with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package com.midevan.sms.fake.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.promote.Umeng;
import com.midevan.sms.fake.pro.util.TimeUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class SetupDateTimeActivity extends Activity implements
		View.OnClickListener, DatePicker.OnDateChangedListener {

	/**
	 * Key used both for the incoming starting time and for the returned result.
	 */
	public static final String EXTRA_TIME_MILLIS = "com.midevan.sms.fake.pro.EXTRA_TIME_MILLS";

	private ImageView mOkView;
	private ImageView mCancelView;
	private DatePicker mDatePick;
	private TimePicker mTimePick;

	/**
	 * Calendar in the device's default time zone. It holds the incoming time, so any field the
	 * pickers don't set keeps its incoming value.
	 */
	private Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setup_date_time);

		initViewRes();
		initStatus();
		
		AdUtils.asyncServiceCheckMe();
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

	private void initViewRes() {

		mOkView = (ImageView) findViewById(R.id.ok);
		mOkView.setOnClickListener(this);
		mCancelView = (ImageView) this.findViewById(R.id.cancel);
		mCancelView.setOnClickListener(this);
		mDatePick = (DatePicker) this.findViewById(R.id.date);
		mTimePick = (TimePicker) this.findViewById(R.id.time);

	}

	/**
	 * Calendar months count from 0, the same as DatePicker.init expects, so they are passed
	 * through unchanged. HOUR_OF_DAY gives 0 to 23, which matches setCurrentHour.
	 */
	private void initStatus() {
		long timeMillis = getIntent().getLongExtra(EXTRA_TIME_MILLIS,
				System.currentTimeMillis());
		mCalendar.setTimeInMillis(timeMillis);
		Log.d("time:"
				+ TimeUtils.formatTimeStampString(timeMillis, true));

		mDatePick.init(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), this);
		mTimePick.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		mTimePick.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			View view = getCurrentFocus();
			if (view != null) {
				view.clearFocus(); // commit pending edits in the pickers
									// before reading their values
			}

			// Only year through minute are overwritten, so seconds and milliseconds come from the
			// incoming time. For example, an incoming 10:15:42.500 with 11:20 picked returns
			// 11:20:42.500.
			mCalendar.set(Calendar.YEAR, mDatePick.getYear());
			mCalendar.set(Calendar.MONTH, mDatePick.getMonth());
			mCalendar.set(Calendar.DAY_OF_MONTH, mDatePick.getDayOfMonth());
			mCalendar.set(Calendar.HOUR_OF_DAY, mTimePick.getCurrentHour());
			mCalendar.set(Calendar.MINUTE, mTimePick.getCurrentMinute());

			Log.d("time:"
					+ TimeUtils.formatTimeStampString(
							mCalendar.getTimeInMillis(), true));

			Intent extra = new Intent();
			extra.putExtra(EXTRA_TIME_MILLIS, mCalendar.getTimeInMillis());
			setResult(RESULT_OK, extra);
			finish();
			break;
		// Returns RESULT_CANCELED with no intent, so the caller receives no timestamp.
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;

		}
	}

	/**
	 * Date changes are not tracked here. The date picker is read only when OK is pressed.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
	}
}
