/*
 * Stand-in for the phone's contacts provider, which Robolectric lacks, backed by SQLite. Its
 * tables carry the names and columns that the app's own SQL uses (data, mimetypes, raw_contacts,
 * contacts, phone_lookup, groups). It answers content://com.android.contacts/ data, data/phones,
 * data/phones/filter/<text>, data/emails, raw_contacts, groups, contacts and contacts/<id>, and
 * the legacy content://contacts/phones/filter/<number>. Contacts go in as on a phone: a
 * raw_contacts row, then data rows by mimetype. The start and the tests register it for both
 * authorities; on a phone it is the system's, so the app's manifest never declares it.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

public class ContactsStore extends ContentProvider {
    private static final int DATA = 1, PHONES = 2, PHONES_FILTER = 3, EMAILS = 4, RAW_CONTACTS = 5,
            GROUPS = 6, CONTACTS = 7, CONTACT_ID = 8, LEGACY_PHONES_FILTER = 9;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI("com.android.contacts", "data", DATA);
        sMatcher.addURI("com.android.contacts", "data/phones", PHONES);
        sMatcher.addURI("com.android.contacts", "data/phones/filter/*", PHONES_FILTER);
        sMatcher.addURI("com.android.contacts", "data/emails", EMAILS);
        sMatcher.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI("com.android.contacts", "groups", GROUPS);
        sMatcher.addURI("com.android.contacts", "contacts", CONTACTS);
        sMatcher.addURI("com.android.contacts", "contacts/#", CONTACT_ID);
        sMatcher.addURI("contacts", "phones/filter/*", LEGACY_PHONES_FILTER);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Each insert into raw_contacts makes a contact row of its own, with no joining of raw
        // contacts into one contact as the phone's provider does, and the sort key is set to the
        // display name as it stands.
        mHelper = SmsStore.openHelper(getContext(), "contacts_store.db",
                "CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT UNIQUE)",
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " sort_key TEXT, times_contacted INTEGER DEFAULT 0)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype_id INTEGER, is_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,"
                        + " data3 TEXT, data4 TEXT)",
                "CREATE TABLE phone_lookup (data_id INTEGER, raw_contact_id INTEGER,"
                        + " normalized_number TEXT)",
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)",
                "CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, contact_id,"
                        + " mimetype, is_primary, data1, data2, data3, data4, display_name, sort_key,"
                        + " times_contacted FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
                        + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
                        + " JOIN contacts ON (raw_contacts.contact_id = contacts._id)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = "view_data";
        String where = null;
        String[] args = null;
        switch (sMatcher.match(uri)) {
            case DATA:
                break;
            case PHONES:
                where = "mimetype=?";
                args = new String[] { Phone.CONTENT_ITEM_TYPE };
                break;
            case PHONES_FILTER: {
                // A name matches from the start of any of its words; a number anywhere in its digits.
                String text = uri.getLastPathSegment();
                String digits = PhoneNumberUtils.stripSeparators(text);
                where = "mimetype=? AND (display_name LIKE ?||'%' OR display_name LIKE '% '||?||'%'"
                        + " OR (?<>'' AND data4 LIKE '%'||?||'%'))";
                args = new String[] { Phone.CONTENT_ITEM_TYPE, text, text, digits, digits };
                break;
            }
            case EMAILS:
                where = "mimetype=?";
                args = new String[] { Email.CONTENT_ITEM_TYPE };
                break;
            case GROUPS:
                table = "groups";
                break;
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_ID:
                table = "contacts";
                where = "_id=?";
                args = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                break;
            case LEGACY_PHONES_FILTER:
                projection = new String[] { "contact_id AS person" };
                where = "mimetype=? AND PHONE_NUMBERS_EQUAL(data1, ?)";
                args = new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment() };
                break;
            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }
        Cursor cursor = mHelper.getReadableDatabase().query(table, projection,
                DatabaseUtils.concatenateWhere(where, selection),
                selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put("times_contacted", values.getAsInteger("times_contacted"));
                ContentValues raw = new ContentValues();
                raw.put("contact_id", db.insert("contacts", null, contact));
                id = db.insert("raw_contacts", null, raw);
                break;
            }
            case DATA:
                id = insertData(db, new ContentValues(values));
                break;
            case GROUPS:
                id = db.insert("groups", null, values);
                break;
            default:
                throw new IllegalArgumentException("unknown uri: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** A name row names the contact; a phone row gets its normalized number and a lookup row. */
    private long insertData(SQLiteDatabase db, ContentValues values) {
        String mimetype = values.getAsString("mimetype");
        values.remove("mimetype");
        values.put("mimetype_id", SmsStore.idFor(db, "mimetypes", "mimetype", mimetype));
        String rawId = values.getAsString("raw_contact_id");
        String number = PhoneNumberUtils.stripSeparators(values.getAsString("data1"));
        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            // On a phone, data4 holds the number in E.164 form; here it holds the number with only
            // its separators removed.
            values.put("data4", number);
        }
        long id = db.insert("data", null, values);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            db.execSQL("UPDATE contacts SET display_name=?, sort_key=? WHERE _id="
                    + "(SELECT contact_id FROM raw_contacts WHERE _id=?)",
                    new Object[] { values.get("data1"), values.get("data1"), rawId });
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            ContentValues lookup = new ContentValues();
            lookup.put("data_id", id);
            lookup.put("raw_contact_id", rawId);
            lookup.put("normalized_number", new StringBuilder(number).reverse().toString());
            db.insert("phone_lookup", null, lookup);
        }
        return id;
    }

    /**
     * Only contacts and contacts/id can be deleted here; the phone's provider also deletes through
     * its other URIs, such as raw_contacts and data.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        if (match != CONTACTS && match != CONTACT_ID) {
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
        if (match == CONTACT_ID) {
            String[] id = new String[] { String.valueOf(ContentUris.parseId(uri)) };
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.query("contacts", new String[] { "_id" }, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            while (c.moveToNext()) {
                String[] id = new String[] { c.getString(0) };
                String raws = " IN (SELECT _id FROM raw_contacts WHERE contact_id=?)";
                db.delete("phone_lookup", "raw_contact_id" + raws, id);
                db.delete("data", "raw_contact_id" + raws, id);
                db.delete("raw_contacts", "contact_id=?", id);
                count += db.delete("contacts", "_id=?", id);
            }
        } finally {
            c.close();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The phone's provider changes matching rows and returns how many it changed; here nothing
        // is changed and 0 is returned.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The phone's provider gives a MIME type for each URI it serves; here every URI gives
        // null.
        return null;
    }
}
