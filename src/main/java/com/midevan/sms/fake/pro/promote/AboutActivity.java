package com.midevan.sms.fake.pro.promote;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.R;

public class AboutActivity extends Activity implements View.OnClickListener {
	
	private LayoutInflater mInflater;
	private TextView mCopyrightView;
	private TextView mStar;
	private TextView mProductTitle;
	private LinearLayout mProductLayout;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view);
		
		// Must be set before initView(), whose product rows are inflated with it.
		mInflater = LayoutInflater.from(this);
		
		initView();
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
	
	private void initView() {
		mCopyrightView = (TextView) findViewById(R.id.copyright);
		mStar = (TextView) findViewById(R.id.star);
		mProductTitle = (TextView) findViewById(R.id.products_label);
		mProductLayout = (LinearLayout) findViewById(R.id.products_layout);
		
		String copyrightString = "";
		
		try {
			final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			copyrightString = getString(R.string.about_copyright, pinfo.versionName, "" + pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		mCopyrightView.setText(copyrightString);
		
		// Star
		SpannableStringBuilder ssb = new SpannableStringBuilder("*****");
		// Each of the five characters becomes a star drawable, working back from the end: this
		// call covers index 4 and the last call covers index 0.
		ssb.setSpan(new ImageSpan(this, R.drawable.star_off), ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ImageSpan(this, R.drawable.star_off), ssb.length() - 2, ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ImageSpan(this, R.drawable.star_off), ssb.length() - 3, ssb.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ImageSpan(this, R.drawable.star_off), ssb.length() - 4, ssb.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ImageSpan(this, R.drawable.star_off), ssb.length() - 5, ssb.length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mStar.setText(ssb);
		
		mStar.setOnClickListener(this);
		
		// Our products.
		final int oldAdCount = Umeng.getIntParam("old_ad_count", 0);
		
		// Get the random indexs.
		final int[] indexs = Umeng.getRandomIndexs(oldAdCount);
		
		// indexs is a permutation of 0..oldAdCount-1, so each product is shown once. For example,
		// with a count of 3 the rows might read ad_name_2, ad_name_0, ad_name_1.
		for (int i = 0; i < oldAdCount; ++i) {
			final String name = Umeng.getStringParam("ad_name_" + indexs[i], "");
			final String pkgName = Umeng.getStringParam("ad_package_name_" + indexs[i], "");
			final String website = Umeng.getStringParam("ad_website_" + indexs[i], "");
			addProductItem(name, pkgName, website);
		}
		
		// The heading is hidden when no products are configured, which includes a missing or
		// non-numeric count parameter.
		mProductTitle.setVisibility((oldAdCount > 0) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(final View v) {
		final String pkgName = App.getApp().getPackageName();
		// Passes this app's own package name, so its store page opens; the website is only a
		// fallback if that fails.
		Umeng.presentCustomAd(this, "About_Event", pkgName, "https://market.android.com/details?id=" + pkgName);
		MobclickAgent.onEvent(this, "About_Event", "to_rate");
	}
	
	private void addProductItem(final String name, final String pkgName, final String website) {
		// Inflated without a parent and then appended to mProductLayout, so rows appear in call
		// order.
		final View view = mInflater.inflate(R.layout.product_item, null);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Uses the package name, else the website, else an empty string, as the id
				// reported with the click event.
				final String validId = TextUtils.isEmpty(pkgName)
						? TextUtils.isEmpty(website) ? "" : website
						: pkgName;
				MobclickAgent.onEvent(AboutActivity.this, "About_Event", "onClickAdBar->" + validId);
				Umeng.presentCustomAd(AboutActivity.this, "About_Event", pkgName, website);
			}
		});
		
		((TextView) view.findViewById(R.id.name)).setText(name);
		
		mProductLayout.addView(view);
	}
}
