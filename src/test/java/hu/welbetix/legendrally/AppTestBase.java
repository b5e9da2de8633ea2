package hu.welbetix.legendrally;

import static org.junit.Assert.fail;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import hu.welbetix.legendrally.stub.RallyBackend;
import hu.welbetix.legendrally.stub.RallyState;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Gives each test a fresh app: the process-wide singletons are dropped, as in a new process, and
 * preferences and database are initialized as SplashActivity does.
 */
public abstract class AppTestBase {

    protected Context context;

    @Before
    public void freshApp() throws Exception {
        String[][] singletons = {
                {"hu.welbetix.legendrally.utils.SharedPrefsManager", "uniqueInstance"},
                {"hu.welbetix.legendrally.utils.DBManager", "instance"},
                {"hu.welbetix.legendrally.utils.UserState", "_userState"},
                {"hu.welbetix.legendrally.utils.RequestQueueManager", "uniqueInstance"},
                {"hu.welbetix.legendrally.utils.Messaging", "_messaging"},
                {"hu.welbetix.legendrally.utils.NoGoZones", "_noGoZones"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Activities of earlier tests are forgotten, or a night mode change would recreate them.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        context = RuntimeEnvironment.getApplication();
        // The manifest's startup provider does not run here, so WorkManager is set up as it would.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(context, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        SharedPrefsManager.initialize(context);
        DBManager.initializeInstance(context);
    }

    @After
    public void stopBackend() {
        RallyBackend.stop();
    }

    /**
     * Starts the backend stand-in on 443 with fresh seed state; the build points the app's host
     * names at it (target/stub).
     */
    protected static void startBackend() throws Exception {
        RallyBackend.start(443, new File("target/stub/keystore.p12"), "changeit".toCharArray());
    }

    /**
     * Signs the device in as a seed account of the stand-in, as a login would leave it.
     */
    protected void signIn(String email) {
        RallyState.Account account = RallyBackend.state().accountByEmail(email);
        account.deviceIds.add("device-" + account.id);
        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        prefs.setString("deviceId", "device-" + account.id);
        prefs.setString("email", email);
        prefs.setString("teamName", account.teamName);
        prefs.setBoolean("isLoggedIn", true);
    }

    /**
     * The message of the newest dialog, or null when it has none (as the loading dialog).
     */
    protected static String dialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || Shadows.shadowOf(dialog).getMessage() == null || Shadows.shadowOf(dialog).getMessage().length() == 0) {
            return null;
        }
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    protected static String waitForDialogMessage() throws InterruptedException {
        waitFor(() -> dialogMessage() != null);
        return dialogMessage();
    }

    /**
     * Runs the main looper (where Volley and local broadcasts deliver) until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
