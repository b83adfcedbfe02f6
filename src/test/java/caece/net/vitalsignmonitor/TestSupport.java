package caece.net.vitalsignmonitor;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import caece.net.vitalsignmonitor.dao.DataManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app works on its own threads and posts back to the main looper: tests wait for a condition here. */
public final class TestSupport {

    private TestSupport() {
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
