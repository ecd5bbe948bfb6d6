/*
 * An activity for picking phone numbers, with three tabs: all phone entries with a search box,
 * contact groups as an expandable list, and entries contacted at least once. Every checkbox in
 * every tab reads and writes one shared map. Its keys are numbers normalized by getPhoneNumber and
 * its values are names, so a number ticked in one tab shows as ticked in the others once their
 * adapter rebinds on a tab change. Numbers the caller passes in are preselected. Their names are
 * looked up only when the result is built, and the result returns numbers and names as two
 * parallel string lists.
 */
package com.midevan.sms.fake.pro.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.data.Contact;
import com.midevan.sms.fake.pro.promote.Umeng;
import com.midevan.sms.fake.pro.util.SqliteWrapper;
import com.midevan.sms.fake.pro.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PickContactsActivity extends TabActivity implements TabContentFactory {

    /**
     * Column positions in CONTACTS_PROJECTION. COLUMN_INDEX_ID also reads the _id at position 0 of
     * a GROUPS_PROJECTION cursor.
     */
    static final int COLUMN_INDEX_ID = 0;
    static final int COLUMN_INDEX_NAME = 1;
    static final int COLUMN_INDEX_NUMBER = 2;

    /**
     * Group title position in GROUPS_PROJECTION. It is the same slot that holds the display name
     * in CONTACTS_PROJECTION.
     */
    static final int COLUMN_INDEX_TITLE = 1;


    static final String[] CONTACTS_PROJECTION = new String[] {
        Phone._ID,                  // 0
        Phone.DISPLAY_NAME,       // 1
        Phone.NUMBER,               // 2
    };

    static final String[] GROUPS_PROJECTION = new String[] {
        Groups._ID,
        Groups.TITLE,
    };

    /**
     * Keeps phone rows whose contact has a raw contact carrying a group_membership data row with
     * data1 equal to the bound argument. getChildCursor binds the group id to the ?.
     */
    private static final String CONTACTS_IN_GROUP_SELECT =
            " contact_id in (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id  IN "
            + "(SELECT data.raw_contact_id  FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) "
            + "WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1=?))";

    private static final String DATA_JOIN_MIMETYPES = "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)";
    private static final String ONLY_SHOW_MOBILE_SELECTION = CommonDataKinds.Phone.TYPE + "=" + CommonDataKinds.Phone.TYPE_MOBILE;
    /**
     * createTabContent compares these tags ignoring case, while the tab change listener compares
     * them exactly.
     */
    private static final String TAB_TAG_GROUP = "group";
    private static final String TAB_TAG_CONTACT = "contact";
    private static final String TAB_TAG_RECENT = "recent";

    /**
     * Selected numbers: the key is the normalized number and the value is the display name, or the
     * number itself when the name is not yet known. Two entries with the same normalized number
     * share one key, so the last put sets the name and one uncheck removes both.
     */
    private HashMap<String, String> mNumberNameMap=new HashMap<String, String>();
    /**
     * Ids of groups whose checkbox is ticked. Only true is ever stored, and an uncheck removes the
     * entry.
     */
    private HashMap<Integer, Boolean> mGroupMap=new HashMap<Integer, Boolean>();

    static final private Uri mQueryUri = CommonDataKinds.Phone.CONTENT_URI;
    static final private Uri mGroupQueryUri = Groups.CONTENT_URI;

    /**
     * Set only when the contacts tab content is built, and null until then.
     */
    private EditText mSearchBox;
    private ContactListItemAdapter mContactsAdapter;
    private GroupListAdapter mGroupAdapter;
    private ContactListItemAdapter mRecentAdapter;
    public static final String EXTRA_SELECTED_CONTACTS_NUMBER = "com.midevan.sms.fake.pro.SELECTED_CONTACTS_NUMBER";
    public static final String EXTRA_SELECTED_CONTACTS_NAME = "com.midevan.sms.fake.pro.SELECTED_CONTACTS_NAME";

    public PickContactsActivity() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_tab_host);

        Intent intent = getIntent();
        // The preselection extra is optional, and without it the map starts empty.
        if(intent.hasExtra(EXTRA_SELECTED_CONTACTS_NUMBER)) {
            ArrayList<String> numberList = intent.getStringArrayListExtra(EXTRA_SELECTED_CONTACTS_NUMBER);
            initSelectMap(numberList);
        }

        installTabHost();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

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

    /**
     * TabHost calls this for each spec whose content is this factory. Any tag other than contact
     * or group gets the recent view, and each view gets its own select and cancel buttons.
     */
    public View createTabContent(String tag) {
        View view;
        if (tag.equalsIgnoreCase(TAB_TAG_CONTACT)) {
            view = initContactView();
        } else if (tag.equalsIgnoreCase(TAB_TAG_GROUP)) {
            view = initGroupView();
        } else {
            view = initRecentContactView();
        }
        setSelectButtonViews(view);
        return view;
    }

    private void installTabHost() {
        TabHost tabHost = getTabHost();
        installCustomTabs(tabHost);

        // Rebinding the shown tab's adapter refreshes its checkboxes from mNumberNameMap, so
        // changes made in another tab appear. An adapter is null until that tab's content has been
        // created.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(null != mSearchBox) {
                    SysUtils.hideInputKeyBoard(mSearchBox);
                }
                if (TAB_TAG_CONTACT.equals(tabId) && mContactsAdapter!=null) {
                    mContactsAdapter.notifyDataSetChanged();
                } else if(TAB_TAG_GROUP.equals(tabId) && mGroupAdapter!=null) {
                    mGroupAdapter.notifyDataSetChanged();
                } else if(TAB_TAG_RECENT.equals(tabId) && mRecentAdapter!=null) {
                    mRecentAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The order of addTab sets the tab order, so the contacts tab is first.
     */
    private void installCustomTabs(TabHost tabHost) {
        tabHost.addTab(tabHost.newTabSpec(TAB_TAG_CONTACT).setIndicator(getTabIndicatorView(R.string.contact, 0)).setContent(this));
        tabHost.addTab(tabHost.newTabSpec(TAB_TAG_GROUP).setIndicator(getTabIndicatorView(R.string.contact_group, 0)).setContent(this));
        tabHost.addTab(tabHost.newTabSpec(TAB_TAG_RECENT).setIndicator(getTabIndicatorView(R.string.recent_contact, 0)).setContent(this));
    }

    /**
     * Inflates the shared indicator layout and puts the title string on its button.
     */
    private View getTabIndicatorView(int titleId, int iconId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tab_indicator, null);
        Button btnIndicator = (Button)view.findViewById(R.id.btn_indicator);
        btnIndicator.setText(getResources().getString(titleId));
        return view;
    }

    /**
     * Lists every phone row, sorted by getOrderKey. Typing in the search box runs the adapter's
     * filter, which calls runQueryOnBackgroundThread and swaps in the new cursor.
     */
    private View initContactView() {
        View view = getLayoutInflater().inflate(R.layout.pick_contacts, null);
        EditText editText = (EditText)view.findViewById(R.id.search_box);
        mSearchBox = editText;
        final ListView listView = (ListView)view.findViewById(android.R.id.list);
        final Cursor cursor = SqliteWrapper.query(this, mQueryUri, CONTACTS_PROJECTION, null, null, getOrderKey());
        startManagingCursor(cursor);
        mContactsAdapter = new ContactListItemAdapter(this, R.layout.pick_contacts_item, cursor);
        listView.setAdapter(mContactsAdapter);
        // Tapping a row clicks its checkbox, so the checkbox listener updates the map exactly as a
        // direct tap would.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long id) {
                final ContactListItemCache cache = (ContactListItemCache) view.getTag();
                if (cache != null && cache.checkBox != null) {
                    cache.checkBox.performClick();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterStr = s.toString();
                Filter filter = mContactsAdapter.getFilter();
                // The ListView is passed as the filter listener and is told when filtering
                // completes.
                filter.filter(filterStr, listView);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    /**
     * Reuses the contacts layout with the search box hidden. Rows are phone entries with
     * times_contacted above zero, most contacted first.
     */
    private View initRecentContactView() {
        View view = getLayoutInflater().inflate(R.layout.pick_contacts, null);
        View searchBoxLayout = view.findViewById(R.id.search_box_layout);
        searchBoxLayout.setVisibility(View.GONE);
        final ListView listView = (ListView)view.findViewById(android.R.id.list);
        final Cursor cursor = SqliteWrapper.query(this, mQueryUri, CONTACTS_PROJECTION, "times_contacted > 0 ", null, "times_contacted DESC");
        startManagingCursor(cursor);
        mRecentAdapter = new ContactListItemAdapter(this, R.layout.pick_contacts_item, cursor);
        listView.setAdapter(mRecentAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long id) {
                final ContactListItemCache cache = (ContactListItemCache)view.getTag();
                if (cache != null && cache.checkBox != null) {
                    cache.checkBox.performClick();
                }
            }
        });
        return view;
    }

    /**
     * Group rows come from Groups unsorted. Each group's children are queried when the list asks
     * for them through getChildrenCursor.
     */
    private View initGroupView() {
        View view = getLayoutInflater().inflate(R.layout.pick_contact_group, null);
        final ExpandableListView listView = (ExpandableListView)view.findViewById(android.R.id.list);
        final Cursor cursor = SqliteWrapper.query(this, mGroupQueryUri, GROUPS_PROJECTION, null, null, null);
        startManagingCursor(cursor);
        mGroupAdapter = new GroupListAdapter(cursor, this);
        listView.setAdapter(mGroupAdapter);
        listView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkbox);
                if(null !=checkbox) {
                    checkbox.performClick();
                }
                // Returning true marks the child click as handled.
                return true;
            }
        });
        return view;
    }

    /**
     * When SysUtils.isFroyoSDK() is true, rows sort by the provider's primary sort key; otherwise
     * they sort by display name with localized collation.
     */
    public static String getOrderKey() {
        return SysUtils.isFroyoSDK()? Phone.SORT_KEY_PRIMARY : Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    }

    private void initSelectMap(ArrayList<String> list) {
        for(String number : list) {
            Log.d("number:" + number);
            // Keys take the same form as the rows' keys. The number doubles as the name to mark it
            // as not yet resolved.
            number = getPhoneNumber(number);
            mNumberNameMap.put(number, number);
        }
    }

    private void setSelectButtonViews(View view) {
        Button setResultBtn=(Button)view.findViewById(R.id.left);
        setResultBtn.setText(R.string.select_contacts);

        Button cancleButton=(Button)view.findViewById(R.id.right);
        cancleButton.setText(R.string.cancel);

        setResultBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View pView) {
                setResultForPickContactInfo();
            }
        });

        cancleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View pView) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Builds two parallel lists where the name at index i belongs to the number at index i. The
     * order follows HashMap iteration, not the order of selection. Any entry whose name equals its
     * number, which covers every preselected number, is resolved through Contact.getNameByNumber.
     * For example, a preselected "+86 555 0100" is stored under "5550100" with name "5550100" and
     * gets its name looked up here.
     */
    protected void setResultForPickContactInfo() {
        Set<String> numberSet=mNumberNameMap.keySet();
        ArrayList<String> numberList=new ArrayList<String>();
        ArrayList<String> nameList=new ArrayList<String>();
        for(String number:numberSet) {
            numberList.add(number);
            String name = mNumberNameMap.get(number);
            if(number.equals(name)) {
                name = Contact.getNameByNumber(number);
            }
            nameList.add(name);
        }

        Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_SELECTED_CONTACTS_NUMBER, numberList);
        intent.putStringArrayListExtra(EXTRA_SELECTED_CONTACTS_NAME, nameList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the number column of the cursor's current row and normalizes it.
     */
    private String getPhoneNumber(Cursor cursor) {
        return getPhoneNumber(cursor.getString(COLUMN_INDEX_NUMBER));
    }

    /**
     * The selection key for a number, whether a row's or one passed in by the caller.
     */
    private static String getPhoneNumber(String number) {
        // Drops separator characters; for example "+86 555-0100" becomes "+865550100". A null or
        // empty result becomes the empty string.
        String phoneNumber = PhoneNumberUtils.stripSeparators(number);
        if(TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "";
        } else if(phoneNumber.startsWith("+86")) {
            int index = "+86".length();
            phoneNumber = phoneNumber.substring(index);
        }
        return phoneNumber;
    }

    /**
     * Exact key lookup, so callers must pass numbers already normalized by getPhoneNumber.
     */
    public boolean isNumberSelected(String number) {
        boolean selected = false;
        if(mNumberNameMap.containsKey(number)) {
            selected = true;
        }
        return selected;
    }

    public boolean isGroupSelected(int groupId) {
        boolean selected = false;
        // The containsKey check keeps a missing id from unboxing null.
        if(mGroupMap.containsKey(groupId) && mGroupMap.get(groupId).booleanValue()) {
            selected = true;
        }
        return selected;
    }

    /**
     * An explicit intent with no extras. Callers add EXTRA_SELECTED_CONTACTS_NUMBER to preselect
     * numbers.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent=new Intent();
        intent.setClass(context, PickContactsActivity.class);
        return intent;
    }

    /**
     * Row view holder, stored as the view tag by newView and read by bindView and the row click
     * listeners.
     */
    final static class ContactListItemCache {
        public TextView nameView;
        public TextView numberView;
        public CheckBox checkBox;
    }

    private final class ContactListItemAdapter extends ResourceCursorAdapter {
        public ContactListItemAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // newView sets the tag before any bind, so the cache is present for views made by this
            // adapter.
            final ContactListItemCache cache = (ContactListItemCache) view.getTag();
            final String name = cursor.getString(COLUMN_INDEX_NAME);
            cache.nameView.setText(name);
            final String number = getPhoneNumber(cursor);
            cache.numberView.setText(number);
            cache.checkBox.setChecked(isNumberSelected(number));
            // Recycled rows are rebound, so the listener is replaced on each bind to capture this
            // row's number and name. isChecked already reflects the new state when onClick runs.
            cache.checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    SysUtils.hideInputKeyBoard(mSearchBox);
                    if(cache.checkBox.isChecked()) {
                        mNumberNameMap.put(number, name);
                    } else {
                        mNumberNameMap.remove(number);
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            final ContactListItemCache cache = new ContactListItemCache();
            cache.nameView = (TextView) view.findViewById(R.id.name);
            cache.numberView = (TextView) view.findViewById(R.id.number);
            cache.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
            view.setTag(cache);

            return view;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // An empty constraint restores the full unfiltered list. Otherwise the encoded text is
            // appended to the phone filter URI; for example "Ann Lee" becomes
            // ".../filter/Ann%20Lee".
            Uri uri = mQueryUri;
            if(!TextUtils.isEmpty(constraint)) {
                Uri filterUri = CommonDataKinds.Phone.CONTENT_FILTER_URI;
                String filterStr = Uri.encode(constraint.toString());
                uri = Uri.withAppendedPath(filterUri, filterStr);
            }
            Cursor cursor = SqliteWrapper.query(PickContactsActivity.this, uri, CONTACTS_PROJECTION, null, null, getOrderKey());
            // Managed like the first cursor, so the last filter result is closed with the activity.
            if(null != cursor) {
                startManagingCursor(cursor);
            }
            return cursor;
        }
    }

    /**
     * Group rows come from the Groups cursor, and each group's children are its members' phone
     * rows from getChildCursor.
     */
    private final class GroupListAdapter extends ResourceCursorTreeAdapter {
        public GroupListAdapter(Cursor c, Context context) {
            super(context, c, R.layout.pick_contacts_group_item, R.layout.pick_contacts_child_item);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            int groupId = groupCursor.getInt(COLUMN_INDEX_ID);
            return getChildCursor(groupId);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            Log.d(null);
            final TextView nameView = (TextView) view.findViewById(R.id.name);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
            final int groupId = cursor.getInt(COLUMN_INDEX_ID);
            String name = cursor.getString(COLUMN_INDEX_TITLE);
            if(name == null) {
                name = "";
            }
            // The three system group titles are shown as localized strings, other titles are shown
            // as stored, and a null title shows as empty.
            if(name.equalsIgnoreCase("System Group: Family")) {
                name = context.getString(R.string.group_family);
            } else if(name.equalsIgnoreCase("System Group: Friends")) {
                name = context.getString(R.string.group_friends);
            } else if(name.equalsIgnoreCase("System Group: Coworkers")) {
                name = context.getString(R.string.group_coworkers);
            }
            nameView.setText(name);
            // The group's checked state comes only from mGroupMap and is not worked out from its
            // members, so unticking one member leaves the group ticked.
            checkBox.setChecked(isGroupSelected(groupId));
            checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Ticking adds every member number, and unticking removes every member number,
                    // even one also picked from another tab. notifyDataSetChanged then rebinds the
                    // child checkboxes to the new map.
                    if(checkBox.isChecked()) {
                        selectAllChild(groupId);
                        mGroupMap.put(groupId, true);
                        notifyDataSetChanged();
                    } else {
                        deselectAllChild(groupId);
                        mGroupMap.remove(Integer.valueOf(groupId));
                        notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Uses its own cursor rather than the adapter's child cursor and closes it in finally,
         * even if reading a row fails.
         */
        private void selectAllChild(int groupId) {
            Cursor cursor = getChildCursor(groupId);
            if(null != cursor) {
                try {
                    while(cursor.moveToNext()) {
                        String name = cursor.getString(COLUMN_INDEX_NAME);
                        String number = getPhoneNumber(cursor);
                        mNumberNameMap.put(number, name);
                    }
                } finally {
                    cursor.close();
                }

            }
        }

        private void deselectAllChild(int groupId) {
            Cursor cursor = getChildCursor(groupId);
            if(null != cursor) {
                try {
                    while(cursor.moveToNext()) {
                        String number = getPhoneNumber(cursor);
                        mNumberNameMap.remove(number);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * The group id is bound as a string to the membership selection. Results are phone rows,
         * so a member with two numbers yields two children.
         */
        private Cursor getChildCursor(int groupId) {
            return SqliteWrapper.query(PickContactsActivity.this,
                    mQueryUri, CONTACTS_PROJECTION, CONTACTS_IN_GROUP_SELECT, new String[]{""+groupId}, PickContactsActivity.getOrderKey());
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            Log.d(null);
            final TextView nameView = (TextView) view.findViewById(R.id.name);
            final TextView numberView = (TextView) view.findViewById(R.id.number);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);

            final String name = cursor.getString(COLUMN_INDEX_NAME);
            nameView.setText(name);
            final String number = getPhoneNumber(cursor);
            numberView.setText(number);
            checkBox.setChecked(isNumberSelected(number));
            // Replaced on each bind, so the listener always toggles the number currently shown in
            // this child view.
            checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(checkBox.isChecked()) {
                        mNumberNameMap.put(number, name);
                    } else {
                        mNumberNameMap.remove(number);
                    }
                }
            });
        }
    }
}
