/*
 * Drives the login screen through Robolectric against the local school service, which is started
 * once for the class. The tests check four cases: the accounts list after a good login, the field
 * error for an empty password, the error dialog for a wrong password, and logout. Stored
 * credentials are checked by reading the app's private shared preferences.
 */
package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        // Login sends its request to this service, so it must run before any test; startServer
        // returns at once when a server already exists in this JVM.
        Screens.startServer();
    }

    private static SharedPreferences preferences() {
        // The tests read the stored credentials from this preferences file; with any other name,
        // every lookup would give null and the null checks would pass regardless.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
    }

    @Test
    public void loginListsThePersonsAccountsAndKeepsTheCredentials() {
        // follow waits until the login screen starts another activity, checks that it is the
        // accounts screen, and builds it from that intent.
        M_S_A accounts = Screens.follow(Screens.login("omar", "pass123"), M_S_A.class);

        ListView list = (ListView) accounts.findViewById(R.id.lst_main);
        assertEquals(5, list.getCount());
        assertTrue(Screens.texts(list).contains("Login Staff: Omar Account"));
        assertEquals("omar", preferences().getString("username", null));
        assertEquals("pass123", preferences().getString("password", null));
    }

    @Test
    public void anEmptyFieldIsRefusedAndNothingIsSent() {
        L_A_A login = Screens.login("omar", "");

        EditText password = (EditText) login.findViewById(R.id.txtPassword);
        assertEquals("Enter your password", password.getError().toString());
        // Together with the next line, this shows the empty field stopped the login before
        // anything else happened: no dialog opened and no screen started.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndStoresNothing() {
        Screens.login("omar", "wrong");

        // The answer comes from a background request, so the main looper is idled until an alert
        // with this message appears, for at most 20 seconds.
        Screens.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Wrong user name or password".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(preferences().getString("username", null));
    }

    @Test
    public void logoutForgetsTheCredentialsAndShowsTheLoginScreen() {
        M_S_A accounts = Screens.follow(Screens.login("omar", "pass123"), M_S_A.class);

        // Logout is a menu action; follow then requires that it starts the login screen again.
        shadowOf(accounts).clickMenuItem(R.id.action_logout);

        Screens.follow(accounts, L_A_A.class);
        assertNull(preferences().getString("username", null));
        assertNull(preferences().getString("password", null));
    }
}
