package com.midevan.sms.fake.pro;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for tabs: Robolectric's own shadows keep tabs in a TabHost outside the window,
 * so these let the platform's tab code run and the layout's TabHost show its tabs. They are listed
 * in robolectric.properties.
 */
public class TabShadows {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowTabActivity {
        @RealObject TabActivity activity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            return reflector(TabActivityReflector.class, activity).getTabHost();
        }

        @Implementation
        @Override
        protected TabWidget getTabWidget() {
            return reflector(TabActivityReflector.class, activity).getTabWidget();
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }
}
