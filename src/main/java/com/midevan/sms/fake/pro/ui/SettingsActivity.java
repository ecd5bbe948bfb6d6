/*
 * Shows a settings screen whose checkboxes store the vibrate, ad and system-MMS-notification
 * preferences, and whose rows open a notification ringtone picker or the about screen. onCreate
 * runs findViews before initViewStatus, because initViewStatus uses the found views to attach this
 * activity as click and check listener and to seed each checkbox from Prefer or AdUtils. A click
 * on a row is passed to its checkbox with performClick, so every stored value is written in
 * onCheckedChanged. The ringtone choice comes back through onActivityResult under
 * REQUEST_CODE_PICK_RINGTONE.
 */
package com.midevan.sms.fake.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.promote.AboutActivity;
import com.midevan.sms.fake.pro.promote.Umeng;
import com.midevan.sms.fake.pro.util.Utils;

public class SettingsActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private ImageView mBack;
	private ViewGroup mSelectRingtoneLayout;
	private ViewGroup mVibrateLayout;
	private CheckBox mVibrateCheck;
	private ViewGroup mLikeAdLayout;
	private CheckBox mLikeAdCheck;
	private ViewGroup mAboutLayout;

	/**
	 * Request code passed to startActivityForResult for the ringtone picker and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_PICK_RINGTONE = 0;
	private ViewGroup mUseSysMmsNotiLayout;
	private CheckBox mUseSysMmsNotiCheck;
	/**
	 * Rows for the app's own notification settings: hidden while the system MMS notification
	 * option is checked, shown while it is not.
	 */
	private ViewGroup mCustomNotiLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_view);

		findViews();

		initViewStatus();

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

	private void findViews() {
		mBack = (ImageView) findViewById(R.id.back);

		mUseSysMmsNotiLayout = (ViewGroup) findViewById(R.id.use_sys_noti_layout);

		mUseSysMmsNotiCheck = (CheckBox) findViewById(R.id.use_sys_noti_check);

		mCustomNotiLayout = (ViewGroup) findViewById(R.id.custom_noti_layout);

		mSelectRingtoneLayout = (ViewGroup) findViewById(R.id.ringtone_layout);

		mVibrateLayout = (ViewGroup) findViewById(R.id.vibrate_layout);
		mVibrateCheck = (CheckBox) findViewById(R.id.vibrate_check);

		mLikeAdLayout = (ViewGroup) findViewById(R.id.like_ad_layout);
		mLikeAdCheck = (CheckBox) findViewById(R.id.like_ad_check);

		mAboutLayout = (ViewGroup) findViewById(R.id.about_layout);
	}

	/**
	 * Listeners are attached before the checkboxes are seeded, so a setChecked call here that
	 * changes a box's state also runs onCheckedChanged and writes the same value back to the
	 * preferences.
	 */
	private void initViewStatus() {

		mBack.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);
		mSelectRingtoneLayout.setOnClickListener(this);
		mVibrateLayout.setOnClickListener(this);
		mVibrateCheck.setOnCheckedChangeListener(this);
		mAboutLayout.setOnClickListener(this);
		mUseSysMmsNotiLayout.setOnClickListener(this);
		mUseSysMmsNotiCheck.setOnCheckedChangeListener(this);
		mLikeAdLayout.setOnClickListener(this);
		mLikeAdCheck.setOnCheckedChangeListener(this);

		mVibrateCheck.setChecked(Prefer.isNeedVibrate());

		mLikeAdCheck.setChecked(AdUtils.isLikeAd());

		boolean isUseSysMmsNoti = Prefer.isUseSystemMmsNotification();

		mUseSysMmsNotiCheck.setChecked(isUseSysMmsNoti);

		// Same visibility rule that onCheckedChanged applies, so the screen opens in the state it
		// left.
		mCustomNotiLayout.setVisibility(isUseSysMmsNoti ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * Rows with a checkbox don't save anything themselves: performClick flips the box and fires
	 * onCheckedChanged, where the value is stored. The back arrow only finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.use_sys_noti_layout:
			mUseSysMmsNotiCheck.performClick();
			break;
		case R.id.ringtone_layout: {
			// The picker lists notification sounds, opens with the stored ringtone selected and
			// offers the system default notification sound as its default entry.
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Prefer.getRingtoneUri());

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
					Settings.System.DEFAULT_NOTIFICATION_URI);

			startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
		}
			break;
		case R.id.vibrate_layout:
			mVibrateCheck.performClick();
			break;
		case R.id.like_ad_layout:
			mLikeAdCheck.performClick();
			break;
		case R.id.about_layout:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
	}

	/**
	 * Saves each checkbox change right away. Unchecking the system notification option shows the
	 * custom notification rows again, and checking it hides them.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.use_sys_noti_check:
			Prefer.setUseSystemMmsNotification(isChecked);
			mCustomNotiLayout.setVisibility(isChecked ? View.GONE
					: View.VISIBLE);
			break;
		case R.id.vibrate_check:
			Prefer.setNeedVibrate(isChecked);
			break;
		case R.id.like_ad_check:
			// When the key "key_like_ad" is missing from the shared preferences, this counts as
			// the first change of this option. A Settings_Event carrying the app's versionName is
			// then sent through MobclickAgent. If the package lookup fails, only the stack trace
			// is printed, and AdUtils.setLikeAd still runs.
			if (!Prefer.getPref().contains("key_like_ad")) {
				// first change.
				try {
					PackageInfo packageInfo = this.getPackageManager()
							.getPackageInfo(getPackageName(),
									PackageManager.GET_META_DATA);
					String version = packageInfo.versionName;
					MobclickAgent.onEvent(this, "Settings_Event",
							"firstSetLikeAd(Version:" + version + ")");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			AdUtils.setLikeAd(isChecked);
			break;
		}
	}

	/**
	 * Shows the hate-ad dialog only when isLikeAd is false. When it is true, nothing happens.
	 */
	@SuppressWarnings("unused")
	private void likeAdChanged(boolean isLikeAd) {
		if (!isLikeAd) {
			Utils.alert(this, getString(R.string.dialog_title_hate_ad),
					getString(R.string.hate_ad_tips));
		}
	}

	/**
	 * The picked URI is stored only when data is present and the result is RESULT_OK, so a
	 * cancelled picker keeps the old ringtone. The picker's silent entry returns a null URI, and
	 * that null is passed to Prefer.setRingtoneUri as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PICK_RINGTONE:
			if (data != null) {
				if (resultCode == RESULT_OK) {
					Uri uri = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					Prefer.setRingtoneUri(uri);
				}
			}
			break;
		}
	}
}
