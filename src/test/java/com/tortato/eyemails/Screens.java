package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import schoolservice.SchoolServer;

/** Test helpers: the school service replacement, waiting for background work, following intents. */
final class Screens {
    private Screens() {
    }

    static void startServer() throws Exception {
        SchoolServer.start();
    }

    /** Runs the main looper until the condition holds, while AsyncTasks and image loads go on. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in on the launcher screen. */
    static L_A_A login(String userName, String password) {
        L_A_A login = Robolectric.buildActivity(L_A_A.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserName)).setText(userName);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Taps the list row that shows the text. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no row shows " + text + ": " + texts(list));
    }

    /** Taps the view that shows the text (a drawer item, a tab, a row's title), as a finger would. */
    static void tapText(View root, String text) {
        waitFor(text + " on the screen", () -> find(root, text) != null);
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs in and opens the notifications screen of the account with the label. */
    static L_V_N_A openAccount(String userName, String password, String label) {
        M_S_A accounts = follow(login(userName, password), M_S_A.class);
        tapRow((ListView) accounts.findViewById(R.id.lst_main), label);
        return follow(accounts, L_V_N_A.class);
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent startedFrom(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor("an activity started from " + activity, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the given one started, as the system would. */
    static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        Intent intent = startedFrom(activity);
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Download requests as Android makes them for an app that targets SDK 25, whose storage stays
     * legacy: any public folder may take a download. Robolectric's shadow allows standard ones only.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            return request.setDestinationUri(Uri.fromFile(new File(dir, subPath)));
        }
    }

    /** The address of the newest download request. */
    static String lastDownload(Context context) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri().toString();
    }

    /** The texts of all TextViews below the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
