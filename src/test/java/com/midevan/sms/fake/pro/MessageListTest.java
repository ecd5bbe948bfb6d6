/*
 * Robolectric tests for the fake message list screen: its rows, its buttons, the long-press and
 * options menus, and the ad bar at the top. Rows come from the fake table and the screen follows
 * it, so rows stored after the screen opens show up once waitFor sees the adapter's count change.
 * Menu actions are checked through what they start: a service intent, an activity intent, or a
 * removed row and alarm. The ad tests set online config values before opening the screen.
 */
package com.midevan.sms.fake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdView;
import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.promote.AboutActivity;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.trans.CoreService;
import com.midevan.sms.fake.pro.ui.ComposeFakeMessageActivity;
import com.midevan.sms.fake.pro.ui.FakeMessageListActivity;
import com.midevan.sms.fake.pro.ui.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J2, J3, J4 and J15: the message list, its actions and menus, and its ads. */
public class MessageListTest extends AppHost {

    @Test
    public void listShowsNewestFirstWithNamesAndTypeAndFollowsTheTable() {
        FakeMessageListActivity list = openList();
        ListView listView = list.getListView();
        // A new screen has no rows, so the empty view is shown.
        waitFor(() -> listView.getAdapter().getCount() == 0 && listView.getEmptyView() != null);
        assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());

        addContact("Alice", "+1 555 123 4567", 0, null);
        store("+1 555 123 4567,555-000-1111", "old", 1000, 1);
        store("5559876543", "new", 2000, 2);
        // Rows stored after the screen opened appear without reopening it.
        waitFor(() -> listView.getAdapter().getCount() == 2);
        View first = listView.getAdapter().getView(0, null, listView);
        View second = listView.getAdapter().getView(1, null, listView);
        // The newest date comes first, so the row dated 2000 is at position 0.
        assertEquals("new", text(first, R.id.body));
        // Each recipient is shown as the contact's name or, when no contact matches, the number's
        // digits, joined with ", ".
        assertEquals("Alice, 5550001111", text(second, R.id.from));
        assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());
        // A type 2 row shows the sent icon.
        assertEquals(R.drawable.sent, shadowOf(((android.widget.ImageView) first.findViewById(R.id.type))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonsOpenComposeAndSettings() {
        FakeMessageListActivity list = openList();
        list.findViewById(R.id.add).performClick();
        assertEquals(ComposeFakeMessageActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressMenuCreatesNowDeletesAfterConfirmingAndEdits() {
        Uri uri = store("5559876543", "Lunch?", System.currentTimeMillis() + 60000, 1);
        CoreService.startSchdule(uri);
        runService(startedService(CoreService.ACTION_SCHEDULE));
        FakeMessageListActivity list = openList();
        ListView listView = list.getListView();
        waitFor(() -> listView.getAdapter().getCount() == 1);
        // The list must be measured and laid out before it has child rows to long-press.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        View row = listView.getChildAt(0);

        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lunch?", shadowOf(menu).getTitle().toString());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            items.add(shadowOf(menu).getAdapter().getItem(i).toString());
        }
        // The long-press menu is titled with the row's body and offers three items in this order.
        assertEquals(Arrays.asList("Create now", "Delete", "Edit"), items);
        shadowOf(menu).clickOnItem(0);
        // "Create now" starts the service with ACTION_SEND_NOW and the row's URI.
        assertEquals(uri, startedService(CoreService.ACTION_SEND_NOW).getData());

        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // "Edit" opens an activity with the row's URI as its data.
        assertEquals(uri, shadowOf(list).getNextStartedActivity().getData());

        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this fake message?", shadowOf(confirm).getMessage().toString());
        // Confirming the delete removes the row and also cancels the alarm armed for it above.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> listView.getAdapter().getCount() == 0);
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
    }

    @Test
    public void optionsMenuOpensSettingsAndAboutAndExits() {
        FakeMessageListActivity list = openList();
        // Options menu items by index: 0 settings, 1 about, 2 exit, which finishes the screen.
        shadowOf(list).clickMenuItem(0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(1);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(2);
        assertTrue(list.isFinishing());
    }

    @Test
    public void likedAdsShowTheCustomAdWithItsTipAndTapOpensItsMarketPage() {
        // A percent of 100 makes the ad bar always show the custom ad built from these config
        // values.
        config("show_custom_ad_percent", 100);
        config("ad_name", "Notes");
        config("ad_description", "Take notes");
        config("ad_package_name", "org.example.notes");
        LinearLayout ads = openList().findViewById(R.id.layout);
        View ad = ads.getChildAt(0);
        assertEquals("org.example.notes", ad.getTag());
        // Showing the ad also shows a toast saying that ads can be turned off.
        assertEquals("You can turn ads off in Settings.", ShadowToast.getTextOfLatestToast());
        ad.performClick();
        // Tapping the ad opens the store's details page for the configured package and logs the
        // package under the analytics tag.
        assertEquals(Uri.parse("market://details?id=org.example.notes"),
                shadowOf(app).getNextStartedActivity().getData());
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").toString().contains("onShowAdBar->org.example.notes"));
    }

    @Test
    public void likedAdsFallBackToAdmobAndNoAdsWhenNotLiked() {
        // At 0 percent the bar shows an AdView instead; once ads are not liked the bar stays
        // empty.
        config("show_custom_ad_percent", 0);
        LinearLayout ads = openList().findViewById(R.id.layout);
        assertTrue(ads.getChildAt(0) instanceof AdView);

        AdUtils.setLikeAd(false);
        ads = openList().findViewById(R.id.layout);
        assertEquals(0, ads.getChildCount());
    }
}
