/*
 * Stand-in for Leadbolt's notification-ad SDK: the one call that the app makes. It does nothing.
 */
package com.Leadbolt;

import android.app.Activity;

public class AdController {

    public AdController(Activity activity) {
    }

    public void loadNotification() {
    }
}
