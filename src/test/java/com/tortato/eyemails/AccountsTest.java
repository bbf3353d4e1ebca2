/*
 * Drives the accounts list M_S_A through Robolectric, mostly by logging in through the Screens
 * helpers, and checks its rows, taps and back handling. Screens.startServer runs once before any
 * test in the class. Two tests build M_S_A directly from a hand-written "JSONarray" extra to cover
 * an empty answer and an account the service does not know. The last test turns System.exit into
 * an exception so the exit on the second back press can be checked without ending the test run.
 */
package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.security.Permission;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @BeforeClass
    public static void server() throws Exception {
        Screens.startServer();
    }

    /**
     * Each call logs in anew and returns the M_S_A that login opened, so tests do not share an
     * activity.
     */
    private static M_S_A accounts() {
        return Screens.follow(Screens.login("omar", "pass123"), M_S_A.class);
    }

    @Test
    public void eachSchoolGetsATitleRowAboveItsAccountsWithUnreadBadges() {
        ListView list = (ListView) accounts().findViewById(R.id.lst_main);

        assertEquals(Arrays.asList("Cedar Hill School", "Login as Lina Account", "3", "Login Parent: Omar Account",
                "Riverside Academy", "Login Staff: Omar Account", "1"), Screens.texts(list));
    }

    @Test
    public void aTitleRowOpensNothing() {
        M_S_A accounts = accounts();

        Screens.tapRow((ListView) accounts.findViewById(R.id.lst_main), "Riverside Academy");

        Screens.waitFor("the tap", () -> true);
        // getNextStartedActivity returns null when the tap started no activity.
        assertNull(shadowOf(accounts).getNextStartedActivity());
    }

    @Test
    public void pickingAnAccountOpensItsNotificationsWithItsSchool() {
        M_S_A accounts = accounts();
        Screens.tapRow((ListView) accounts.findViewById(R.id.lst_main), "Login as Lina Account");
        L_V_N_A inbox = Screens.follow(accounts, L_V_N_A.class);

        assertEquals("Login as Lina Account", inbox.getTitle().toString());
        ListView list = (ListView) inbox.findViewById(R.id.listNotification);
        assertTrue(Screens.texts(list).contains("Welcome back! The timetable is on www.cedarhill.example"));
        View header = ((NavigationView) inbox.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Cedar Hill School", ((TextView) header.findViewById(R.id.dr_txtSchool)).getText().toString());
    }

    @Test
    public void anAnswerWithoutAccountsShowsAnEmptyList() {
        // "{}" has no "Recordes" array, so the list has no rows at all, not even a school title.
        M_S_A accounts = Robolectric.buildActivity(M_S_A.class, new Intent().putExtra("JSONarray", "{}")).setup().get();

        assertEquals(0, ((ListView) accounts.findViewById(R.id.lst_main)).getCount());
    }

    @Test
    public void anAccountTheServiceDoesNotKnowStaysOnTheList() {
        // One account under the "Recordes" key with user id 999, which the service does not know.
        String record = "{\"Recordes\":[{\"SchoolID\":\"1\",\"SchoolName\":\"Cedar Hill School\",\"UserID\":\"999\","
                + "\"UserType\":\"Student\",\"UserFName\":\"Nour\",\"UnreadNotification\":\"0\"}]}";
        M_S_A accounts = Robolectric.buildActivity(M_S_A.class, new Intent().putExtra("JSONarray", record)).setup().get();

        Screens.tapRow((ListView) accounts.findViewById(R.id.lst_main), "Login as Nour Account");

        Screens.waitFor("the failure", () -> "Could not load the data, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The failed load leaves the user on the accounts list without starting any screen.
        assertNull(shadowOf(accounts).getNextStartedActivity());
    }

    @Test
    public void anAccountOfASchoolWithoutTopicsOpensItsNotifications() {
        L_V_N_A inbox = Screens.openAccount("sara", "pass456", "Login as Sara Account");

        assertTrue(Screens.texts(inbox.findViewById(R.id.listNotification)).contains("Riverside publishes no agenda, topics or events online."));
        // An empty menu means the drawer lists no topics for this school.
        assertEquals(0, ((NavigationView) inbox.findViewById(R.id.nav_view)).getMenu().size());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        M_S_A accounts = accounts();

        accounts.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(accounts.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // checkExit throws so System.exit(0) surfaces as a SecurityException carrying the status;
        // checkPermission is emptied so every other check, including restoring the old manager,
        // passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            accounts.onBackPressed();
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring in finally keeps the replacement from affecting later tests even when an
            // assertion fails.
            System.setSecurityManager(before);
        }
        assertTrue(accounts.isFinishing());
        assertTrue(shadowOf(accounts).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
