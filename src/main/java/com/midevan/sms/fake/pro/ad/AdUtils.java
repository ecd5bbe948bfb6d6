package com.midevan.sms.fake.pro.ad;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Leadbolt.AdController;
import com.google.ads.AdView;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.pref.Prefer;

public class AdUtils {
	private static final String KEY_LIKE_AD = "key_like_ad";

	// Nothing in the app says what these three check or which key they hold, so they hold none.
	public static void initSecretKey() {
	}

	public static void checkMe() {
	}

	public static void asyncServiceCheckMe() {
	}

	/** Ads are shown until the user turns them off in Settings. */
	public static boolean isLikeAd() {
		return Prefer.getPref().getBoolean(KEY_LIKE_AD, true);
	}

	public static boolean setLikeAd(boolean likeAd) {
		return Prefer.getPref().edit().putBoolean(KEY_LIKE_AD, likeAd).commit();
	}

	public static boolean showAdmobAd() {
		return isLikeAd();
	}

	public static AdView loadAdmobAd(Activity activity, LinearLayout layout) {
		AdView adView = new AdView(activity);
		layout.addView(adView);
		adView.loadAd();
		return adView;
	}

	public static void loadLeadboltNotifAd(Activity activity) {
		if (showAdmobAd()) {
			new AdController(activity).loadNotification();
		}
	}

	public static void tipToSetAdShow(Activity activity) {
		Toast.makeText(activity, R.string.tips_for_set_ad, Toast.LENGTH_LONG).show();
	}
}
