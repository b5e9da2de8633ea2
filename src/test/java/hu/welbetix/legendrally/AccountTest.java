/*
 * Drives the login screen under Robolectric. Each test fills EditText fields and clicks the login
 * or sign-up button. It then checks either the next started activity and the saved preferences, or
 * the message that was shown. Tests that need replies call startBackend first and read or change
 * the server's accounts through RallyBackend.state(). Replies arrive asynchronously, so results
 * are awaited with waitFor before they are asserted.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import hu.welbetix.legendrally.activities.LoginActivity;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.stub.RallyBackend;
import hu.welbetix.legendrally.stub.RallyState;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

/**
 * Login and sign-up tabs of the login screen, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Rebuilt by openLogin, so each scenario works on a fresh, fully set-up screen.
     */
    private LoginActivity login;

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void assertSignedInAs(String email, String teamName) throws InterruptedException {
        // peek waits without consuming the intent; getNextStartedActivity then consumes it to
        // check the target.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertEquals(email, prefs.getString("email", ""));
        assertEquals(teamName, prefs.getString("teamName", ""));
        // The device id saved on the phone must also be registered on the server's account.
        assertTrue(RallyBackend.state().accountByEmail(email).deviceIds.contains(prefs.getString("deviceId", "")));
    }

    @Test
    public void loginStoresTheAccountAndOpensMain() throws Exception {
        startBackend();
        openLogin();
        type(R.id.etLoginEmail, "pilot@rally.hu");
        type(R.id.etLoginPassword, "rally1234");
        login.findViewById(R.id.btnLogin).performClick();
        assertSignedInAs("pilot@rally.hu", "Budai Vándorok");
    }

    @Test
    public void loginErrors() throws Exception {
        // With the stand-in down no reply arrives at all.
        openLogin();
        type(R.id.etLoginEmail, "pilot@rally.hu");
        type(R.id.etLoginPassword, "rally1234");
        login.findViewById(R.id.btnLogin).performClick();
        // Without a server the request fails, and the screen reports a connection error in a
        // dialog.
        assertEquals(login.getString(R.string.msg_connection_error), waitForDialogMessage());

        startBackend();
        openLogin();
        type(R.id.etLoginEmail, "pilot@rally.hu");
        type(R.id.etLoginPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.getString(R.string.login_403).equals(dialogMessage()));
        // A refused login must not open the main screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    private void fillSignUp(String email, String name) {
        type(R.id.etSignupEmail, email);
        type(R.id.etSignupPassword, "password1");
        type(R.id.etSignupPasswordAgain, "password1");
        type(R.id.etSignupName, name);
        type(R.id.etSignupNickname, "Gabi");
        type(R.id.etSignupTeamName, "Újpesti Farkasok");
        type(R.id.etSignupPhoneNumber, "+36201234567");
    }

    @Test
    public void signUpRegistersTheTeamAndOpensMain() throws Exception {
        startBackend();
        openLogin();
        fillSignUp("gabor@rally.hu", "Tóth Gábor");
        login.findViewById(R.id.btnSignUp).performClick();
        assertSignedInAs("gabor@rally.hu", "Újpesti Farkasok");
        assertEquals("Tóth Gábor", RallyBackend.state().accountByEmail("gabor@rally.hu").name);
    }

    @Test
    public void signUpChecksFieldsInOrderThenShowsServerErrors() throws Exception {
        startBackend();
        // Taken before any sign-up so that later checks can prove no account was added.
        int accounts = RallyBackend.state().accounts().size();
        openLogin();

        fillSignUp("not-an-email", "Tóth Gábor");
        type(R.id.etSignupPassword, "short");
        login.findViewById(R.id.btnSignUp).performClick();
        // The email and the password are both invalid here, yet only the email message appears, so
        // the email is checked first.
        assertEquals(login.getString(R.string.msg_signup_email), ShadowToast.getTextOfLatestToast());

        fillSignUp("gabor@rally.hu", "Tóth Gábor");
        type(R.id.etSignupPasswordAgain, "password2");
        login.findViewById(R.id.btnSignUp).performClick();
        // Mismatched passwords are caught locally and reported as a toast.
        assertEquals(login.getString(R.string.msg_signup_passwords), ShadowToast.getTextOfLatestToast());

        fillSignUp("gabor@rally.hu", "Tóth Gábor");
        type(R.id.etSignupPhoneNumber, "06201234567");
        login.findViewById(R.id.btnSignUp).performClick();
        // A number written as 06… rather than +36… is refused by the phone check.
        assertEquals(login.getString(R.string.msg_signup_phone), ShadowToast.getTextOfLatestToast());
        // None of the three local failures created an account on the server.
        assertEquals(accounts, RallyBackend.state().accounts().size());

        // Three spaces pass the local length check, but the server refuses a blank name.
        fillSignUp("gabor@rally.hu", "   ");
        login.findViewById(R.id.btnSignUp).performClick();
        waitFor(() -> login.getString(R.string.signup_400).equals(dialogMessage()));

        fillSignUp("pilot@rally.hu", "Tóth Gábor");
        login.findViewById(R.id.btnSignUp).performClick();
        waitFor(() -> login.getString(R.string.signup_409).equals(dialogMessage()));
        // Neither server refusal added an account or opened another screen.
        assertEquals(accounts, RallyBackend.state().accounts().size());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // Setting emptyReplyStatus to 500 changes the server's replies, and the screen then shows
        // the generic connection error.
        RallyBackend.state().emptyReplyStatus = 500;
        fillSignUp("gabor@rally.hu", "Tóth Gábor");
        login.findViewById(R.id.btnSignUp).performClick();
        waitFor(() -> login.getString(R.string.msg_connection_error).equals(dialogMessage()));
    }
}
