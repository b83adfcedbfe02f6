package caece.net.vitalsignmonitor;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import butterknife.internal.DebouncingOnClickListener;

import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.device.DeviceSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app works on its own threads and posts back to the main looper: tests wait for a condition here. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Robolectric keeps static fields from test to test in one JVM: clears those a new process of the app would
     * start without (the DeviceSet singleton, which SampleApplication then builds anew, and ButterKnife's click
     * guard, which a test that ended right after a click leaves shut).
     */
    public static void newProcess() throws Exception {
        Field instance = DeviceSet.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** A known account of the backend stand-in (stubs/backend/data.json). */
    public static final String USERNAME = "demo";
    public static final String PASSWORD = "demo1234";

    /** The settings that the sign-in screen stores for a known account of the demo organisation. */
    public static void storeSignIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("VITALSIGN_SETTING", Context.MODE_PRIVATE).edit()
                .putString("serverIP", "demo.server.example")
                .putString("username", USERNAME)
                .putString("userpassword", PASSWORD)
                .commit();
    }

    /** Signed in, with the patients and users synced from the running backend stand-in into SQLite. */
    public static DataManager signInAndSync() throws Exception {
        Backend.start();
        storeSignIn();
        DataManager dataManager = new DataManager(RuntimeEnvironment.getApplication());
        dataManager.userAuthorization();
        if (dataManager.fetchPatients() != 1 || dataManager.fetchUsers() != 1) {
            fail("sync with the backend stand-in failed");
        }
        return dataManager;
    }

    /** Clicks the view and runs what the click posts to the main looper (ButterKnife's click guard opens again). */
    public static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper's due tasks until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
