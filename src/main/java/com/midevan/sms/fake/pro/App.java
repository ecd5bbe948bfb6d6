/*
 * Stores the Application instance in a static field at startup, runs AdUtils.initSecretKey on the
 * main thread, then hands the remaining setup to one background thread.
 */
package com.midevan.sms.fake.pro;

import android.app.Application;

import com.midevan.sms.fake.pro.ad.AdUtils;
import com.midevan.sms.fake.pro.pref.Prefer;
import com.midevan.sms.fake.pro.promote.Umeng;
import com.midevan.sms.fake.pro.trans.CoreService;

public class App extends Application {
    private static Application sApp;

    private void setApp(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getApp returns null until this line runs.
        setApp(this);
        AdUtils.initSecretKey();
        asyncInit();
    }

    private void asyncInit() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Prefer.init();
                AdUtils.checkMe();
                CoreService.startReload();
                Umeng.onApplicationCreate();
            }

        });

        // Minimum priority keeps this setup from competing with the UI thread, and onCreate
        // returns without waiting for it.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
