/*
 * Reaches the topic, events calendar, event details and viewer screens through taps from a
 * logged-in inbox, with Screens following each started activity, and checks what each screen shows
 * and which screen each tap opens. The helpers chain: topic opens a topic from the inbox drawer,
 * eventsCalendar opens the calendar from a topic's drawer, and eventOn picks a day on that
 * calendar and opens its event. Two tests build a screen directly from hand-written extras to
 * cover a topic and an event with no rows. The viewer tests run with Screens.LegacyStorageRequest
 * as an extra shadow and read back the address that was downloaded.
 */
package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The topic, events calendar, event details and viewer screens, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private static final String FILES = "http://school-portal.example/files/";

    @BeforeClass
    public static void server() throws Exception {
        Screens.startServer();
    }

    /**
     * Reads a TextView's current text as a String for comparison.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the student's notifications and the topic with the title from the drawer. */
    private static S_L_I_A topic(String title) {
        L_V_N_A inbox = Screens.openAccount("omar", "pass123", "Login as Lina Account");
        // Tapping a drawer item by its text starts S_L_I_A, which follow then returns.
        Screens.tapText(inbox.findViewById(R.id.nav_view), title);
        return Screens.follow(inbox, S_L_I_A.class);
    }

    /** From a topic screen, the drawer's calendar item. */
    private static E_V_A_C eventsCalendar() {
        // The calendar item is reached from this topic's own drawer, not from the inbox.
        S_L_I_A topic = topic("School Calendar");
        Screens.tapText(topic.findViewById(R.id.nav_view), "School Calendar");
        return Screens.follow(topic, E_V_A_C.class);
    }

    /** Picks the day on the events calendar and taps its event. */
    private static E_D_A eventOn(E_V_A_C calendar, int year, int month, int day, String title) {
        CaldroidFragment caldroid = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // Calls the Caldroid listener directly with the chosen day, as a user's tap on that date
        // would, then expects the day's event title in the description field.
        caldroid.getCaldroidListener().onSelectDate(TabsTest.date(year, month, day), null);
        assertEquals(title, text(calendar, R.id.txtEventDescription));
        // Clicking the description opens E_D_A for that event.
        calendar.findViewById(R.id.txtEventDescription).performClick();
        return Screens.follow(calendar, E_D_A.class);
    }

    @Test
    public void aTopicShowsItsTextAndImageRowsAndTheImageOpensTheViewer() {
        S_L_I_A topic = topic("Our History");

        assertEquals("About Us", text(topic, R.id.txtTopicName));
        assertEquals("Our History", text(topic, R.id.txtTopicTitle));
        assertEquals("http://www.cedarhill.example", text(topic, R.id.txtSchoolLink));
        ListView rows = (ListView) topic.findViewById(R.id.listTopic);
        assertTrue(Screens.texts(rows).containsAll(Arrays.asList(
                "Founded in 1982, Cedar Hill has grown from 40 to 600 pupils. See www.cedarhill.example",
                "The main building in spring")));

        Screens.tapRow(rows, "Founded in 1982, Cedar Hill has grown from 40 to 600 pupils. See www.cedarhill.example");
        // A text row opens nothing; only the image row below starts the viewer.
        assertNull(shadowOf(topic).getNextStartedActivity());
        Screens.tapRow(rows, "The main building in spring");
        Intent image = Screens.startedFrom(topic);
        assertEquals(W_I_X.class.getName(), image.getComponent().getClassName());
        // The image address is the files location plus the image name from the topic row.
        assertEquals(FILES + "photo1.png", image.getStringExtra("url"));
    }

    @Test
    public void theTopicDrawersCalendarItemOpensTheSchoolsEvents() {
        E_V_A_C calendar = eventsCalendar();

        assertEquals("School Calendar", text(calendar, R.id.txtCal));
        CaldroidFragment caldroid = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // The calendar's background map holds one entry per marked date, ten here.
        assertEquals(10, caldroid.getBackgroundForDateTimeMap().size());
    }

    @Test
    public void theEventsCalendarOpensThePickedDaysEventAndItsDrawerLeadsToTopics() {
        E_V_A_C calendar = eventsCalendar();

        E_D_A details = eventOn(calendar, 2026, 11, 18, "Science Day");
        assertEquals("Science Day", text(details, R.id.eventTitle));

        NavigationView nav = (NavigationView) calendar.findViewById(R.id.nav_view);
        // The calendar's drawer also lists "Messages" besides the topics.
        assertTrue(Screens.texts(nav).contains("Messages"));
        Screens.tapText(nav, "Our Staff");
        S_L_I_A topic = Screens.follow(calendar, S_L_I_A.class);
        assertEquals("Our Staff", text(topic, R.id.txtTopicTitle));
        // this row carries istext alone, without isImage
        assertTrue(Screens.texts(topic.findViewById(R.id.listTopic)).contains("45 teachers and 12 assistants work at Cedar Hill."));
    }

    @Test
    public void aTopicWithoutRowsOpensWithItsTitleAndAnEmptyList() {
        // Text_Topic carries only Title_Topic, so the topic has a title but no rows.
        Intent intent = new Intent().putExtra("Text_Topic", "{\"Title_Topic\":\"Our Staff\"}")
                .putExtra("SchoolWebSite", "http://www.cedarhill.example").putExtra("title", "Cedar Hill School")
                .putExtra("TopicName", "About Us").putExtra("main_array", "{}");
        S_L_I_A topic = Robolectric.buildActivity(S_L_I_A.class, intent).setup().get();

        assertEquals("Our Staff", text(topic, R.id.txtTopicTitle));
        assertEquals(0, ((ListView) topic.findViewById(R.id.listTopic)).getCount());
    }

    @Test
    public void eventDetailsShowTheDatesAndRowsAndTheImageOpensTheViewer() {
        E_D_A details = eventOn(eventsCalendar(), 2026, 11, 31, "Winter Fair");

        assertEquals("Winter Fair", text(details, R.id.eventTitle));
        // startsWith leaves any text after the weekday, day, month and year unchecked.
        assertTrue(text(details, R.id.txtEventStart).startsWith("Wednesday, 30 12 2026"));
        assertTrue(text(details, R.id.txtEventEnd).startsWith("Saturday, 02 01 2027"));
        ListView rows = (ListView) details.findViewById(R.id.listEventDescription);
        assertTrue(Screens.texts(rows).containsAll(Arrays.asList(
                "Stalls, music and games in the main hall.", "Last year's fair")));

        Screens.tapRow(rows, "Last year's fair");
        // The event's image row opens the viewer with that image's address.
        assertEquals(FILES + "photo2.png", Screens.startedFrom(details).getStringExtra("url"));
    }

    @Test
    public void anEventWithoutRowsShowsItsTitleAndDates() {
        // The start and end use the "/Date(milliseconds)/" form, and there are no rows, so only
        // the title and dates appear.
        Intent intent = new Intent().putExtra("event_title", "Sports Day").putExtra("title", "Cedar Hill School")
                .putExtra("description", "{\"title\":\"Sports Day\",\"start\":\"/Date(1798621200000)/\",\"end\":\"/Date(1798902000000)/\"}");
        E_D_A details = Robolectric.buildActivity(E_D_A.class, intent).setup().get();

        assertEquals("Sports Day", text(details, R.id.eventTitle));
        assertTrue(text(details, R.id.txtEventStart).startsWith("Wednesday, 30 12 2026"));
        assertEquals(0, ((ListView) details.findViewById(R.id.listEventDescription)).getCount());
    }

    @Config(shadows = Screens.LegacyStorageRequest.class)
    @Test
    public void theViewerShowsAnImageAndSavesIt() {
        L_V_N_A inbox = Screens.openAccount("omar", "pass123", "Login as Lina Account");
        Screens.tapRow((ListView) inbox.findViewById(R.id.listNotification), "The new library");
        W_I_X viewer = Screens.follow(inbox, W_I_X.class);

        String address = "http://notify-host.example/files/photo1.png";
        // The viewer loads the image address straight into its WebView.
        assertEquals(address, shadowOf((WebView) viewer.findViewById(R.id.imgweb)).getLastLoadedUrl());
        shadowOf(viewer).clickMenuItem(R.id.itmSave);
        // The save item downloads the same address the viewer shows.
        assertEquals(address, Screens.lastDownload(viewer));
    }

    @Config(shadows = Screens.LegacyStorageRequest.class)
    @Test
    public void aFileIsDownloadedAndThenTheNotificationsComeBack() {
        L_V_N_A inbox = Screens.openAccount("omar", "pass123", "Login as Lina Account");
        ListView list = (ListView) inbox.findViewById(R.id.listNotification);
        // Scrolling first makes the file row at position 3 exist as a view before it is tapped.
        list.setSelection(3);
        Screens.waitFor("the file row", () -> list.getLastVisiblePosition() >= 3);
        Screens.tapRow(list, "Exam timetable");
        W_I_X viewer = Screens.follow(inbox, W_I_X.class);

        // For a file, the viewer downloads at once, without any menu action.
        assertEquals("http://notify-host.example/files/timetable.txt", Screens.lastDownload(viewer));
        WebView web = (WebView) viewer.findViewById(R.id.imgweb);
        // Robolectric loads no pages, so the test reports the load as finished itself; the viewer
        // then returns to the inbox.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        L_V_N_A back = Screens.follow(viewer, L_V_N_A.class);
        assertEquals("Login as Lina Account", back.getTitle().toString());
    }
}
