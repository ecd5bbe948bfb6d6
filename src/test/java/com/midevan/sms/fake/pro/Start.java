/*
 * Launches the app's manifest launcher activity with the SMS and contacts stores registered
 * through AppHost.register, then prints every visible text on the screen and saves a 480 by 800
 * PNG of it under target.
 */
package com.midevan.sms.fake.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (mvn test -Dtest=Start): App from the manifest, the phone's SMS
 * store and contacts provider registered, then the launcher activity from the manifest's
 * MAIN/LAUNCHER intent. Prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.register();
        App app = (App) App.getApp();
        // The launcher is found as a phone finds it, from the manifest's launch intent, and is
        // then built from its class name so that the test names no activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppHost.waitFor(() -> true);
        Thread.sleep(300);
        AppHost.waitFor(() -> true);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getSimpleName());
        print(root);
        // The decor view is measured and laid out at exactly the bitmap's size before drawing;
        // without this it would have no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View view) {
        // An invisible view returns before its children are visited, so nothing inside a hidden
        // group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with some text are printed, in depth-first order, which is the order of
        // the views in the tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
