/*
 * Drives the sign-in and user-selection screens and the upload service under Robolectric against
 * Backend, checking the toasts, stored settings, started activities and database rows that result.
 * Each test resets the app's static state through TestSupport.newProcess and stops Backend
 * afterwards; tests that need a running server start it themselves. Most store credentials in the
 * VITALSIGN_SETTING preferences, open LoginActivity and then poll the main looper with waitFor,
 * since results are posted back there. Open database connections are counted before and after sync
 * and record queries to check that the app closes what it opens.
 */
package caece.net.vitalsignmonitor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import caece.net.vitalsignmonitor.activity.LoginActivity;
import caece.net.vitalsignmonitor.activity.MainLoginActivity;
import caece.net.vitalsignmonitor.activity.setting.PairedDevicesActivity;
import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.entity.User;
import caece.net.vitalsignmonitor.service.UploadRecordService;
import caece.net.vitalsignmonitor.util.CommonFunction;
import caece.net.vitalsignmonitor.util.Tools;

import static android.os.Looper.getMainLooper;
import static caece.net.vitalsignmonitor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, syncing, picking a user, logging out and uploading records against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Compared whole with equals, so the line break between the two lines must match too.
     */
    private static final String SYNCED = "資料同步完成\nData synchronization is complete";

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void stopBackend() throws Exception {
        Backend.stop();
    }

    /**
     * The preferences file and keys that TestSupport.storeSignIn writes and that the sign-in
     * screen is expected to fill.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VITALSIGN_SETTING", Context.MODE_PRIVATE);
    }

    private static void waitForToast(final String text) throws Exception {
        // Only the latest toast is compared, so the awaited toast must still be the most recent
        // one when a poll runs; waitFor fails after its ten seconds.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** LoginActivity opened after sign-in, with its first sync done and its user list shown. */
    private static LoginActivity openLoginActivity(Intent intent) throws Exception {
        // setup runs create, start and resume; the user list adapter is only set once the sync
        // work posts back, hence the wait.
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        waitFor("user list", () -> ((ListView) activity.findViewById(R.id.lv)).getAdapter() != null);
        return activity;
    }

    /** Taps an item of the toolbar's options menu, once the menu has been built. */
    private static void selectMenuItem(LoginActivity activity, int id) {
        // Advances the main looper by one second of fake time so that delayed tasks have run and
        // the toolbar menu exists before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The tests below pass 0 to log out and 2 to sync again, as their expectations show.
        menu.performIdentifierAction(id, 0);
    }

    @Test
    public void signInStoresCredentialsAndOpensLoginActivity() throws Exception {
        Backend.start();
        MainLoginActivity activity = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.userpassword);
        ((EditText) activity.findViewById(R.id.username)).setText(TestSupport.USERNAME);
        // A wrong password first: the failure toast appears, the screen stays open and nothing is
        // started.
        password.setText("wrong");
        activity.findViewById(R.id.saveButton).performClick();
        waitForToast(activity.getString(R.string.login_authentication_fail));
        assertFalse(activity.isFinishing());
        // getNextStartedActivity removes the intent it returns, so null here means no activity was
        // started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText(TestSupport.PASSWORD);
        activity.findViewById(R.id.saveButton).performClick();
        waitForToast(activity.getString(R.string.login_authentication_success));
        assertEquals(TestSupport.USERNAME, settings().getString("username", ""));
        assertEquals(TestSupport.PASSWORD, settings().getString("userpassword", ""));
        // The server address is checked although this test never types one.
        assertEquals("demo.server.example", settings().getString("serverIP", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Opening LoginActivity with the very intent the sign-in screen sent checks that it can
        // start from it and complete its first sync.
        openLoginActivity(next);
    }

    @Test
    public void syncStoresPatientsAndShowsActiveUsers() throws Exception {
        Backend.start();
        TestSupport.storeSignIn();
        // Counted before the activity starts its database work; an equal count after the sync
        // toast means every connection the sync opened was closed again.
        int open = openDatabases();
        LoginActivity activity = openLoginActivity(null);
        waitForToast(SYNCED);
        assertEquals(open, openDatabases());
        ArrayList<Patient> patients = new DataManager(activity).getPatientList();
        // Patients come back in report-id order and users in list order, as Backend supplies them.
        assertEquals(2, patients.size());
        assertEquals("p1001", patients.get(0).getReportId());
        assertEquals("p1002", patients.get(1).getReportId());
        ListView lv = (ListView) activity.findViewById(R.id.lv);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Nurse Huang", ((User) lv.getAdapter().getItem(0)).getName());
        assertEquals("Nurse Tsai", ((User) lv.getAdapter().getItem(1)).getName());

        // With Backend down, a second sync from menu item 2 must show the failure toast.
        Backend.stop();
        selectMenuItem(activity, 2);
        waitForToast("同步失敗\nsynchronization failed");
    }

    @Test
    public void tapOnUserOpensPairedDevicesUnlessSettingsIncomplete() throws Exception {
        Backend.start();
        TestSupport.storeSignIn();
        LoginActivity activity = openLoginActivity(null);
        ListView lv = (ListView) activity.findViewById(R.id.lv);
        // Item 1 is the second user; the click stores it as the current user in SharedData before
        // opening PairedDevicesActivity.
        shadowOf(lv).performItemClick(1);
        assertEquals("Nurse Tsai", SharedData.getInstance().getUser().getName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairedDevicesActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(PairedDevicesActivity.class, next).setup();

        // Removing only the password makes the stored settings incomplete; ShadowToast.reset
        // ensures the toast checked next comes from this click.
        settings().edit().remove("userpassword").commit();
        ShadowToast.reset();
        shadowOf(lv).performItemClick(0);
        assertEquals(activity.getString(R.string.alert_default_setting_not_complete), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logoutOpensMainLogin() throws Exception {
        Backend.start();
        TestSupport.storeSignIn();
        LoginActivity activity = openLoginActivity(null);
        selectMenuItem(activity, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainLoginActivity.class.getName(), next.getComponent().getClassName());
        // Setting up MainLoginActivity from the logout intent checks that it can start from it.
        Robolectric.buildActivity(MainLoginActivity.class, next).setup();
    }

    @Test
    public void uploadMarksAcceptedRecordsOnly() throws Exception {
        DataManager dataManager = TestSupport.signInAndSync();
        // A patient inserted straight into SQLite with a report id Backend does not know; the
        // record saved for it must stay not uploaded.
        ContentValues unknown = new ContentValues();
        unknown.put("name", "Nobody");
        unknown.put("reportId", "p9999");
        unknown.put("status", true);
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("patients", null, unknown);
        User user = dataManager.getUserList().get(0);
        String refused = saveRecord(dataManager, user, dataManager.getPatientByReportId("p9999"));
        String accepted = saveRecord(dataManager, user, dataManager.getPatientByReportId("p1001"));
        int open = openDatabases();
        // A null day with bedno ordering returns both fresh records, and the unchanged connection
        // count shows the query closes its database.
        assertEquals(2, dataManager.fetchUploadRecords(null, "bedno").size());
        assertEquals(open, openDatabases());

        // startCommand passes flags 0 and start id 1; the upload runs off the test thread, so the
        // flag is polled below.
        ServiceController<UploadRecordService> service =
                Robolectric.buildService(UploadRecordService.class).create().startCommand(0, 1);
        try {
            waitFor("upload", () -> dataManager.getRecordByUUId(accepted).getUploadFlag() == 1);
            assertEquals(0, dataManager.getRecordByUUId(refused).getUploadFlag());
            // The map value must come through the upload unchanged.
            assertEquals(93, dataManager.getRecordByUUId(accepted).getMap_value());
        } finally {
            service.destroy();
        }
    }

    /** The databases that the app has opened and not closed yet. */
    private static int openDatabases() {
        int open = 0;
        // getActiveDatabases is a hidden static method of SQLiteDatabase, reached through
        // Robolectric's reflection helpers; only entries still open are counted.
        for (SQLiteDatabase db : ReflectionHelpers.<ArrayList<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")) {
            if (db.isOpen()) {
                open++;
            }
        }
        return open;
    }

    /**
     * Saves one complete record for the given user and patient and returns its fresh uuid, the key
     * the upload test uses to look the record up again.
     */
    private static String saveRecord(DataManager dataManager, User user, Patient patient) {
        Record record = new Record();
        record.setUser(user);
        record.setPatient(patient);
        record.setUuid(Tools.guid());
        record.setNIBP_Format_Date_Time(CommonFunction.getCurrentTime());
        // Values are cast to byte, so they must stay within 127; 120, 80 and 93 fit.
        record.setSys_value((byte) 120);
        record.setDia_value((byte) 80);
        record.setMap_value((byte) 93);
        record.setCompleteFlag(1);
        record.setSaveFlag(1);
        // An uploadFlag of 0 is the state the upload test waits to see turn into 1.
        record.setUploadFlag(0);
        dataManager.saveRecord(record);
        return record.getUuid();
    }
}
