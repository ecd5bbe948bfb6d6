/*
 * Maps touch coordinates on a ListView to an adapter position or to the visible row view, and
 * tests whether a point falls inside a view's hit rectangle.
 */
package com.midevan.sms.fake.pro.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class MotionUtils {

	/**
	 * pointToPosition returns an adapter position, but getChildAt indexes only the visible
	 * children, so the first visible position is subtracted. For example, a touch on position 12
	 * with position 10 first visible gives child 2. A miss or an off-screen index gives null.
	 */
	public static View getListItemView(ListView listView, MotionEvent e1) {
         int x = (int) e1.getX();
         int y = (int) e1.getY();
         int motionPosition = listView.pointToPosition(x, y);
         View item = listView.getChildAt(motionPosition-listView.getFirstVisiblePosition());
         
         return item;
	}
	//可用于Long Click
	public static View getListItemView(ListView listView, int position) {
        View item = listView.getChildAt(position-listView.getFirstVisiblePosition());
        return item;
	}

	public static int getListItemPosition(ListView listView, MotionEvent e1) {
	    int x = (int) e1.getX();
	    int y = (int) e1.getY();
	    int motionPosition = listView.pointToPosition(x, y);
	    return motionPosition;
	}

	/**
	 * getHitRect gives the child's bounds in its parent's coordinates, so x and y must be in that
	 * parent's space. A null child returns false.
	 */
	public static boolean isInRectArea(int x, int y, View child) {
		if (child == null) {
			return false;
		}
		
		Rect rect = new Rect();
		child.getHitRect(rect);
		return rect.contains(x, y);
	}

	public static boolean isInRectArea(MotionEvent e1, View child) {
		if (child == null || e1 == null) {
			return false;
		}
		int x = (int) e1.getX();
		int y = (int) e1.getY();
		Rect rect = new Rect();
		child.getHitRect(rect);
		return rect.contains(x, y);
	}
	
}
