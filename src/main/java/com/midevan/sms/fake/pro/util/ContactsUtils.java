/*
 * Static helpers around the Android contacts provider. Most methods query one kind of row for a
 * contact id and return the open Cursor, and the caller must close it. getPhoneNumber and
 * getPerson read their cursors and close them themselves. Other helpers build intents to dial a
 * number or to view, edit or create a contact, or test single characters. getPerson uses the older
 * Contacts.Phones filter URI, while the other queries use ContactsContract.
 */
package com.midevan.sms.fake.pro.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.Log;

import java.util.ArrayList;

public class ContactsUtils {
	public static final boolean DEBUG = true;
	
	// 在 CommonDataKinds.Phone.IS_PRIMARY 字段支持的API中，获取到对应为数组第一个的才是默认电话号码。 
	public static ArrayList<String> getPhoneNumber(Context context, long contactId) {
		// Collects a contact's phone numbers by CONTACT_ID. A row whose IS_PRIMARY is 1 is
		// inserted at index 0 and the others are appended. For example, rows A(0), B(1), C(0) give
		// [B, A, C]. A null cursor or a contact with no rows gives an empty list.
		ArrayList<String> phones = new ArrayList<String>(1);
        Cursor c = context.getContentResolver().query(
        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
            new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,  ContactsContract.CommonDataKinds.Phone.IS_PRIMARY},
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
        if (c != null) {
        	try { 		
		    	c.move(-1);
	            while (c.moveToNext()) {
	                String number = c.getString(0);
	                boolean isDefaultNumber = false;
	                if (c.getInt(1) == 1) {
	                	isDefaultNumber = true;
	                }
	                if (isDefaultNumber) {
	                	phones.add(0, number);
	                } else {
	                	phones.add(number);
	                }
	            }
        	} catch (Error e) {
        		e.printStackTrace();
        	} finally {
        		c.close();
        	}
        }
	
		return phones;
	}

	/**
	 * The number is put after "tel:" without encoding. ACTION_DIAL only fills in the dialer and
	 * does not place the call. No flags are added, so starting from a non-Activity context needs
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void dial(Context context, String phoneNumber) {
		Uri uri = Uri.parse("tel:" + phoneNumber);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		context.startActivity(intent);
	}

	public static void editContact(Context context, long contactId) {
		Intent intent = new Intent(Intent.ACTION_EDIT);  
        intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		context.startActivity(intent);
	}
	
	/**
	 * The contact's own URI and the _ID selection both name the same id. The number of deleted
	 * rows is not returned.
	 */
	public static void deleteContact(Context context, long contactId) {
		context.getContentResolver().delete(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                ContactsContract.Contacts._ID + "=" + contactId, null);

	}
	
	public static void createContact(Context context) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        context.startActivity(intent);
	}

	public static void viewContact(Context context, long contactId) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		context.startActivity(intent); 
	}

	/**
	 * 判断字符是否字母 A~Z, a~z
	 */
	public static boolean is26Letter(char c) {
		// Only ASCII letters count, so accented or other non-ASCII letters return false.
		if (c >= 'A' && c <= 'Z') {
			return true;
		} else if (c >= 'a' && c <= 'z') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the ASCII digits '0' to '9' count. Other Unicode digits return false.
	 */
	public static boolean isNumber(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Projection for getPerson. The person id is column 0 and is read with getLong(0).
	 */
	private static final String[] CONTACT_QUERY_PROJECTION = new String[] {
		Contacts.Phones.PERSON_ID,//0
	};
	
	/***
	 * 获取联系人信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getContactById(Context context, long id) {
		// Queries the single-contact URI, adds an _ID = id selection and uses a null projection,
		// so all columns are returned. The caller closes the cursor.
		Cursor cursor = context.getContentResolver().query(
        		ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
        		null,
                ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                new String[] { id + "" }, null);
		return cursor;
	}
	/***
	 * 获取联系人电话信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getPhoneById(Context context, long id) {
		// Returns every phone row of the contact with all columns. The id is passed as a bound
		// argument, not concatenated.
		Cursor pCur = context.getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
            new String[] { id + "" }, null);
		return pCur;
	}
	/***
	 * 获取联系人邮箱信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getEmailById(Context context, long id) {
		// Same pattern as getPhoneById, but on the email table.
		Cursor emailCur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { id + "" }, null);
		return emailCur;
	}
	/***
	 * 获取联系人地址信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getAddressById(Context context, long id) {
		// Addresses live in the generic Data table, so rows are filtered by both the contact id
		// and the postal MIME type.
		String addrWhere = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?"  +" AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] addrWhereParams = new String[]{id + "",  ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		Cursor addrCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);  
		return addrCur;
	}
	/***
	 * 获取联系人组织信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getOrganizationById(Context context, long id) {
		// This query and the next four all filter the Data table by contact id plus one MIME type:
		// organization here, then IM, note, nickname and website.
		Cursor orgCur = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + " = ?"+" and " +ContactsContract.Data.MIMETYPE + " = ?",   
                new String[]{id + "", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},   
                null);
		return orgCur;
	}
	/***
	 * 获取联系人的即时产品信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getIMById(Context context, long id) {
		Cursor imCur = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + " = ?" +" and " +ContactsContract.Data.MIMETYPE + " = ?",   
                new String[]{id + "", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE},   
                null);
		return imCur;
	}
	/***
	 * 获取联系人的备注信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getReMarksById(Context context, long id) {
		Cursor remCur = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + " = ?" +" and " +ContactsContract.Data.MIMETYPE + " = ?",   
                new String[]{id + "", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},   
                null);
		return remCur;
	}
	/***
	 * 获取联系人的昵称信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getNickNameById(Context context, long id) {
		Cursor nickNameCur = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + " = ?" +" and " +ContactsContract.Data.MIMETYPE + " = ?",   
                new String[]{id + "", ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},   
                null);
		return nickNameCur;
	}
	/***
	 * 获取联系人的网络信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static Cursor getNetWorkById(Context context, long id) {
		Cursor netWorkCur = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + " = ?" +" and " +ContactsContract.Data.MIMETYPE + " = ?",   
                new String[]{id + "", ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},   
                null);
		return netWorkCur;
	}
	
	/**
	 * Returns -1 for a null or empty address, when nothing matches, and when the query throws.
	 * Otherwise it returns the person id of the first match. The address is URI-encoded into the
	 * filter path. The finally block closes the cursor on every path, including the early returns.
	 */
	public static long getPerson(String address) {
	    long person = -1;
	    if (TextUtils.isEmpty(address)) {
	        return person;
	    }
	    Cursor c = null;
	    try {
	        c = App.getApp().getContentResolver().query(Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(address)),
	                CONTACT_QUERY_PROJECTION, null, null, null);
	        if (c != null && c.moveToFirst()) {
	        	person = c.getLong(0);
	        	return person;
	        }
	    } catch (Exception e) {
	        Log.e(e.getMessage());
	        return person;
		} finally {
	    	if (c != null) {
	    		c.close();				
			}
	    }
	    return person;
	}

	
}
