/*
 * Drives the compose screen as a user would. The tests open the list or compose activity with
 * intents, fill fields, pick a time through the date and time screen and click buttons. Then they
 * check toasts, started CoreService intents, alarms and rows in the Fake provider. A started
 * service only has its intent recorded, so the scheduling tests run it by hand with runService.
 * Each test relies on AppHost to reset static caches, so no state carries between tests.
 */
package com.midevan.sms.fake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.trans.CoreService;
import com.midevan.sms.fake.pro.ui.ComposeFakeMessageActivity;
import com.midevan.sms.fake.pro.ui.FakeMessageListActivity;
import com.midevan.sms.fake.pro.ui.RecipientsAdapter;
import com.midevan.sms.fake.pro.ui.RecipientsEditor;
import com.midevan.sms.fake.pro.ui.SetupDateTimeActivity;
import com.midevan.sms.fake.pro.util.TimeUtils;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J5, J6, J7 and J9: composing, editing, extras and recreation, and the date and time screen. */
public class ComposeTest extends AppHost {

    /**
     * setup() takes the activity from creation through to visible, so its views are ready to find.
     */
    ComposeFakeMessageActivity open(Intent intent) {
        return Robolectric.buildActivity(ComposeFakeMessageActivity.class, intent).setup().get();
    }

    /**
     * Consumes that activity's next recorded start, so two calls read two different starts.
     */
    ComposeFakeMessageActivity openFrom(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Replaces the whole field text in one step instead of typing into it.
     */
    void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the click listener at once, on this thread.
     */
    void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The date and time screen, opened from compose's time button, picks a day and a time. */
    void pickTime(ComposeFakeMessageActivity compose, int year, int month, int day, int hour, int minute,
            boolean ok) {
        // Compose answers by starting the picker for a result; that request is read back and used
        // to build a real picker activity.
        click(compose, R.id.set_date_time);
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        SetupDateTimeActivity picker = Robolectric.buildActivity(SetupDateTimeActivity.class, request).setup()
                .get();
        ((DatePicker) picker.findViewById(R.id.date)).updateDate(year, month, day);
        ((TimePicker) picker.findViewById(R.id.time)).setCurrentHour(hour);
        ((TimePicker) picker.findViewById(R.id.time)).setCurrentMinute(minute);
        // OK returns the picked time and cancel returns none; either way the picker must finish.
        click(picker, ok ? R.id.ok : R.id.cancel);
        assertTrue(picker.isFinishing());
        // The result is not routed back on its own, so the picker's code and data are handed to
        // compose as onActivityResult would receive them.
        shadowOf(compose).receiveResult(request, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /**
     * The list fills its rows asynchronously, so this waits until the position exists before
     * building a fresh row view with nothing recycled.
     */
    View row(FakeMessageListActivity list, int position) {
        ListView listView = list.getListView();
        waitFor(() -> listView.getAdapter().getCount() > position);
        return listView.getAdapter().getView(position, null, listView);
    }

    @Test
    public void composeReceivedToTwoContactsQueuesItAndTheListShowsIt() {
        // These contacts give the display names that the list shows in place of the numbers.
        addContact("Alice", "+1 555 123 4567", 0, null);
        addContact("Bob", "+1 555 765 4321", 0, null);
        FakeMessageListActivity list = openList();
        click(list, R.id.add);
        ComposeFakeMessageActivity compose = openFrom(list);
        // Three forms in one field: a bracketed number, a bare number without spaces, and a
        // trailing "; " that getNumbers drops. The list still shows "Bob" for 5557654321, so
        // numbers match contacts whatever their format.
        type(compose, R.id.recipients_editor, "Alice <+1 555 123 4567>, 5557654321; ");
        type(compose, R.id.text_editor, "See you at 8");
        Calendar at = Calendar.getInstance();
        // One hour ahead is in the future, and that makes the Create now option visible.
        at.add(Calendar.HOUR_OF_DAY, 1);
        pickTime(compose, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), true);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.create_now_layout).getVisibility());
        click(compose, R.id.ok);

        assertTrue(ShadowToast.showedToast("The message is queued."));
        assertTrue(compose.isFinishing());
        // OK only asks CoreService to schedule; the alarm exists only after the service has run.
        Intent schedule = startedService(CoreService.ACTION_SCHEDULE);
        runService(schedule);
        long date = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm()
                .triggerAtTime;
        // Compared by whole minutes: the picker sets hour and minute, while the seconds carry over
        // from the screen's starting time, not from at.
        assertEquals(at.getTimeInMillis() / 60000, date / 60000);

        View row = row(list, 0);
        assertEquals("Alice, Bob", text(row, R.id.from));
        assertEquals("See you at 8", text(row, R.id.body));
        // The list uses the short form, so a time later today shows only the time of day.
        assertEquals(TimeUtils.formatTimeStampString(date), text(row, R.id.date));
    }

    @Test
    public void invalidMessageStaysWithAToastAndSavesNothing() {
        ComposeFakeMessageActivity compose = open(new Intent(app, ComposeFakeMessageActivity.class));
        // A recipient without a body is rejected with the invalid-message toast.
        type(compose, R.id.recipients_editor, "5551234567");
        click(compose, R.id.ok);
        assertTrue(ShadowToast.showedToast("The message is invalid: it needs a body and a valid recipient."));
        // A body with "hello" as recipient is rejected too, because "hello" is no well-formed SMS
        // address, so there are two toasts in all.
        type(compose, R.id.recipients_editor, "hello");
        type(compose, R.id.text_editor, "Body");
        click(compose, R.id.ok);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(compose.isFinishing());
        assertEquals(0, count(Fake.CONTENT_URI, null));

        // A time now or past hides Create now.
        assertEquals(View.GONE, compose.findViewById(R.id.create_now_layout).getVisibility());
        // Cancel finishes the screen and still stores nothing.
        click(compose, R.id.cancel);
        assertTrue(compose.isFinishing());
        assertEquals(0, count(Fake.CONTENT_URI, null));
    }

    @Test
    public void createNowSendsAtOnceAndTheTipShowsAtMostFourTimes() {
        // Five create-now messages each show a "created" toast, and 9 toasts in all means the tip
        // came with only four of them. The last toast is the fifth "created".
        for (int i = 0; i < 5; i++) {
            ComposeFakeMessageActivity compose = open(new Intent(app, ComposeFakeMessageActivity.class)
                    .putExtra(Fake.EXTRA_RECIPIENTS, "5551234567").putExtra(Fake.EXTRA_BODY, "Hi " + i)
                    .putExtra(Fake.EXTRA_DATE, System.currentTimeMillis() + 3600000));
            ((CheckBox) compose.findViewById(R.id.create_now)).setChecked(true);
            click(compose, R.id.ok);
        }
        assertEquals(9, ShadowToast.shownToastCount());
        assertEquals("The message is created.", ShadowToast.getTextOfLatestToast());
        // Create now reaches the service as ACTION_SEND_NOW, not as a schedule.
        assertTrue(startedService(CoreService.ACTION_SEND_NOW) != null);
    }

    @Test
    public void editLoadsTheRowAndOkReplacesItWhileCancelRearmsIt() {
        ComposeFakeMessageActivity compose = open(new Intent(app, ComposeFakeMessageActivity.class)
                .putExtra(Fake.EXTRA_RECIPIENTS, "5551234567").putExtra(Fake.EXTRA_BODY, "Old")
                .putExtra(Fake.EXTRA_DATE, System.currentTimeMillis() + 3600000));
        // Saving a future message and running the schedule arms the alarm that the edit later
        // disarms.
        click(compose, R.id.ok);
        runService(startedService(CoreService.ACTION_SCHEDULE));
        FakeMessageListActivity list = openList();
        View row = row(list, 0);
        // A row click starts compose with that row's content URI as its data.
        list.getListView().performItemClick(row, 0, list.getListView().getItemIdAtPosition(0));
        Intent edit = shadowOf(list).getNextStartedActivity();
        Uri uri = edit.getData();
        long date = com.midevan.sms.fake.pro.util.FakeUtils.queryDate(uri);

        compose = open(edit);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Opening a row for editing disarms its alarm, so nothing fires while it is being changed.
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals("Old", ((EditText) compose.findViewById(R.id.text_editor)).getText().toString());
        // The time button shows the full form of the stored date.
        assertEquals(TimeUtils.formatTimeStampString(date, true),
                ((Button) compose.findViewById(R.id.set_date_time)).getText().toString());
        type(compose, R.id.text_editor, "New");
        // OK on an edit replaces the row: the old URI then counts 0 rows, "New" counts 1, and
        // after scheduling there is exactly one alarm.
        click(compose, R.id.ok);
        runService(startedService(CoreService.ACTION_SCHEDULE));
        assertEquals(0, count(uri, null));
        assertEquals(1, count(Fake.CONTENT_URI, "body='New'"));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        // The list reloads asynchronously after the replace; this waits until its single row shows
        // the new body.
        waitFor(() -> list.getListView().getAdapter().getCount() == 1 && "New".equals(
                text(row(list, 0), R.id.body)));
        list.getListView().performItemClick(row, 0, list.getListView().getItemIdAtPosition(0));
        compose = openFrom(list);
        // Reopening the edited row disarms its alarm again.
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        click(compose, R.id.cancel);
        assertTrue(compose.isFinishing());
        // Cancel keeps the row unchanged and asks for a reschedule, so the alarm comes back.
        runService(startedService(CoreService.ACTION_SCHEDULE));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(1, count(Fake.CONTENT_URI, "body='New'"));
    }

    @Test
    public void extrasFillTheScreenAndRecreationKeepsUnsavedEdits() {
        // EXTRA_TYPE 2 selects Sent; as the assertions show, a sent message hides the notification
        // option.
        ActivityController<ComposeFakeMessageActivity> controller = Robolectric.buildActivity(
                ComposeFakeMessageActivity.class, new Intent(app, ComposeFakeMessageActivity.class)
                        .putExtra(Fake.EXTRA_RECIPIENTS, "5551234567").putExtra(Fake.EXTRA_BODY, "Hi")
                        .putExtra(Fake.EXTRA_TYPE, 2)).setup();
        ComposeFakeMessageActivity compose = controller.get();
        assertEquals("5551234567", ((EditText) compose.findViewById(R.id.recipients_editor)).getText().toString());
        assertEquals("Hi", ((EditText) compose.findViewById(R.id.text_editor)).getText().toString());
        assertTrue(((RadioButton) compose.findViewById(R.id.sent)).isChecked());
        assertEquals(View.GONE, compose.findViewById(R.id.show_notification_layout).getVisibility());

        type(compose, R.id.text_editor, "Unsaved");
        pickTime(compose, 2027, Calendar.JANUARY, 2, 10, 30, true);
        String shown = ((Button) compose.findViewById(R.id.set_date_time)).getText().toString();
        // recreate() rebuilds the activity from saved state. The unsaved body, picked time and
        // type must therefore come from that state and not from the intent's extras, which would
        // give "Hi".
        compose = controller.recreate().get();
        assertEquals("Unsaved", ((EditText) compose.findViewById(R.id.text_editor)).getText().toString());
        assertEquals(shown, ((Button) compose.findViewById(R.id.set_date_time)).getText().toString());
        assertTrue(((RadioButton) compose.findViewById(R.id.sent)).isChecked());

        // Received with the notification off, as a caller's extras ask.
        compose = open(new Intent(app, ComposeFakeMessageActivity.class).putExtra(Fake.EXTRA_RECIPIENTS, "5551234567")
                .putExtra(Fake.EXTRA_BODY, "Quiet").putExtra(Fake.EXTRA_SHOW_NOTIFICATION, 0));
        // Without EXTRA_TYPE the screen defaults to Received, and EXTRA_SHOW_NOTIFICATION 0
        // unchecks the box.
        assertTrue(((RadioButton) compose.findViewById(R.id.received)).isChecked());
        assertEquals(View.VISIBLE, compose.findViewById(R.id.show_notification_layout).getVisibility());
        assertFalse(((CheckBox) compose.findViewById(R.id.show_notification)).isChecked());
        click(compose, R.id.ok);
        // The stored row keeps both choices: show_notification 0 and type 1, the received type.
        assertEquals(1, count(Fake.CONTENT_URI, "show_notification=0 AND type=1"));
    }

    @Test
    public void dateTimeScreenReturnsThePickedTimeKeepingSecondsAndCancelReturnsNothing() {
        // 365 days plus 42 s after the epoch, so the starting time has 42 seconds.
        ComposeFakeMessageActivity compose = open(new Intent(app, ComposeFakeMessageActivity.class)
                .putExtra(Fake.EXTRA_DATE, 1000L * 60 * 60 * 24 * 365 + 42000));
        pickTime(compose, 2027, Calendar.JANUARY, 2, 10, 30, true);
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(1000L * 60 * 60 * 24 * 365 + 42000);
        // set(year, month, day, hour, minute) leaves the 42 seconds in place, which is the time
        // the screen must show.
        expected.set(2027, Calendar.JANUARY, 2, 10, 30);
        String shown = TimeUtils.formatTimeStampString(expected.getTimeInMillis(), true);
        assertEquals(shown, ((Button) compose.findViewById(R.id.set_date_time)).getText().toString());
        // A 2027 time is in the future, so Create now is offered.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.create_now_layout).getVisibility());

        // Cancel returns no result, so the button keeps the earlier time.
        pickTime(compose, 2028, Calendar.MAY, 5, 9, 0, false);
        assertEquals(shown, ((Button) compose.findViewById(R.id.set_date_time)).getText().toString());
    }

    @Test
    public void recipientsEditorReadsNumbersFromMixedEntriesAndTellsValidOnes() {
        RecipientsEditor editor = open(new Intent(app, ComposeFakeMessageActivity.class))
                .findViewById(R.id.recipients_editor);
        // A bracketed entry, a bare one, an empty piece between "; ;" that is dropped, and Bob's
        // bracketed number; the names are stripped.
        editor.setText("Alice <+1 555 123 4567>, 5559876543; ;Bob <555-0000>");
        assertEquals(Arrays.asList("+1 555 123 4567", "5559876543", "555-0000"), editor.getNumbers());
        assertTrue(editor.hasValidRecipient(false));
        // Neither entry is a well-formed SMS address; the e-mail counts only when isMms is true.
        editor.setText("hello, bob@example.com");
        assertFalse(editor.hasValidRecipient(false));
        assertTrue(editor.hasValidRecipient(true));
        editor.setText("");
        assertTrue(editor.getNumbers().isEmpty());
    }

    @Test
    public void typingPartOfANameSuggestsTheContact() {
        addContact("Alice", "+1 555 123 4567", 0, null);
        addContact("Bob", "+1 555 765 4321", 0, null);
        RecipientsEditor editor = open(new Intent(app, ComposeFakeMessageActivity.class))
                .findViewById(R.id.recipients_editor);
        // The comma tokenizer makes only the text after the last ", " the query, so "Ali" is
        // filtered and "5550000" is not.
        editor.setText("5550000, ");
        editor.setSelection(editor.length());
        editor.getText().append("Ali");
        RecipientsAdapter adapter = (RecipientsAdapter) editor.getAdapter();
        // Filtering runs on a background thread, so this waits until the single match for "Ali"
        // arrives.
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Alice <+1 555 123 4567>", adapter.convertToString((android.database.Cursor) adapter.getItem(0)).toString());
        // AppHost stores phones as TYPE_MOBILE, which Phone.getTypeLabel shows as "Mobile".
        assertEquals("Mobile", text(adapter.getView(0, null, new android.widget.FrameLayout(app)), R.id.label));
    }
}
