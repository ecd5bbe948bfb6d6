/*
 * Robolectric tests for choosing recipients: compose's To button starts the picker for a result,
 * the picker is built from that request intent, and its result is fed back to compose. The picker
 * has three tabs, contacts, groups and recent, and each has left (confirm) and right (cancel)
 * buttons. The fields hold the compose screen, its request and the picker; only openPicker fills
 * them, so each test calls it first. The tab helper also checks that the selected indicator's
 * colour differs from another tab's.
 */
package com.midevan.sms.fake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.midevan.sms.fake.pro.ui.ComposeFakeMessageActivity;
import com.midevan.sms.fake.pro.ui.PickContactsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J8: picking contacts from compose's To button. */
public class PickContactsTest extends AppHost {
    ComposeFakeMessageActivity compose;
    IntentForResult request;
    PickContactsActivity pick;

    void openPicker(String recipients) {
        // Both contacts belong to the "Friends" group; the first is added with 3 as its third
        // argument and the second with 0, and only the first later appears on the recent tab.
        addContact("Alice", "+1 555 123 4567", 3, "Friends");
        addContact("Bob", "+1 555 765 4321", 0, "Friends");
        compose = Robolectric.buildActivity(ComposeFakeMessageActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText(recipients);
        compose.findViewById(R.id.btn_to).performClick();
        request = shadowOf(compose).getNextStartedActivityForResult();
        pick = Robolectric.buildActivity(PickContactsActivity.class, request.intent).setup().get();
    }

    /** Taps the window's tab indicator at index and returns the content it shows. */
    View tab(int index) {
        TabWidget tabs = pick.findViewById(android.R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Fails unless there are exactly three tabs; the visible child of the tab content is
        // returned, and an AssertionError is thrown when none is visible.
        tabs.getChildTabViewAt(index).performClick();
        // The open tab's indicator shows in a colour of its own.
        assertNotEquals(color(tabs.getChildTabViewAt((index + 1) % 3)), color(tabs.getChildTabViewAt(index)));
        ViewGroup content = pick.findViewById(android.R.id.tabcontent);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return content.getChildAt(i);
            }
        }
        throw new AssertionError("tab " + index + " shows nothing");
    }

    int color(View indicator) {
        // getCurrent picks the drawable for the indicator's present state, which is assumed to be
        // a GradientDrawable.
        Drawable shown = indicator.findViewById(R.id.btn_indicator).getBackground().getCurrent();
        return ((GradientDrawable) shown).getColor().getDefaultColor();
    }

    boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
    }

    void handBack() {
        // Hands the picker's result code and data back to compose, as the framework would when the
        // picker closes.
        shadowOf(compose).receiveResult(request.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    @Test
    public void contactsTabFiltersChecksPassedNumbersAndSelectFillsCompose() {
        openPicker("Bob <+1 555 765 4321>");
        View contacts = tab(0);
        ListView list = contacts.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View alice = list.getAdapter().getView(0, null, list);
        assertEquals("Alice", text(alice, R.id.name));
        assertFalse(checked(alice));
        // Bob, who was already in the editor, starts checked; Alice does not.
        assertTrue(checked(list.getAdapter().getView(1, null, list)));

        ((EditText) contacts.findViewById(R.id.search_box)).setText("bo");
        // The search box filters by name, so "bo" leaves one row, and clearing it brings back
        // both.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bob", text(list.getAdapter().getView(0, null, list), R.id.name));
        ((EditText) contacts.findViewById(R.id.search_box)).setText("");
        waitFor(() -> list.getAdapter().getCount() == 2);

        list.performItemClick(alice, 0, list.getItemIdAtPosition(0));
        contacts.findViewById(R.id.left).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        handBack();
        EditText to = compose.findViewById(R.id.recipients_editor);
        // The editor is disabled while the picked contacts are filled in, so the check waits until
        // it is enabled again.
        waitFor(() -> to.isEnabled());
        String text = to.getText().toString();
        // Both contacts end up in the editor as "name <number>" with the spaces removed from the
        // number.
        assertTrue(text, text.contains("Alice <+15551234567>") && text.contains("Bob <+15557654321>"));
    }

    @Test
    public void groupsCheckAndUncheckTheirMembersRecentListsContactedAndCancelChangesNothing() {
        openPicker("");
        View groups = tab(1);
        ExpandableListView list = groups.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        View group = adapter.getGroupView(0, false, null, list);
        assertEquals("Friends", text(group, R.id.name));
        assertEquals(2, adapter.getChildrenCount(0));

        // Checking a group's box checks every member, so the returned names list both contacts.
        group.findViewById(R.id.checkbox).performClick();
        assertTrue(checked(adapter.getChildView(0, 1, true, null, list)));
        groups.findViewById(R.id.left).performClick();
        assertEquals(Arrays.asList("Alice", "Bob"), shadowOf(pick).getResultIntent()
                .getStringArrayListExtra(PickContactsActivity.EXTRA_SELECTED_CONTACTS_NAME).stream().sorted().toList());

        group = adapter.getGroupView(0, false, null, list);
        // Unchecking it again clears all members, and the returned number list is empty.
        group.findViewById(R.id.checkbox).performClick();
        assertFalse(checked(adapter.getChildView(0, 0, false, null, list)));
        groups.findViewById(R.id.left).performClick();
        assertTrue(shadowOf(pick).getResultIntent()
                .getStringArrayListExtra(PickContactsActivity.EXTRA_SELECTED_CONTACTS_NUMBER).isEmpty());

        ListView recent = tab(2).findViewById(android.R.id.list);
        // Only the first contact is on the recent tab, and that tab hides the search box.
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("Alice", text(recent.getAdapter().getView(0, null, recent), R.id.name));
        assertEquals(View.GONE, tab(2).findViewById(R.id.search_box_layout).getVisibility());

        // The right button cancels: the picker finishes with RESULT_CANCELED and compose's editor
        // stays empty.
        tab(2).findViewById(R.id.right).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
        handBack();
        assertEquals("", ((EditText) compose.findViewById(R.id.recipients_editor)).getText().toString());
    }
}
