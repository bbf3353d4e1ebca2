/*
 * Opens the first account's notifications screen L_V_N_A before every test and checks its rows,
 * the viewer each row opens, paging at the list's end, pull-to-refresh, the drawer and the back
 * key. The first page holds four rows; scrolling to the last row loads further pages, each with a
 * progress dialog, until the service answers "-1", ten rows in all. The row and tap helpers scroll
 * a position into view and wait, because the ListView only keeps views for visible rows.
 */
package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private static final String FILES = "http://notify-host.example/files/";
    private L_V_N_A inbox;
    private ListView list;

    @BeforeClass
    public static void server() throws Exception {
        Screens.startServer();
    }

    @Before
    public void openTheStudentsInbox() {
        // Runs before each test, so every test starts from a freshly loaded first page.
        inbox = Screens.openAccount("omar", "pass123", "Login as Lina Account");
        list = (ListView) inbox.findViewById(R.id.listNotification);
    }

    private View row(int position) {
        list.setSelection(position);
        Screens.waitFor("row " + position, () -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // Children are indexed from the first visible row: with rows 2 to 5 on screen, position 3
        // is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tap(int position) {
        // Triggers the list's item click listener as a tap on that row would.
        list.performItemClick(row(position), position, position);
    }

    @Test
    public void showsTextImageGalleryAndFileRows() {
        assertEquals("Welcome back! The timetable is on www.cedarhill.example",
                ((TextView) row(0).findViewById(R.id.txtMessage)).getText().toString());
        assertEquals("The new library", ((TextView) row(1).findViewById(R.id.txtImageCaption)).getText().toString());
        assertEquals(3, ((Gallery) row(2).findViewById(R.id.img_gallery)).getCount());
        assertEquals("Exam timetable", ((TextView) row(3).findViewById(R.id.txtFileDescription)).getText().toString());
        // The file row also shows its date text, here in day/month/year hour:minute form.
        assertEquals("14/12/2026 10:00", ((TextView) row(3).findViewById(R.id.txtDate)).getText().toString());
    }

    @Test
    public void tappingAnImageAGalleryPictureOrAFileOpensTheViewer() throws Exception {
        tap(1);
        Intent image = Screens.startedFrom(inbox);
        assertEquals(W_I_X.class.getName(), image.getComponent().getClassName());
        assertEquals(FILES + "photo1.png", image.getStringExtra("url"));
        // The type extra tells the viewer an image from a file.
        assertEquals("image", image.getStringExtra("type"));

        Gallery gallery = (Gallery) row(2).findViewById(R.id.img_gallery);
        gallery.setSelection(1);
        Screens.waitFor("the second picture", () -> gallery.getSelectedView() != null);
        gallery.performItemClick(gallery.getSelectedView(), 1, 1);
        assertEquals(FILES + "photo2.png", Screens.startedFrom(inbox).getStringExtra("url"));

        tap(3);
        Intent file = Screens.startedFrom(inbox);
        assertEquals(FILES + "timetable.txt", file.getStringExtra("url"));
        assertEquals("file", file.getStringExtra("type"));
        assertEquals("Login as Lina Account", file.getStringExtra("label"));
        // A file tap also hands over the account label, the four notification records of the first
        // page and the school record.
        assertEquals(4, new JSONObject(file.getStringExtra("notifications")).getJSONArray("Recordes").length());
        assertEquals("Cedar Hill School", new JSONObject(file.getStringExtra("schoolInf")).getString("SchoolName"));
    }

    @Test
    public void reachingTheEndLoadsMorePagesUntilTheServiceAnswersMinusOne() {
        // Each further request shows one dialog, so three more means pages 2 and 3 plus the
        // request answered with "-1".
        int dialogs = ShadowDialog.getShownDialogs().size() + 3; // pages 2, 3 and the -1 after them
        Screens.waitFor("all pages", () -> {
            // Scrolling to the last row on each check keeps asking for the next page until all ten
            // rows are in and the last dialog is closed.
            list.setSelection(list.getCount() - 1);
            return list.getCount() == 10 && ShadowDialog.getShownDialogs().size() == dialogs
                    && !ShadowDialog.getLatestDialog().isShowing();
        });
        assertTrue(Screens.texts(list).contains("The winter term starts on Monday."));

        list.setSelection(0);
        list.setSelection(9);
        Screens.waitFor("the list to settle", () -> list.getLastVisiblePosition() == 9);
        // After "-1", reaching the end again asks for nothing more, so the dialog count stays
        // unchanged.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** Shows the row at once, as a scroll does, without letting background work report back. */
    private void showNow(int position) {
        list.setSelection(position);
        // Measuring and laying out by hand updates the visible rows at once, so the list's end is
        // reached again before the pending page request can finish.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void theLastRowShownAgainWhileAPageLoadsAsksForItOnce() {
        int dialogs = ShadowDialog.getShownDialogs().size();
        showNow(3);
        showNow(0);
        showNow(3);
        // Row 3 is the last of the first page; reaching it twice while its request is pending
        // shows only one dialog.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        Screens.waitFor("all pages", () -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() == 10 && !ShadowDialog.getLatestDialog().isShowing();
        });
        // Row 9 exists only once pages 2 and 3 have both loaded.
        assertEquals("The winter term starts on Monday.", ((TextView) row(9).findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void pullingDownReloadsTheFirstPage() throws Exception {
        Screens.waitFor("a second page", () -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() > 4;
        });
        list.setSelection(0);
        Screens.waitFor("the top", () -> list.getFirstVisiblePosition() == 0);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) inbox.findViewById(R.id.swipeContainer);
        long time = SystemClock.uptimeMillis();
        // A drag from y 20 to 400 at x 160, one event every 10 ms: a down, two moves and an up,
        // pulling the list down by 380 pixels from its top.
        float[] ys = {20, 40, 200, 400};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, 160, ys[i], 0));
        }

        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation never ends; when it does, the
        // layout notifies its listener, as here
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // The refresh replaces the longer list with the four rows of the first page and stops the
        // spinner.
        Screens.waitFor("the first page again", () -> list.getCount() == 4 && !swipe.isRefreshing());
    }

    @Test
    public void theDrawerShowsTheSchoolItsTopicsAndSocialLinks() throws Exception {
        NavigationView nav = (NavigationView) inbox.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // The topic items may appear after the screen opens, so the test waits for all three.
        Screens.waitFor("the topics", () -> menu.size() == 3);
        assertTrue(Screens.texts(nav.getHeaderView(0)).contains("http://www.cedarhill.example"));

        ViewGroup social = (ViewGroup) inbox.findViewById(R.id.linear);
        // Two social links; the second opens its address through ACTION_VIEW.
        assertEquals(2, social.getChildCount());
        social.getChildAt(1).performClick();
        Intent link = Screens.startedFrom(inbox);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://twitter.example/cedarhill", link.getDataString());

        Screens.tapText(nav, "Our Staff");
        Intent topic = Screens.startedFrom(inbox);
        assertEquals(S_L_I_A.class.getName(), topic.getComponent().getClassName());
        assertEquals("About Us", topic.getStringExtra("TopicName"));
        assertEquals("Our Staff", new JSONObject(topic.getStringExtra("Text_Topic")).getString("Title_Topic"));
        // Picking a topic also closes the drawer.
        assertFalse(((android.support.v4.widget.DrawerLayout) inbox.findViewById(R.id.drawer_layout)).isDrawerOpen(nav));
    }

    @Test
    public void backReturnsToTheAccountsList() {
        inbox.onBackPressed();

        M_S_A accounts = Screens.follow(inbox, M_S_A.class);
        // Five rows: two school titles and three accounts.
        assertEquals(5, ((ListView) accounts.findViewById(R.id.lst_main)).getCount());
    }
}
