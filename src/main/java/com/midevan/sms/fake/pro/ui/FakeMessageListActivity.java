/*
 * Lists stored fake messages newest first, loaded by an asynchronous query of the Fake provider,
 * and opens the compose screen to edit a tapped one. A long press records the row id, which the
 * context menu then uses for its title lookup and for its create-now, delete and edit actions. The
 * query and ad setup run once, on the first resume after creation; the ad bar gets either an Admob
 * ad or a custom view picked at random.
 */
package com.midevan.sms.fake.pro.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdView;
import com.mobclick.android.MobclickAgent;
import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.promote.AboutActivity;
import com.midevan.sms.fake.pro.promote.Umeng;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.trans.CoreService;
import com.midevan.sms.fake.pro.util.FakeUtils;
import com.midevan.sms.fake.pro.util.SqliteWrapper;

import java.lang.ref.WeakReference;

public class FakeMessageListActivity extends ListActivity implements
		View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	static final String ORDER_BY = "date DESC";

	/**
	 * Column order here must match the Index constants, which the adapter uses to read cursor
	 * columns by position.
	 */
	String[] PROJECTION = new String[] { Fake._ID, Fake.RECIPIENTS,
			Fake.BODY, Fake.DATE, Fake.TYPE };
	static final class Index {
		public static final int _ID = 0;
		public static final int RECIPIENTS = 1;
		public static final int BODY = 2;
		public static final int DATE = 3;
		public static final int TYPE = 4;
	}

	private ListView mListView;
	private LinearLayout mAdLayout;
	private ImageView mAddView;
	private ImageView mSettingsView;

	private FakeMessageListAdapter mFakeAdapter;
	private AsyncQuery mAsyncQuery;
	/**
	 * True from onCreate until the first onResume, so the query and ad setup run once per
	 * creation.
	 */
	private boolean mJustCreate;
	private AdView mAdmob;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		mJustCreate = true;

		mListView = getListView();
		mAddView = (ImageView) findViewById(R.id.add);
		mSettingsView = (ImageView) findViewById(R.id.settings);
		mAsyncQuery = new AsyncQuery(this);
		mFakeAdapter = new FakeMessageListAdapter(this);

		mAddView.setOnClickListener(this);
		mSettingsView.setOnClickListener(this);
		mListView.setAdapter(mFakeAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnCreateContextMenuListener(this);

		AdUtils.loadLeadboltNotifAd(this);
	}

	@Override
	protected void onDestroy() {
		// mAdmob stays null when no Admob ad was loaded; the catch covers that case and any ad
		// error.
		try {
			mAdmob.destroy();
		} catch (Exception | Error e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mJustCreate) {
			mJustCreate = false;
			startQuery();
			initAd();
		}

		Umeng.onActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Umeng.onActivityPause(this);
	}

	private void initAd() {
		Log.d("show ad:" + AdUtils.showAdmobAd());
		if (AdUtils.showAdmobAd()) {
			mAdLayout = (LinearLayout) findViewById(R.id.layout);

			try {
				// Remote parameter, default 25. When a custom ad view exists, a random draw in
				// [0,100) below it shows the custom view instead of Admob. Example: at 25 a draw
				// of 12.3 picks the custom view, 60.0 picks Admob.
				int showCustomAdRandomPercent = Umeng.getIntParam(
						"show_custom_ad_percent", 25);
				View customAdView = Umeng.createCustomAdView(this);
				boolean loadAdmob = true;
				if (customAdView != null) {
					double magic = Math.random() * 100;
					if (magic < showCustomAdRandomPercent) {
						loadAdmob = false;
					}
				}
				if (loadAdmob) {
					mAdmob = AdUtils.loadAdmobAd(this, mAdLayout);
				} else if (customAdView != null) {
					mAdLayout.addView(customAdView);
					AdUtils.tipToSetAdShow(this);
					MobclickAgent.onEvent(this,
							"Ads_Custom_Event",
							"onShowAdBar->" + customAdView.getTag());
				}
			} catch (Exception | Error e) {
			}
		}
	}

	void startQuery() {
		// Cancelling token 0 first drops any pending query, so only the latest result reaches the
		// adapter.
		mAsyncQuery.cancelOperation(0);
		mAsyncQuery.startQuery(0, null, Fake.CONTENT_URI, PROJECTION, null,
				null, ORDER_BY);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.add:
			startActivity(new Intent(this, ComposeFakeMessageActivity.class));
			break;
		default:
			break;
		}
	}

	private static final int MENU_SETTINGS = 0;
	private static final int MENU_ABOUT = 1;
	private static final int MENU_EXIT = 2;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(R.drawable.menu_settings);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(R.drawable.menu_about);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(R.drawable.menu_exit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case MENU_EXIT:
			finish();
			break;
		default:
			return false;
		}

		return true;
	}

	private static final int CMENU_CREATE_NOW = 0;
	private static final int CMENU_DELETE = 1;
	private static final int CMENU_EDIT = 2;

	/**
	 * Id of the last long-pressed row; -1 until one is pressed. Values below 1 count as no
	 * selection in the menu code.
	 */
	private long mLongId = -1;
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLongId = id;
		// Returning false leaves the long press unhandled, so the list goes on to open the context
		// menu built below.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Menu items are added only when the provider query returns a cursor; the header is the
		// message body when the row can be read.
		if (1 <= mLongId) {
			Uri uri = ContentUris.withAppendedId(Fake.CONTENT_URI, mLongId);
			Cursor c = getContentResolver().query(uri, null,
					"_id=" + mLongId, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						String body = c
								.getString(c.getColumnIndex(Fake.BODY));
						menu.setHeaderTitle(body);
					}
				} catch (Exception e) {
				} finally {
					c.close();
				}
				menu.add(0, CMENU_CREATE_NOW, 0, R.string.cmenu_create_now);
				menu.add(0, CMENU_DELETE, 0, R.string.cmenu_delete);
				menu.add(0, CMENU_EDIT, 0, R.string.cmenu_edit);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item carries no row, so the id kept from the long press chooses the message.
		Uri uri = ContentUris.withAppendedId(Fake.CONTENT_URI, mLongId);
		switch (item.getItemId()) {
		case CMENU_CREATE_NOW:
			CoreService.startSendNow(uri);
			break;
		case CMENU_DELETE:
			confirmDeleteScheduleMessage(uri);
			break;
		case CMENU_EDIT:
			if (1 <= mLongId) {
				edit(uri);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		edit(ContentUris.withAppendedId(Fake.CONTENT_URI, id));
	}

	private void confirmDeleteScheduleMessage(final Uri uri) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dg_title_delete)
				.setMessage(R.string.dg_msg_delete_fake_message)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The alarm for the message is cancelled first, then its row is
								// deleted.
								FakeUtils.cancelAlarmTimed(uri);
								SqliteWrapper.delete(
										FakeMessageListActivity.this, uri,
										null, null);
							}
						}).setNegativeButton(android.R.string.no, null)
				.setCancelable(true).show();
	}

	private void edit(Uri uri) {
		Intent i = new Intent(this, ComposeFakeMessageActivity.class);
		i.setData(uri);
		startActivity(i);
	}

	/**
	 * Holds the activity weakly so a pending query does not keep a closed activity alive; if it is
	 * gone or finishing, the cursor is closed here instead of handed over.
	 */
	static class AsyncQuery extends AsyncQueryHandler {
		private WeakReference<FakeMessageListActivity> mActivityRef;

		public AsyncQuery(FakeMessageListActivity context) {
			super(context.getContentResolver());
			mActivityRef = new WeakReference<>(context);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			FakeMessageListActivity activity = mActivityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// startManagingCursor ties the cursor to the activity lifecycle; changeCursor
				// swaps it into the adapter and closes the previous one.
				activity.startManagingCursor(cursor);
				activity.mFakeAdapter.changeCursor(cursor);
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
