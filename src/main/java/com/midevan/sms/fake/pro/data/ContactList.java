/*
 * Builds contact lists from number collections or a comma/semicolon-separated string, each number
 * resolved to a display name through a contacts lookup. Lists can be flattened back to a
 * comma-joined, deduplicated number string, the form that the string-based factory reads back.
 */
package com.midevan.sms.fake.pro.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactList extends ArrayList<Contact> {
	
	public static ContactList getByNumbers(Iterable<String> numbers) {
		ContactList list = new ContactList();
		for(String number : numbers) {
			if(TextUtils.isEmpty(number))
				continue;
			Contact c = new Contact(number, null);
			list.add(c);
		}
		return list;
	}

	/**
	 * Pairs numbers and names by index, so names must hold at least as many entries as numbers. An
	 * empty name makes the Contact constructor look the name up.
	 */
	public static ContactList getByNumbers(List<String> numbers, List<String> names) {
		ContactList list = new ContactList();
		int num = numbers.size();
		for(int i = 0; i < num; i++) {
			String number = numbers.get(i);
			String name = names.get(i);
			if(TextUtils.isEmpty(number))
				continue;
			Contact c = new Contact(number, name);
			list.add(c);
		}
		return list;
	}

	public String getNamesText() {
		StringBuilder sb = new StringBuilder();
		for(Contact c : this) {
			String name = c.getName();
			if(TextUtils.isEmpty(name))
				continue;
			sb.append(name).append(", ");
		}
		// Each name is followed by ", ", so removing the last two characters drops the final
		// separator; an empty builder is left unchanged.
		int len = sb.length();
		if(len > 1)
			sb.delete(len - 2, len);
		return sb.toString();
	}

	public String serialize() {
		String[] nums = getNumbers();
		return TextUtils.join(",", nums);
	}

	/**
	 * Skips empty numbers and keeps only the first of any repeated number, preserving order.
	 */
	public String[] getNumbers() {
		List<String> nums = new ArrayList<String>();
		for(Contact c : this) {
			String num = c.getNumber();
			if(TextUtils.isEmpty(num))
				continue;
			if(!nums.contains(num)) {
				nums.add(num);
			}
		}
		return nums.toArray(new String[nums.size()]);
	}
	
	/**
	 * @param numbers split with ',' or ';'.
	 * @param max stop after adding the entry at this index
	 */
	public static ContactList getByNumbers(String numbers, int max) {
		// Entries are counted by their position in the split array, and empty entries skip the
		// break check. For "a,,b,c" with max 1: "a" is added, index 1 is skipped, "b" at index 2
		// is added and the loop stops.
		ContactList list = new ContactList();
		if(TextUtils.isEmpty(numbers))
			return list;
		numbers = numbers.replace(';', ',');
		String[] nums = numbers.split(",");
		for(int i = 0; i < nums.length; i++) {
			if(TextUtils.isEmpty(nums[i]))
				continue;
			Contact c = new Contact(nums[i], null);
			list.add(c);
			if(i >= max)
				break;
		}
		return list;
	}

}
