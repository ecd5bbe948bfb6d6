/*
 * Wraps the analytics library's online configuration and event reporting, and builds a promotional
 * banner from the configured ad parameters. Parameters are read as strings and parsed into ints,
 * longs or booleans. createCustomAdView picks either the unnumbered ad or one numbered ad, lays
 * out a fixed-size banner and reports creation, failure and clicks as events. presentCustomAd
 * opens an app's store page, falling back to its website. onApplicationCreate configures the
 * library on a background thread, and the pause and resume hooks forward activity lifecycle to
 * session tracking.
 */
package com.midevan.sms.fake.pro.promote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengConstants;
import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.util.SysUtils;

import java.util.ArrayList;

public class Umeng {
	
	// Constants
	public final static String OW_DEV_TEAM_NAME = "Acme Studio";
	public final static String OW_DEV_TEAM_DESCRIPTION = "Acme Studio makes professional mobile software.";
	public final static String OW_DEV_TEAM_PKG = "com.acmestudio.apps";
	
	/** Creates the custom ad view. */
	public static View createCustomAdView(final Context context) {
		LinearLayout adLayout = null;
		
		final int oldAdCount = Umeng.getIntParam("old_ad_count", 0);
		// Percentage chance, 0 to 100, of showing the unnumbered ad even when numbered ads exist;
		// with the default 30, a draw of Math.random()*100 below 30 picks it about three times in
		// ten.
		final int showNewAdPercent = Umeng.getIntParam("show_new_ad_percent", 30);
		
		String name = "";
		String description = "";
		String pkgName = "";
		String website = "";
		
		// Define a ad.
		if ((oldAdCount < 1) || (Math.random() * 100 < showNewAdPercent)) {
			// Reached when no numbered ads are configured or the random draw falls under the
			// percentage; name and description default to the team constants.
			name = Umeng.getStringParam("ad_name", OW_DEV_TEAM_NAME);
			description = Umeng.getStringParam("ad_description", OW_DEV_TEAM_DESCRIPTION);
			pkgName = Umeng.getStringParam("ad_package_name", "");
			website = Umeng.getStringParam("ad_website", "");
		} else {
			// Math.random() is below 1, so the index stays in 0..oldAdCount-1; with a count of 4,
			// a draw of 0.9 gives index 3.
			final int index = (int) (Math.random() * oldAdCount);
			
			name = Umeng.getStringParam("ad_name_" + index, OW_DEV_TEAM_NAME);
			description = Umeng.getStringParam("ad_description_" + index, OW_DEV_TEAM_DESCRIPTION);
			pkgName = Umeng.getStringParam("ad_package_name_" + index, "");
			website = Umeng.getStringParam("ad_website_" + index, "");
		}
		
		// An ad needs a name, a description and at least one target; otherwise no view is built
		// and null is returned, so callers must handle null.
		if (TextUtils.isEmpty(name)
				|| TextUtils.isEmpty(description)
				|| (TextUtils.isEmpty(pkgName) && TextUtils.isEmpty(website))) {
			MobclickAgent.onEvent(context, "Ads_Custom_Event", "onFailedToCreateAd");
		} else {
			// Sizes are in dip converted to pixels by SysUtils: a 320 by 50 banner split into a
			// 260-wide text column and a 60-wide click icon.
			adLayout = new LinearLayout(context);
			adLayout.setLayoutParams(new LinearLayout.LayoutParams(
					SysUtils.getPixByDip(320), SysUtils.getPixByDip(50)));
			adLayout.setOrientation(LinearLayout.HORIZONTAL);
			adLayout.setBackgroundResource(R.drawable.admob_bg);
			final int padding = SysUtils.getPixByDip(1);
			adLayout.setPadding(padding, padding, padding, padding);
			
			// Middle layout.
			final LinearLayout middleLayout = new LinearLayout(context);
			middleLayout.setLayoutParams(new LinearLayout.LayoutParams(
					SysUtils.getPixByDip(320 - 60), SysUtils.getPixByDip(50)));
			middleLayout.setOrientation(LinearLayout.VERTICAL);
			
			// Name Text.
			final TextView nameView = new TextView(context);
			nameView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			nameView.setText(name);
			nameView.setTextColor(Color.WHITE);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			nameView.setLines(1);
			final int textPadding = SysUtils.getPixByDip(8);
			nameView.setPadding(textPadding, 0, 0, 0);
			
			// Description Text.
			final TextView descriptionView = new TextView(context);
			descriptionView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			descriptionView.setText(description);
			descriptionView.setTextColor(Color.WHITE);
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			descriptionView.setMaxLines(2);
			descriptionView.setGravity(Gravity.CENTER_VERTICAL);
			descriptionView.setPadding(textPadding, 0, 0, 0);
			
			// Click icon.
			final ImageView clickView = new ImageView(context);
			clickView.setLayoutParams(new LinearLayout.LayoutParams(SysUtils.getPixByDip(60), SysUtils.getPixByDip(50)));
			clickView.setImageResource(R.drawable.admob_click);
			final int clickPadding = SysUtils.getPixByDip(8);
			clickView.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
			
			middleLayout.addView(nameView);
			middleLayout.addView(descriptionView);
			
			adLayout.addView(middleLayout);
			adLayout.addView(clickView);
			
			// Uses the package name, then the website, then an empty string, as the id stored in
			// the tag and used in event labels.
			final String validId = TextUtils.isEmpty(pkgName)
					? TextUtils.isEmpty(website) ? "" : website
					: pkgName;
			adLayout.setTag(validId);

			// Final copies so the click listener can capture the chosen values.
			final String definedName = name;
			final String definedDescription = description;
			final String definedPkgName = pkgName;
			final String definedWebsite = website;
			adLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					MobclickAgent.onEvent(context, "Ads_Custom_Event", "onClickAdBar->" + validId);
					
					// When both equal the team defaults, as happens when those parameters are
					// missing, the user goes to the team's listing instead of a single app.
					if (OW_DEV_TEAM_NAME.equals(definedName)
							&& OW_DEV_TEAM_DESCRIPTION.equals(definedDescription)) {
						// View the team's apps.
						SysUtils.viewMarketTeamApp(OW_DEV_TEAM_NAME);
						MobclickAgent.onEvent(context, "Ads_Custom_Event",
								"onPresentAndroidMarketTeam->" + OW_DEV_TEAM_NAME);
					} else if (!TextUtils.isEmpty(definedPkgName)) {
						// View the market.
						Umeng.presentCustomAd(context, "Ads_Custom_Event", definedPkgName, definedWebsite);
					} else if (!TextUtils.isEmpty(definedWebsite)) {
						// View the webpage.
						Umeng.presentCustomAd(context, "Ads_Custom_Event", definedPkgName, definedWebsite);
					}
				}
			});
			
			MobclickAgent.onEvent(context, "Ads_Custom_Event", "onCreatedAd->:" + validId);
		}
		
		return adLayout;
	}
	
	public static void presentCustomAd(final Context context, final String eventID,
			final String pkgName, final String website) {
		// Tries the store page first and opens the website only if that throws and a website is
		// given. A failure to open the website is ignored and reports no event.
		if (!TextUtils.isEmpty(pkgName)) {
			try {
				SysUtils.viewMarketAppDetail(pkgName);
				MobclickAgent.onEvent(context, eventID, "onPresentAndroidMarket->" + pkgName);
			} catch (final Exception e) {
				if (!TextUtils.isEmpty(website)) {
					try {
						SysUtils.viewWebpage(website);
						MobclickAgent.onEvent(context, eventID, "onPresentWebpage->" + website);
					} catch (final Exception e1) {
						
					}
				}
			}
		} else if (!TextUtils.isEmpty(website)) {
			try {
				SysUtils.viewWebpage(website);
				MobclickAgent.onEvent(context, eventID, "onPresentWebpage->" + website);
			} catch (final Exception e) {
				
			}
		}
	}
	
	/**
	 * Builds a permutation of 0..count-1 by drawing random unused positions, retrying until a free
	 * one comes up, and writing the loop counter there. For count 3, draws 2, 0, 1 give [1, 2, 0].
	 * A count of 0 returns an empty array, and a negative count throws.
	 */
	public static int[] getRandomIndexs(final int count) {
		final ArrayList<Integer> randomIntegers = new ArrayList<Integer>(count);
		final int[] indexes = new int[count];
		int i = 0;
		
		for (i = 0; i < count; ++i) {
			int index = 0;
			
			while (randomIntegers.contains(index = (int) (Math.random() * count))) {
				
			}
			
			indexes[index] = i;
			
			randomIntegers.add(index);
		}
		
		for (i = 0; i < indexes.length; i++) {
			Log.d("i:" + indexes[i]);
		}
		
		return indexes;
	}
	
	public static void onApplicationCreate() {
		// Runs on its own minimum-priority thread, so the caller returns at once while the
		// two-second sleep and library setup happen later.
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Delay before calling the umeng's api.
				SysUtils.sleep(2000);
				
				final Application app = App.getApp();
				
				UmengConstants.enableCacheInUpdate = true;
				
				MobclickAgent.setDefaultReportPolicy(app, 4);
			    MobclickAgent.onError(app);
			    MobclickAgent.updateOnlineConfig(app);
			    
			    Log.d("onApplicationCreate()");
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public static void onActivityPause(final Activity activity) {
		MobclickAgent.onPause(activity);
	}
	
	public static void onActivityResume(final Activity activity) {
		MobclickAgent.onResume(activity);
	}
	
	public static String getStringParam(final String key, final String def) {
		final String result = MobclickAgent.getConfigParams(App.getApp(), key);
		// A missing or empty value both return def.
		return TextUtils.isEmpty(result) ? def : result;
	}
	
	public static int getIntParam(final String key, final int def) {
		int result = def;
		final String value = MobclickAgent.getConfigParams(App.getApp(), key);
		if (!TextUtils.isEmpty(value)) {
			try {
				// A non-numeric or out-of-range value is swallowed and def is kept; "12" gives 12,
				// while "abc" gives def.
				result = Integer.valueOf(value);
			} catch (final Exception e) {
				
			}
		}
		return result;
	}
	
	public static long getLongParam(final String key, final long def) {
		long result = def;
		final String value = MobclickAgent.getConfigParams(App.getApp(), key);
		if (!TextUtils.isEmpty(value)) {
			try {
				// Same parsing as getIntParam, but with the long range.
				result = Long.valueOf(value);
			} catch (final Exception e) {
				
			}
		}
		return result;
	}
	
	public static boolean getBooleanParam(final String key, final boolean def) {
		boolean result = def;
		final String value = MobclickAgent.getConfigParams(App.getApp(), key);
		if (!TextUtils.isEmpty(value)) {
			try {
				// Boolean.valueOf never throws, and any text other than "true" in any case yields
				// false, so a non-empty value never falls back to def.
				result = Boolean.valueOf(value);
			} catch (final Exception e) {
				
			}
		}
		return result;
	}
}
