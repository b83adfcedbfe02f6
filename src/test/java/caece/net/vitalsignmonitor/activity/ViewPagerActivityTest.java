/*
 * Robolectric tests that drive the vital-sign monitor screen against a simulated Bluetooth peer
 * and a test backend. open() signs in and syncs, then stores the peer's MAC as the "VitalSign"
 * device. It clears the screen's static state, builds the activity and waits for the "Connected
 * to" toast. close() tears the screen down if it is still alive, ends the socket's input stream
 * and stops the backend. Tests push checksum-ended frames through the peer, then check view text
 * via text(), the first records row via stored(), the latest toast and the next started activity.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import caece.net.vitalsignmonitor.Backend;
import caece.net.vitalsignmonitor.BluetoothPeer;
import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.TestSupport;
import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.util.GattUUID;
import caece.net.vitalsignmonitor.util.Tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static caece.net.vitalsignmonitor.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {
    /**
     * Used both as the peer's address and as the stored monitor MAC, so the screen connects to
     * this peer and saved records carry it in deviceMac.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * View ids that text() reads together; it joins their texts with single spaces, as in "75 132
     * 85 100".
     */
    private static final int PR = R.id.viewpager_textView_PR, SYS = R.id.viewpager_textView_SYS, SPO2 = R.id.viewpager_textView_SPO2,
            DIA = R.id.viewpager_textView_DIA, MAP = R.id.viewpager_textView_MAP, RECORD_NO = R.id.main_viewpager_editText_Medical_record_NO,
            AUTO = R.id.viewpager_textView_AutoCount;
    /**
     * Set afresh by open() before each test.
     */
    private DataManager dataManager;
    private BluetoothPeer peer;
    private ActivityController<ViewPagerActivity> controller;
    private ViewPagerActivity screen;

    @Before
    public void open() throws Exception {
        dataManager = TestSupport.signInAndSync();
        peer = BluetoothPeer.at(MAC);
        dataManager.setDeviceMAC("VitalSign", MAC);
        // The first synced user goes both into the static LoginActivity.user and into SharedData
        // before the screen is built; the first test expects its name in the measure-staff field.
        LoginActivity.user = dataManager.getUserList().get(0);
        SharedData.getInstance().setUser(LoginActivity.user);
        // Static fields outlive a test within the same JVM, so they are reset to null to keep one
        // test's patient or event pool out of the next.
        ViewPagerActivity.patient = null;
        ViewPagerActivity.eventpool = null;
        // setup() runs the activity through create, start and resume, so the connection attempt
        // has begun when it returns.
        controller = Robolectric.buildActivity(ViewPagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)).setup();
        screen = controller.get();
        // The connection completes off the main thread, so the test polls for the toast instead of
        // asserting at once.
        waitFor("connection", () -> toast().startsWith("Connected to"));
    }

    @After
    public void close() throws Exception {
        // The auto-measurement test destroys the screen itself, and destroying it twice is
        // avoided.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Closing the feeder ends the socket's input stream; the lost-link test relies on the same
        // step to provoke "Connection lost".
        shadowOf(socket()).getInputStreamFeeder().close();
        Backend.stop();
    }

    @Test
    public void monitorReadingIsShownAndSaved() throws Exception {
        assertEquals("Nurse Huang", text(R.id.main_viewpager_editText_Measurestaff));
        View nibp = screen.findViewById(R.id.viewpager_button_NIBP);
        // A cancelled patient pick leaves the record number empty, which the NIBP click must
        // reject.
        shadowOf(screen).receiveResult(pickPatient(), Activity.RESULT_CANCELED, null);
        click(nibp);
        assertEquals("Medical record no. is empty.", toast());
        // indexOf returns -1 when the two-byte start command never appears among the written
        // bytes.
        assertEquals(-1, BluetoothPeer.indexOf(peer.written(), new byte[]{0x0B, 0x44}));

        choosePatient(1);
        assertEquals("3012 LeeBen", text(RECORD_NO));
        click(nibp);
        peer.awaitWritten("nibp_start", (byte) 0x0B, (byte) 0x44);
        // Cuff-pressure frame (type 0x50); the screen reacts by resetting the timer text to
        // 00:00:00.
        peer.send(frame(0x50, 90));
        waitFor("cuff pressure", () -> "00:00:00".equals(text(R.id.viewpager_textView_AutoCount)));
        // Result frame (type 0x51) with SYS 132, DIA 85, MAP 100 and pulse 72; once it is handled,
        // Save becomes enabled.
        peer.send(frame(0x51, 132, 85, 100, 72));
        View save = screen.findViewById(R.id.saveButton);
        waitFor("stored result", save::isEnabled);
        peer.send(frame(0x52, 97, 75));
        waitFor("SpO2", () -> "97".equals(text(SPO2)));
        // PR shows 75 from the SpO2 frame, not the 72 from the NIBP result, and the button text is
        // back to Start NIBP.
        assertEquals("75 132 85 100 Start NIBP", text(PR, SYS, DIA, MAP, R.id.viewpager_button_NIBP));
        // The reading is already in records with completeFlag and saveFlag both 0 before Save is
        // pressed.
        assertEquals("2 1 " + MAC + " 132 85 0 0", stored("patient, user, deviceMac, sys, dia, completeFlag, saveFlag"));

        ((NumberPicker) screen.findViewById(R.id.tempPicker)).setValue(30);
        ((NumberPicker) screen.findViewById(R.id.painPicker)).setValue(4);
        ((NumberPicker) screen.findViewById(R.id.respPicker)).setValue(19);
        // The stored values come from the pickers' displayed values, not their raw values: 30
        // gives 36.9, 4 gives pain 3, and 19 gives 18 in the pr column.
        click(save);
        assertEquals("Saved", toast());
        assertEquals("132 97 36.9 3 18 1 1", stored("sys, spo2, bt, pain, pr, completeFlag, saveFlag"));
        // The screen opens the patient list 2.5 s after saving.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        started(PatientActivity.class);
    }

    @Test
    public void monitorFramesAreCheckedAndALostLinkIsShown() throws Exception {
        // The frame holds four values, so index 6 is its trailing check byte; flipping one bit
        // must make the screen drop the frame, leaving SYS at "--".
        byte[] wrongCheck = frame(0x51, 140, 90, 107, 80);
        wrongCheck[6] ^= 1;
        byte[] split = frame(0x52, 96, 70);
        peer.send(wrongCheck);
        // Two stray bytes, then only the first two bytes of an SpO2 frame.
        peer.send(new byte[]{0x11, 0x22, split[0], split[1]});
        // Waiting until the socket has nothing left makes sure the partial frame is read apart
        // from its remaining three bytes, so the parser has to join them across reads.
        waitFor("first part read", () -> socket().getInputStream().available() == 0);
        peer.send(split[2], split[3], split[4]);
        waitFor("split SpO2", () -> "96 70".equals(text(SPO2, PR)));
        assertEquals("--", text(SYS));
        shadowOf(socket()).getInputStreamFeeder().close();
        waitFor("lost link", () -> "Connection lost".equals(toast()));
    }

    @Test
    public void autoMeasurementWaitsForAResultAndStopsWhenTheScreenIsLeft() throws Exception {
        ((Spinner) screen.findViewById(R.id.viewpager_spinner_Timer)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        peer.send(frame(0x50, 90));
        // During a cuff reading the button reads "Stop NIBP" and the timer is zeroed.
        waitFor("cuff pressure", () -> "Stop NIBP 00:00:00".equals(text(R.id.viewpager_button_NIBP, AUTO)));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 4; i++) {
            peer.send(frame(0x52, 97, 75));
        }
        // After the SpO2 frames the button is back to "Start NIBP" and the timer is counting
        // again.
        waitFor("countdown again", () -> "Start NIBP".equals(text(R.id.viewpager_button_NIBP)) && !"00:00:00".equals(text(AUTO)));
        // The first Back only shows "Press Back again to exit"; the second one finishes the
        // screen.
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // Sixteen minutes of main-looper time pass after destruction, with no new activity and no
        // new toast, so nothing scheduled by the timer fires after the screen is gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Press Back again to exit", toast());
    }

    @Test
    public void aFailedSaveInTheDialogKeepsTheRecordAndTheScreen() throws Exception {
        // Menu item 3 puts a simulated record on screen, as the next test shows.
        menu(3);
        // Emptying the records table makes the save triggered from the dialog fail.
        new DBHelper(screen).getWritableDatabase().delete("records", null, null);
        // With a reading pending, an ACTION_UP touch on the record-number field opens an
        // AlertDialog; its positive button tries to save.
        screen.findViewById(RECORD_NO).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Save failed", toast());
        // After the failure, no patient picker is started and the screen stays.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void simulationSavesARandomRecordThatSaveCompletes() throws Exception {
        menu(3);
        Record record = dataManager.getRecordById(1);
        Patient patient = record.getPatient();
        assertEquals(patient.getRoom() + patient.getBed() + " " + patient.getName(), text(RECORD_NO));
        // Sys is masked with 0xFF because the record holds it as a signed byte; without the mask,
        // values above 127 would read negative.
        assertEquals((record.getSys_value() & 0xFF) + " " + record.getSPO2(), text(SYS, SPO2));
        NumberPicker temp = (NumberPicker) screen.findViewById(R.id.tempPicker);
        click(screen.findViewById(R.id.saveButton));
        assertEquals("Saved", toast());
        // The temperature stored is the picker's displayed text at its current value, not the raw
        // value.
        assertEquals(temp.getDisplayedValues()[temp.getValue()] + " 1 1", stored("bt, completeFlag, saveFlag"));
    }

    @Test
    public void recordsListByBedTimeAndDate() throws Exception {
        ArrayList<Patient> patients = dataManager.getPatientList();
        Calendar day = Calendar.getInstance();
        String today = Tools.dateToString2(day.getTimeInMillis());
        // Today's string is taken first; day then moves back one day for the third record and the
        // date picker.
        day.add(Calendar.DATE, -1);
        // A last argument of 1 means uploaded and 0 means saved but waiting; -1 leaves the record
        // unsaved, which shows an empty status.
        store(patients.get(1), today + " 08:05:00", 120, 80, 70, 98, 1);
        store(patients.get(0), today + " 09:30:00", 135, 85, 66, 95, 0);
        store(patients.get(0), Tools.dateToString2(day.getTimeInMillis()) + " 10:00:00", 110, 70, 60, 99, -1);
        menu(1);
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, started(RecordActivity.class)).setup().get();
        ListView list = (ListView) records.findViewById(R.id.lv);
        String wang = "3011 WangAda 09:30 135/85 95 66 Waiting to upload|", lee = "3012 LeeBen 08:05 120/80 98 70 Uploaded|";
        // By default rows are ordered by bed, 3011 before 3012; the time button reorders them
        // 08:05 before 09:30, and the room button restores bed order.
        assertEquals(wang + lee, rows(list));
        records.findViewById(R.id.timeButton).performClick();
        assertEquals(lee + wang, rows(list));
        records.findViewById(R.id.roomButton).performClick();
        assertEquals(wang + lee, rows(list));
        records.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Picking yesterday's date leaves only the 10:00 record, whose status is empty because it
        // was never saved.
        assertEquals("3011 WangAda 10:00 110/70 99 60 |", rows(list));
    }

    @Test
    public void recordEditorStoresEditedValuesWithMap() throws Exception {
        menu(3);
        // The manual panel opens the record editor for the simulated record.
        screen.findViewById(R.id.manuallyPanel).performClick();
        Intent request = started(RecordEditorActivity.class);
        RecordEditorActivity editor = Robolectric.buildActivity(RecordEditorActivity.class, request).setup().get();
        String columns = "pulse, sys, dia, map, spo2", before = stored(columns);
        int[] fields = {R.id.pr, R.id.sys, R.id.dia, R.id.spo2};
        String[] values = {"88", "", "90", "95"};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) editor.findViewById(fields[i])).setText(values[i]);
        }
        editor.findViewById(R.id.saveButton).performClick();
        // The blank SYS field fails the check and leaves the row unchanged.
        assertEquals("Please fill in all fields", toast());
        assertEquals(before, stored(columns));
        ((TextView) editor.findViewById(R.id.sys)).setText("300");
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals("Values must be 0 to 255", toast());
        assertEquals(before, stored(columns));
        ((TextView) editor.findViewById(R.id.sys)).setText("150");
        editor.findViewById(R.id.saveButton).performClick();
        // MAP is derived as (SYS + 2 × DIA) / 3: (150 + 2 × 90) / 3 = 330 / 3 = 110.
        assertEquals("88 150 90 110 95", stored(columns));
        // The screen shows the edited values only once the editor's result is handed back.
        shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("88 150 90 110 95", text(PR, SYS, DIA, MAP, SPO2));
    }

    @Test
    public void syncAndLogOut() throws Exception {
        // With the backend stopped, menu item 2 (sync) must fail.
        Backend.stop();
        menu(2);
        waitFor("failed sync", () -> "同步失敗\nsynchronization failed".equals(toast()));
        // Deleting all patients shows that the next sync fetches them again, giving 2.
        new DBHelper(screen).getWritableDatabase().delete("patients", null, null);
        Backend.start();
        menu(2);
        waitFor("sync", () -> "資料同步完成\nData synchronization is complete".equals(toast()));
        assertEquals(2, dataManager.getPatientList().size());
        // Menu item 0 logs out: it starts LoginActivity and finishes this screen.
        menu(0);
        started(LoginActivity.class);
        assertTrue(screen.isFinishing());
    }

    /**
     * The socket for the peer's device under the Lifecare-10 RFCOMM UUID; tests close its feeder
     * to end the link.
     */
    private BluetoothSocket socket() throws Exception {
        return peer.device.createRfcommSocketToServiceRecord(GattUUID.CustomizationUUID.Lifecare10.getUuid());
    }

    /**
     * An ACTION_UP touch, not a click, on the record-number field starts PatientActivity; the
     * started intent is returned after its class is checked.
     */
    private Intent pickPatient() {
        View field = screen.findViewById(RECORD_NO);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return started(PatientActivity.class);
    }

    /**
     * Builds the picker from the screen's request, clicks the row at position and delivers the
     * picker's result back to the screen.
     */
    private void choosePatient(int position) {
        Intent request = pickPatient();
        PatientActivity list = Robolectric.buildActivity(PatientActivity.class, request).setup().get();
        ((ListView) list.findViewById(R.id.lv)).performItemClick(null, position, position);
        shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /**
     * Runs a toolbar menu item by id, then idles the main looper so work it posts completes before
     * the test checks anything.
     */
    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Saves a record directly through DataManager; values are cast to bytes as the Record setters
     * expect.
     */
    private void store(Patient patient, String time, int sys, int dia, int pulse, int spo2, int uploaded) {
        Record record = new Record();
        record.setUser(LoginActivity.user);
        record.setPatient(patient);
        record.setNIBP_Format_Date_Time(time);
        record.setSys_value((byte) sys);
        record.setDia_value((byte) dia);
        record.setNIBP_PR((byte) pulse);
        record.setSPO2((byte) spo2);
        record.setUuid(Tools.guid());
        // A negative uploaded value gives saveFlag 0 and uploadFlag 0; 0 or 1 gives saveFlag 1
        // with that uploadFlag.
        record.setSaveFlag(uploaded < 0 ? 0 : 1);
        record.setUploadFlag(Math.max(uploaded, 0));
        dataManager.saveRecord(record);
    }

    /**
     * Reads only the first records row and joins the requested columns with spaces; it expects at
     * least one row, since getString on an empty cursor throws.
     */
    private String stored(String columns) {
        Cursor row = new DBHelper(screen).getReadableDatabase().rawQuery("select " + columns + " from records", null);
        row.moveToFirst();
        StringBuilder values = new StringBuilder(row.getString(0));
        for (int i = 1; i < row.getColumnCount(); i++) {
            values.append(' ').append(row.getString(i));
        }
        row.close();
        return values.toString();
    }

    /**
     * Renders each adapter row and joins its six fields with spaces, ending each row with '|'
     * after the upload status.
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.patient, R.id.detectionTime, R.id.bp, R.id.spo2, R.id.rr, R.id.upload_status}) {
                rows.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.upload_status ? "|" : " ");
            }
        }
        return rows.toString();
    }

    private String text(int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? " " : "").append(((TextView) screen.findViewById(id)).getText());
        }
        return text.toString();
    }

    /**
     * Pops the next started intent and checks its class; if nothing was started, the null intent
     * fails the test.
     */
    private Intent started(Class<?> type) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * String.valueOf turns a missing toast into "null", so startsWith and equals can run before
     * any toast exists.
     */
    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static void click(View view) {
        // performClick fires the listener even on a disabled view, so the enabled check is what
        // makes a disabled button fail the test.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    /**
     * Builds a monitor frame: header 0x0B, type, one byte per value, then a final check byte. For
     * frame(0x52, 97, 75) the array is 5 long and getCRC is handed the whole array.
     */
    private static byte[] frame(int type, int... values) {
        byte[] frame = new byte[values.length + 3];
        frame[0] = 0x0B;
        frame[1] = (byte) type;
        for (int i = 0; i < values.length; i++) {
            frame[i + 2] = (byte) values[i];
        }
        Tools.getCRC(frame, frame.length);
        return frame;
    }
}
