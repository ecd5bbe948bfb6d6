/*
 * Tests the settings and about screens by driving Robolectric activities through clicks and
 * results. The settings tests click rows and check both the boxes and the stored preferences, then
 * open a second activity that must show the stored values, so state passes between activities only
 * through preferences. The about test fills the online-config keys with config, then checks the
 * listed products and the intents their clicks start.
 */
package com.midevan.sms.fake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.promote.AboutActivity;
import com.midevan.sms.fake.pro.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** J10 and J11: the settings and about screens. */
public class SettingsAboutTest extends AppHost {

    /**
     * Builds and runs a fresh activity through setup, so each call reads the stored preferences
     * anew rather than reusing an earlier screen.
     */
    SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    /**
     * Counts the log lines that the analytics stub wrote under its MobclickAgent tag whose message
     * holds firstSetLikeAd, which is how the test sees analytics events.
     */
    int likeAdEvents() {
        return ShadowLog.getLogsForTag("MobclickAgent").stream().filter(l -> l.msg.contains("firstSetLikeAd"))
                .toList().size();
    }

    @Test
    public void rowsToggleTheirBoxesAndEveryChangeIsKept() {
        SettingsActivity settings = openSettings();
        // One click turns the system-notification option off, so it starts on, and the
        // custom-notification rows start hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.custom_noti_layout).getVisibility());
        assertEquals(0, likeAdEvents());

        settings.findViewById(R.id.use_sys_noti_layout).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.custom_noti_layout).getVisibility());
        settings.findViewById(R.id.vibrate_layout).performClick();
        // Three clicks flip the like-ad box an odd number of times, so it ends false from a true
        // start; the event count of 1 means only one of the three changes is reported.
        settings.findViewById(R.id.like_ad_layout).performClick();
        settings.findViewById(R.id.like_ad_layout).performClick();
        settings.findViewById(R.id.like_ad_layout).performClick();
        assertFalse(Prefer.isUseSystemMmsNotification());
        assertFalse(Prefer.isNeedVibrate());
        assertFalse(AdUtils.isLikeAd());
        assertEquals(1, likeAdEvents());

        // The second activity must show what the clicks stored: all three boxes unchecked and the
        // custom rows shown.
        settings = openSettings();
        assertFalse(checked(settings, R.id.use_sys_noti_check));
        assertFalse(checked(settings, R.id.vibrate_check));
        assertFalse(checked(settings, R.id.like_ad_check));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.custom_noti_layout).getVisibility());

        settings.findViewById(R.id.about_layout).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void ringtoneComesFromTheSystemPickerAndSilentStoresNone() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.ringtone_layout).performClick();
        // The ringtone row must start the system ringtone picker for a result, with the default
        // notification sound as the current choice.
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI,
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // OK with a picked URI stores that URI.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, Prefer.getRingtoneUri());
        // A cancelled picker changes nothing.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(tone, Prefer.getRingtoneUri());
        // OK with no picked URI, which is what the picker gives for silent, stores null instead of
        // keeping the old tone.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertNull(Prefer.getRingtoneUri());
    }

    @Test
    public void aboutShowsTheVersionAndTheOnlineProducts() {
        // Two products: the first has a package name, so its click opens the market page; the
        // second has only a website, so its click opens that address.
        config("old_ad_count", 2);
        config("ad_name_0", "Notes");
        config("ad_package_name_0", "org.example.notes");
        config("ad_name_1", "Site");
        config("ad_website_1", "https://example.org");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Copyright © Fake SMS 1.0 (1)", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        LinearLayout products = about.findViewById(R.id.products_layout);
        assertEquals(2, products.getChildCount());
        assertEquals(View.VISIBLE, about.findViewById(R.id.products_label).getVisibility());
        // The order of the product rows is not assumed: each row's expected address is chosen by
        // the name it shows.
        for (int i = 0; i < 2; i++) {
            View item = products.getChildAt(i);
            item.performClick();
            String expected = "Notes".equals(text(item, R.id.name))
                    ? "market://details?id=org.example.notes" : "https://example.org";
            assertEquals(expected, shadowOf(app).getNextStartedActivity().getDataString());
        }
        // The star opens the market page of the app's own package.
        about.findViewById(R.id.star).performClick();
        assertEquals("market://details?id=com.midevan.sms.fake.pro",
                shadowOf(app).getNextStartedActivity().getDataString());

        // With no products configured, the label is hidden and the list is left empty.
        config("old_ad_count", 0);
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.products_label).getVisibility());
        assertEquals(0, ((LinearLayout) about.findViewById(R.id.products_layout)).getChildCount());
    }
}
