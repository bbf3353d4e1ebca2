/*
 * Exercises the bottom-navigation tabs of the notifications screen against the local school
 * service: agenda, attendance, marks, calendar, and the dialogs shown when an account is refused a
 * tab. The tab helper logs in, opens an account, taps a tab and waits until the container holds
 * the expected fragment with its view. It stores the opened screen in the inbox field, which
 * container and the calendar lookups read, so tab, or a test's own build of inbox, must run first.
 * Two tests install shadows that replace Robolectric's download request and WebView post.
 */
package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;

import hirondelle.date4j.DateTime;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The fixed screen size decides how many list rows are laid out, and Screens.texts and tapRow see
 * only the rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TabsTest {
    private L_V_N_A inbox;

    @BeforeClass
    public static void server() throws Exception {
        Screens.startServer();
    }

    /** Opens the account's notifications and taps the tab; returns what the container then shows. */
    private <T extends Fragment> T tab(String user, String password, String account, String tab, Class<T> shown) {
        inbox = Screens.openAccount(user, password, account);
        Screens.tapText(inbox.findViewById(R.id.bottom_navigation), tab);
        // Both parts are needed: the expected fragment may arrive through a later transaction, and
        // its view exists only once it has been created.
        Screens.waitFor(tab, () -> shown.isInstance(container()) && container().getView() != null);
        return shown.cast(container());
    }

    private Fragment container() {
        // On a refused tab this stays the notifications list fragment, which the refusal tests
        // rely on.
        return inbox.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String dialogTitle() {
        // Also requiring isShowing keeps a dialog that is no longer shown from counting.
        Screens.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * month is zero-based, as DatePicker takes it: (2026, 11, 14) asks for 14 December 2026.
     */
    private List<String> agendaOf(Frg_Agenda agenda, int year, int month, int day) {
        ((DatePicker) agenda.getView().findViewById(R.id.datePicker)).updateDate(year, month, day);
        // A condition that is true at once still idles the main looper one time, so the date
        // change is applied before the list is read.
        Screens.waitFor("the agenda", () -> true);
        View list = agenda.getView().findViewById(R.id.lst_agenda);
        // A list that is not visible reads as no entries, even if it still holds rows from an
        // earlier day.
        return list.getVisibility() == View.VISIBLE ? Screens.texts(list) : Arrays.asList();
    }

    /**
     * With this shadow the Download tap may save into any public folder; Robolectric's own request
     * shadow accepts standard folders only.
     */
    @Config(shadows = Screens.LegacyStorageRequest.class)
    @Test
    public void agendaShowsEverySubjectAndAssignmentOfThePickedDayAndDownloadsAnAttachment() {
        Frg_Agenda agenda = tab("omar", "pass123", "Login as Lina Account", "Agenda", Frg_Agenda.class);

        // 14 December 2026 has two subjects, each with its teacher line and its assignment line.
        List<String> texts = agendaOf(agenda, 2026, 11, 14);

        assertTrue(texts.containsAll(Arrays.asList("Mathematics", "By: Mr. Karim", "Exercises 1 to 5, page 40",
                "Science", "By: Ms. Dana", "Read chapter 3")));
        Screens.tapText(agenda.getView(), "Download");
        // lastDownload reads the newest request in the shadow DownloadManager, so this proves the
        // tap queued this file's address.
        assertEquals("http://school-portal.example/files/worksheet.txt", Screens.lastDownload(inbox));

        // a single subject after a day of two: its headers and all its assignments and attachments
        assertEquals(new TreeSet<>(Arrays.asList("History", "By: Mr. Fadi", "Read pages 10 to 12", "Answer the map questions", "Download")),
                new TreeSet<>(agendaOf(agenda, 2027, 0, 6)));
    }

    @Test
    public void agendaMatchesUnpaddedDatesShowsASingleSubjectAndSaysWhenADayIsEmpty() {
        Frg_Agenda agenda = tab("omar", "pass123", "Login as Lina Account", "Agenda", Frg_Agenda.class);

        // Comparing as sets ignores row order and repeated texts; (2027, 0, 5) is 5 January 2027,
        // a date whose day and month are single digits.
        assertEquals(new TreeSet<>(Arrays.asList("English", "By: Mrs. Rana", "Write a page about your holiday")),
                new TreeSet<>(agendaOf(agenda, 2027, 0, 5)));
        // 16 December 2026 gives an empty list, because the hidden list counts as empty, and the
        // empty-day text below must be visible instead.
        assertEquals(Arrays.asList(), agendaOf(agenda, 2026, 11, 16));
        assertEquals(View.VISIBLE, agenda.getView().findViewById(R.id.txtNullHW).getVisibility());
    }

    @Test
    public void attendanceShowsTheCountAndEachAbsenceWithItsWeekday() {
        Frg_Attendance attendance = tab("omar", "pass123", "Login as Lina Account", "Attendance", Frg_Attendance.class);

        assertEquals("2", ((TextView) attendance.getView().findViewById(R.id.txtNbrAbs)).getText().toString());
        // The expected date texts end with a space, and texts compares whole strings, so that
        // space must be on screen too; the rows are polled for, unlike the count.
        Screens.waitFor("the absences", () -> Screens.texts(attendance.getView()).containsAll(Arrays.asList(
                "Tuesday 3, November 2026 ", "Sick", "Friday 20, November 2026 ", "Family trip")));
    }

    @Test
    public void attendanceWithoutAbsenceDaysShowsTheCount() {
        Frg_Attendance attendance = tab("sara", "pass456", "Login as Sara Account", "Attendance", Frg_Attendance.class);

        assertEquals("0", ((TextView) attendance.getView().findViewById(R.id.txtNbrAbs)).getText().toString());
    }

    /** Records what a WebView is given to post, which Robolectric's own shadow drops. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both fields stay null until postUrl is called; the test reads them through
         * Shadow.extract.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded with the platform default charset; the expected form text is plain ASCII, so
            // the result is the same in any common charset.
            postedData = new String(postData);
        }
    }

    @Config(shadows = PostRecordingWebView.class)
    @Test
    public void marksPostsTheStudentsLoginToTheMarksPage() {
        Frg_Marks marks = tab("omar", "pass123", "Login as Lina Account", "Marks", Frg_Marks.class);

        // This cast works only because the test's Config installs PostRecordingWebView as the
        // WebView shadow.
        PostRecordingWebView web = Shadow.extract(marks.getView().findViewById(R.id.webMarks));
        assertEquals("http://school-portal.example/MyWebService.asmx/GetStudentMarks", web.postedUrl);
        // The whole string is compared, so field order and the absence of encoding both matter.
        assertEquals("SchoolID=1&UserID=101&UserName=omar&Password=pass123", web.postedData);
    }

    @Test
    public void calendarMarksEventDaysAcrossMonthEndsAndOpensThePickedDaysEvent() {
        tab("omar", "pass123", "Login as Lina Account", "Calendar", Frg_Calendar.class);
        // The calendar is found by id in the screen's fragment manager and may appear after the
        // tab's fragment, so it is polled for separately.
        Screens.waitFor("the calendar", () -> inbox.getSupportFragmentManager().findFragmentById(R.id.calendar1) != null);
        CaldroidFragment calendar = (CaldroidFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.calendar1);

        Set<String> marked = new TreeSet<>();
        // Each key of the background map is a day that has a background set; formatting it as
        // YYYY-MM-DD lets the set compare as text.
        for (DateTime day : calendar.getBackgroundForDateTimeMap().keySet()) {
            marked.add(day.format("YYYY-MM-DD"));
        }
        // The expected days include a run from 7 to 11 December and cross both a month end and a
        // year end, from 30 December 2026 to 2 January 2027.
        assertEquals(new TreeSet<>(Arrays.asList("2026-12-07", "2026-12-08", "2026-12-09", "2026-12-10", "2026-12-11",
                "2026-12-18", "2026-12-30", "2026-12-31", "2027-01-01", "2027-01-02")), marked);

        // Calling the listener directly stands in for a tap on 1 January 2027 (month 0); the
        // container's view must then list that day's event.
        calendar.getCaldroidListener().onSelectDate(date(2027, 0, 1), null);
        View events = container().getView();
        assertFalse(Screens.texts(events).contains("No Events"));
        Screens.tapText(events, "Winter Fair");
        // startedFrom polls until the screen starts another activity and returns that intent
        // without building the activity.
        Intent details = Screens.startedFrom(inbox);
        assertEquals(E_D_A.class.getName(), details.getComponent().getClassName());
        assertEquals("Winter Fair", details.getStringExtra("event_title"));

        // 29 December 2026 (month 11) is not marked, so the same view that was kept from before
        // must now show No Events.
        calendar.getCaldroidListener().onSelectDate(date(2026, 11, 29), null);
        assertTrue(Screens.texts(events).contains("No Events"));
    }

    @Test
    public void theCalendarOfASchoolRecordWithoutTopicsStillMarksItsEvents() throws Exception {
        M_S_A accounts = Screens.follow(Screens.login("omar", "pass123"), M_S_A.class);
        Screens.tapRow((ListView) accounts.findViewById(R.id.lst_main), "Login as Lina Account");
        // The intent is taken before it is built so that its schoolInf JSON can be edited;
        // removing Topics runs the calendar without that key.
        Intent intent = Screens.startedFrom(accounts);
        JSONObject school = new JSONObject(intent.getStringExtra("schoolInf"));
        school.remove("Topics");
        inbox = Robolectric.buildActivity(L_V_N_A.class, intent.putExtra("schoolInf", school.toString())).setup().get();

        Screens.tapText(inbox.findViewById(R.id.bottom_navigation), "Calendar");
        Screens.waitFor("the calendar", () -> inbox.getSupportFragmentManager().findFragmentById(R.id.calendar1) != null);
        CaldroidFragment calendar = (CaldroidFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // Ten is the number of marked days the test above expects with the full record.
        assertEquals(10, calendar.getBackgroundForDateTimeMap().size());
    }

    @Test
    public void aCalendarAnswerOfNoEventsLeavesTheNotificationsShown() {
        // The tab never replaces the notifications list here, and the helper accepts that because
        // the list is already in the container.
        tab("sara", "pass456", "Login as Sara Account", "Calendar", Frg_list_notification.class);

        // The failure shows only as a toast, which is polled for while the background request
        // finishes.
        Screens.waitFor("the failure", () -> "Could not load the data, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(container() instanceof Frg_list_notification);
    }

    static Date date(int year, int month, int day) {
        // GregorianCalendar months are zero-based and the time is local midnight, so the numbers
        // read the same way as in agendaOf.
        return new GregorianCalendar(year, month, day).getTime();
    }

    @Test
    public void studentTabsAreRefusedToOtherAccounts() {
        // The parent account is refused a student tab, so the container keeps the notifications
        // list and a dialog is opened.
        tab("omar", "pass123", "Login Parent: Omar Account", "Agenda", Frg_list_notification.class);

        assertEquals("For Students Only", dialogTitle());
    }

    @Test
    public void aMinusOneAnswerSaysNotAvailable() {
        // For this account the service answers the agenda with -1, which the screen shows as a
        // dialog instead of a tab.
        tab("sara", "pass456", "Login as Sara Account", "Agenda", Frg_list_notification.class);

        assertEquals("Not Available", dialogTitle());
    }
}
