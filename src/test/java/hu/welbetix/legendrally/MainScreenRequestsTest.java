/*
 * Exercises MainActivity destinations that send requests to the local HTTPS backend. open() starts
 * the backend on 443, signs in a seed account, builds MainActivity and navigates to one
 * destination. The test then clicks buttons and polls the main looper, through waitFor, until the
 * resulting dialog, toast, preference or backend state appears. The main field is set by open()
 * and read by field() and register(). emptyReplies switches the backend, mid-test, to empty-bodied
 * error replies, so the following requests fail and their error texts can be checked.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.stub.RallyBackend;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

/**
 * The main screen's destinations that talk to the backend stand-in, opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRequestsTest extends AppTestBase {

    private MainActivity main;

    private void open(String email, int destination) throws Exception {
        startBackend();
        signIn(email);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavController navController = Navigation.findNavController(main, R.id.nav_host_fragment);
        // The destination's fragment is created only once the main looper is idled. Views such as
        // the settings fields can be found only after that.
        navController.navigate(destination);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    @Test
    public void teamSettingsLoadAndSave() throws Exception {
        open("pilot@rally.hu", R.id.nav_team_settings);
        // The settings are loaded asynchronously, so the test waits for the seed team name to
        // appear before it edits the fields.
        waitFor(() -> field(R.id.etSettingsTeamName).getText().toString().equals("Budai Vándorok"));
        assertEquals("Szabó Anna", field(R.id.etSettingsNavigatorName).getText().toString());

        field(R.id.etSettingsTeamName).setText("Budai Sasok");
        field(R.id.etSettingsPassword).setText("newpassword");
        field(R.id.etSettingsPasswordAgain).setText("newpassword");
        main.findViewById(R.id.btnSettingsSave).performClick();
        // After the success dialog, the new name and password are checked on the backend, and the
        // new name is checked in the drawer header.
        assertEquals(main.getString(R.string.msg_save_success), waitForDialogMessage());

        assertEquals("Budai Sasok", RallyBackend.state().accountByEmail("pilot@rally.hu").teamName);
        assertEquals("newpassword", RallyBackend.state().accountByEmail("pilot@rally.hu").password);
        TextView header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvNavHeaderTeamName);
        assertEquals("Budai Sasok", header.getText().toString());
    }

    /**
     * Lets the main screen's event sync end (it stores the pilot's event 2), then has the stand-in
     * answer every request with an empty-bodied 500.
     */
    private void emptyReplies() throws InterruptedException {
        waitFor(() -> DBManager.getInstance().getEvent(2, "pilot@rally.hu").getCount() == 1);
        RallyBackend.state().emptyReplyStatus = 500;
        // getLatestAlertDialog would otherwise still return a dialog from before the switch.
        // waitForDialogMessage would then match that old dialog instead of the error caused by the
        // empty replies.
        ShadowAlertDialog.reset();
    }

    @Test
    public void teamSettingsSaveAnsweredAfterLeavingAndEmptyErrors() throws Exception {
        open("pilot@rally.hu", R.id.nav_team_settings);
        waitFor(() -> field(R.id.etSettingsTeamName).getText().length() > 0);
        field(R.id.etSettingsTeamName).setText("Budai Sasok");
        main.findViewById(R.id.btnSettingsSave).performClick();
        NavController navController = Navigation.findNavController(main, R.id.nav_host_fragment);
        // The screen is left before the save reply arrives. The reply is still handled, and it
        // stores the new teamName in SharedPrefsManager.
        navController.popBackStack();
        waitFor(() -> "Budai Sasok".equals(SharedPrefsManager.getInstance().getString("teamName", "")));

        emptyReplies();
        navController.navigate(R.id.nav_team_settings);
        // The load error shown on opening the screen is compared as literal text, not as a string
        // resource.
        assertEquals("Hálózati hiba", waitForDialogMessage());
        // Cleared so that the wait below sees only the dialog for the failing save.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.btnSettingsSave).performClick();
        assertEquals(main.getString(R.string.msg_connection_error), waitForDialogMessage());
    }

    @Test
    public void teamSettingsRefusePasswordMismatch() throws Exception {
        open("pilot@rally.hu", R.id.nav_team_settings);
        waitFor(() -> field(R.id.etSettingsTeamName).getText().length() > 0);
        field(R.id.etSettingsTeamName).setText("Budai Sasok");
        field(R.id.etSettingsPassword).setText("newpassword");
        field(R.id.etSettingsPasswordAgain).setText("otherpassword");
        main.findViewById(R.id.btnSettingsSave).performClick();
        // The mismatch is reported by a toast, with no dialog. The sleep and the idle then give
        // any request time to arrive, so the unchanged team name on the backend shows that nothing
        // was sent.
        assertEquals(main.getString(R.string.msg_password_mismatch), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Budai Vándorok", RallyBackend.state().accountByEmail("pilot@rally.hu").teamName);
    }

    @Test
    public void emergencyEmailIsSentOrRefusedWhenEmpty() throws Exception {
        open("pilot@rally.hu", R.id.nav_emergency_email);
        main.findViewById(R.id.btnEmailSend).performClick();
        // With an empty message, the send is refused with a dialog. The backend's mail list stays
        // empty, as the size 1 checked later confirms.
        assertEquals(main.getString(R.string.msg_emergency_email_missing), waitForDialogMessage());

        ShadowAlertDialog.reset();
        field(R.id.etEmailMessage).setText("Defekt a 4-es ponton");
        main.findViewById(R.id.btnEmailSend).performClick();
        assertEquals(main.getString(R.string.msg_emergency_email_send_success), waitForDialogMessage());
        assertEquals("Defekt a 4-es ponton", RallyBackend.state().mails().get(0).message());
        assertEquals(1, RallyBackend.state().mails().size());

        // From here on, every reply is an empty-bodied 500, so the same send now ends in the
        // connection error message.
        emptyReplies();
        main.findViewById(R.id.btnEmailSend).performClick();
        assertEquals(main.getString(R.string.msg_connection_error), waitForDialogMessage());
    }

    private void register(String secret, boolean acceptPolicy) {
        // Clears older dialogs, so that both dialogMessage and waitForDialogMessage see only the
        // dialog caused by this click.
        ShadowAlertDialog.reset();
        ((EditText) main.findViewById(R.id.firstPinView)).setText(secret);
        ((CheckBox) main.findViewById(R.id.cbPolicy)).setChecked(acceptPolicy);
        main.findViewById(R.id.btnEventRegistration).performClick();
    }

    @Test
    public void eventRegistrationDownloadsTheEventAndOpensIt() throws Exception {
        open("pilot@rally.hu", R.id.eventRegistrationFragment);
        // With no speed limit on the backend event, the downloaded event row keeps speed_limit as
        // SQL NULL.
        RallyBackend.state().event(1).speedlimit = null;
        register("123456", true);
        String message = waitForDialogMessage();
        assertTrue(message, message.contains("Belvárosi Legenda Rally"));

        assertEquals(1, SharedPrefsManager.getInstance().getInt("eventId", 0));
        assertEquals(1, RallyBackend.state().accountByEmail("pilot@rally.hu").registered.size());
        Cursor pois = DBManager.getInstance().getEventDetailUntouchedList(1, "pilot@rally.hu");
        // The download stores the event's 8 points as untouched, and its 2 no-go zones, under the
        // signed-in email.
        assertEquals(8, pois.getCount());
        Cursor zones = DBManager.getInstance().getNoGoZones(1, "pilot@rally.hu");
        assertEquals(2, zones.getCount());
        Cursor event = DBManager.getInstance().getEvent(1, "pilot@rally.hu");
        event.moveToFirst();
        assertTrue(event.isNull(event.getColumnIndex("speed_limit")));

        // Confirming the registration dialog moves the NavController to the event detail
        // destination.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NavController navController = Navigation.findNavController(main, R.id.nav_host_fragment);
        assertEquals(R.id.eventDetailFragment, navController.getCurrentDestination().getId());
    }

    @Test
    public void eventRegistrationErrors() throws Exception {
        open("navigator@rally.hu", R.id.eventRegistrationFragment);
        // The event sync started by the main screen finds the running event 1.
        waitFor(() -> SharedPrefsManager.getInstance().getInt("eventId", 0) == 1);
        register("123456", false);
        // The unchecked policy is reported at once, so dialogMessage is read without waiting.
        assertEquals(main.getString(R.string.msg_missing_policy), dialogMessage());

        // Registering while an event runs asks first; yes closes it.
        register("000000", true);
        assertEquals(main.getString(R.string.msg_already_run), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming that the running event should be closed, registration with 000000
        // continues and ends in the registration_404 text.
        waitFor(() -> main.getString(R.string.registration_404).equals(dialogMessage()));

        register("999999", true);
        // Secret 999999 is answered with the registration_412 text, and eventId reads 0 at this
        // point.
        assertEquals(main.getString(R.string.registration_412), waitForDialogMessage());
        assertEquals(0, SharedPrefsManager.getInstance().getInt("eventId", 0));

        // Already registered: the server names the event, which is then stored and downloaded.
        register("123456", true);
        assertTrue(waitForDialogMessage().contains("Belvárosi Legenda Rally"));
        assertEquals(1, SharedPrefsManager.getInstance().getInt("eventId", 0));
        assertEquals(8, DBManager.getInstance().getEventDetailUntouchedList(1, "navigator@rally.hu").getCount());
    }

    @Test
    public void eventRegistrationEmptyErrors() throws Exception {
        open("pilot@rally.hu", R.id.eventRegistrationFragment);
        emptyReplies();
        register("123456", true);
        // With status 500 and an empty body, a fixed literal message is shown. With 409 and an
        // empty body, the registration_409 resource is shown, so the status alone picks the text.
        assertEquals("Hiba a kommunikáció közben! Kérem ellenőrizze az Internet kapcsolatát!", waitForDialogMessage());
        RallyBackend.state().emptyReplyStatus = 409;
        register("123456", true);
        assertEquals(main.getString(R.string.registration_409), waitForDialogMessage());
    }
}
