/*
 * Launches the app as the launcher would and prints its first screen, but asserts nothing, so it
 * fails only if startup throws. It starts the local school service, then builds the activity the
 * package manager names for launching, using that same launch intent. It prints the screen's title
 * and every shown TextView with its class name and hint.
 */
package com.tortato.eyemails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher would, with the school service replacement running, and prints
 * what its first screen shows: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Screens.startServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent only names the class, so it is loaded by name; asSubclass throws
        // unless the class is an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen " + launcher.getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is true only when the view and all its ancestors are visible, so text inside
        // hidden containers is left out.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // Stripping AppCompat prints an AppCompatEditText as EditText; the hint appears in
            // brackets only when the view has one.
            System.out.println("  " + view.getClass().getSimpleName().replace("AppCompat", "")
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : "") + " " + text.getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
