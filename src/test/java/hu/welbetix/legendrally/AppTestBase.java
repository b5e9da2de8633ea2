package hu.welbetix.legendrally;

import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import hu.welbetix.legendrally.stub.RallyBackend;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.File;
import java.lang.reflect.Field;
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
        context = RuntimeEnvironment.getApplication();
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
