/*
 * Tests for the Lifecare-10 screen, reached from the paired-devices list, plus its frame parser on
 * its own. In the end-to-end test the screen negotiates with a simulated peer, rejects a start
 * with no patient and measures for two patients in turn. Each accepted result must leave exactly
 * one records row. Frames start AA 55, then a command, a length counting the bytes that follow it
 * (check included), a body, and a CRC8 over all earlier bytes added by frame(). In a 0x43 result
 * the body after 1 holds SYS low and high bytes, MAP, DIA and pulse: 4, 1, 150, 95, 110 gives SYS
 * 4 + 256 = 260.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import caece.net.vitalsignmonitor.Backend;
import caece.net.vitalsignmonitor.BluetoothPeer;
import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.TestSupport;
import caece.net.vitalsignmonitor.activity.PatientActivity;
import caece.net.vitalsignmonitor.activity.setting.PairedDevicesActivity;
import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.entity.User;
import caece.net.vitalsignmonitor.entity.device.DeviceSet;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.util.CRC8;

import static android.os.Looper.getMainLooper;
import static caece.net.vitalsignmonitor.BluetoothPeer.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Lifecare10ActivityTest {
    private static final String MAC = "8C:DE:52:10:00:0A";

    @Before
    public void newProcess() throws Exception {
        // Resets shared process state so pairings and users from another test do not leak in.
        TestSupport.newProcess();
    }

    @After
    public void stopBackend() throws Exception {
        Backend.stop();
    }

    @Test
    public void measuresBloodPressureFromPairedLifecare10AndSavesRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataManager dataManager = TestSupport.signInAndSync();
        String model = null;
        // The full model name is found by suffix; the last match is the one paired.
        for (SupportedDevice device : DeviceSet.getInstance(app).getAllSupportedDevices()) {
            if (device.getModelName().endsWith("Lifecare-10")) {
                model = device.getModelName();
            }
        }
        DeviceSet.getInstance(app).setPairedMac(model, MAC);
        // The MAC is stored both in DeviceSet and as the DataManager "VitalSign" device.
        dataManager.setDeviceMAC("VitalSign", MAC);
        User user = dataManager.getUserList().get(0);
        Patient patient = dataManager.getPatientList().get(1);
        SharedData.getInstance().setUser(user);
        // No patient is set at first, so the first start must be refused.
        SharedData.getInstance().setPatient(null);
        BluetoothPeer peer = BluetoothPeer.at(MAC);

        PairedDevicesActivity tabs = Robolectric.buildActivity(PairedDevicesActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = tabs.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.list);
        // Clicks the list row for the Lifecare-10 model; the toolbar click then starts the
        // measuring screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.modelName)).getText().toString().equals(model)) {
                row.performClick();
            }
        }
        tabs.findViewById(R.id.toolbar).performClick();
        Intent measure = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Lifecare10Activity.class.getName(), measure.getComponent().getClassName());
        ActivityController<Lifecare10Activity> controller = Robolectric.buildActivity(Lifecare10Activity.class, measure);
        Lifecare10Activity activity = controller.setup().get();
        // The screen opens with this negotiate frame and waits for the peer's reply.
        peer.awaitWritten("negotiate frame", bytes(0xAA, 0x55, 0xFF, 2, 1, 0xCA));
        peer.send(frame(0xAA, 0x55, 0xFF, 7, 1, 'L', 'C', '-', '1', '0'));

        // The count of bytes written so far proves the refused start sends nothing.
        int sent = peer.written().length;
        activity.findViewById(R.id.button_start_measure).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.must_set_user_and_patient),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(sent, peer.written().length);
        // A result arriving without a patient is still shown on screen, but the later regex on the
        // whole table proves it added no row.
        peer.send(frame(0xAA, 0x55, 0x43, 7, 1, 120, 0, 93, 80, 60));
        TestSupport.waitFor("unsaved result", () -> text(activity, R.id.sys_value).equals("120"));

        pickPatient(activity, patient);

        activity.findViewById(R.id.button_start_measure).performClick();
        peer.awaitWritten("StartMeasure", bytes(0xAA, 0x55, 0x40, 2, 1, 19));
        byte[] result = frame(0xAA, 0x55, 0x43, 7, 1, 135, 0, 104, 88, 72);
        // The result arrives in three chunks (3, 5 and 6 bytes), so the screen must join a frame
        // across reads.
        peer.send(Arrays.copyOfRange(result, 0, 3));
        peer.send(Arrays.copyOfRange(result, 3, 8));
        peer.send(Arrays.copyOfRange(result, 8, result.length));
        // Columns follow records(): time, MAC, user, patient, sys, dia, map, pulse, each followed
        // by a space, with a newline after each row.
        String row = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d " + MAC + " " + user.getId() + " " + patient.getId()
                + " 135 88 104 72 \n";
        TestSupport.waitFor("one saved record", () -> records().matches(row));
        assertEquals("135", text(activity, R.id.sys_value));
        assertEquals("88", text(activity, R.id.div_value));
        assertEquals("72", text(activity, R.id.pr_value));

        // A second patient's reading, with values above 127, makes a row of its own.
        Patient next = dataManager.getPatientList().get(0);
        pickPatient(activity, next);
        activity.findViewById(R.id.button_start_measure).performClick();
        byte[] twice = frame(0xAA, 0x55, 0x43, 7, 1, 176, 0, 131, 108, 132);
        // The same frame twice in one read still gives a single new row; values above 127 must be
        // read as unsigned.
        peer.send(concat(twice, twice));
        // Swaps the patient id and values in the expected row: 176, 0 gives SYS 176, then dia 108,
        // map 131 and pulse 132.
        String nextRow = row.replace(" " + patient.getId() + " 135 88 104 72 ", " " + next.getId() + " 176 108 131 132 ");
        TestSupport.waitFor("a second record", () -> records().matches(row + nextRow));
        assertEquals("132", text(activity, R.id.pr_value));
        controller.pause().stop().destroy();
    }

    @Test
    public void parserResyncsAfterStrayBytesAndUnknownFrames() {
        Lifecare10Activity.VSDataPresenter presenter = new Lifecare10Activity.VSDataPresenter();
        List<String> results = new ArrayList<>();
        presenter.registerCallback(r -> results.add(r.getSys() + "/" + r.getDia() + " " + r.getPulseRate()));
        // The stream holds stray bytes with a lone 0xAA, a valid result, a frame with an unknown
        // command 0x50, a result ending in 0 instead of its computed check and a valid result with
        // SYS 260. Only the two valid results may reach the callback.
        byte[] stream = concat(bytes(0x13, 0x00, 0xAA), frame(0xAA, 0x55, 0x43, 7, 1, 120, 0, 93, 80, 60),
                frame(0xAA, 0x55, 0x50, 3, 1, 9), bytes(0xAA, 0x55, 0x43, 7, 1, 99, 0, 93, 80, 60, 0), frame(0xAA, 0x55, 0x43, 7, 1, 4, 1, 150, 95, 110));
        for (byte b : stream) {
            presenter.processData(b);
        }
        assertEquals(Arrays.asList("120/80 60", "260/95 110"), results);
    }

    @Test
    public void startMeasureWithoutPairedDeviceSaysSo() throws Exception {
        // An empty MAC clears the Lifecare-10 pairing; blank User and Patient objects are set
        // before the screen is built.
        DeviceSet.getInstance(RuntimeEnvironment.getApplication()).setPairedMac("\u751f\u547d\u5fb5\u8c61\u5100 Lifecare-10", "");
        SharedData.getInstance().setUser(new User());
        SharedData.getInstance().setPatient(new Patient());
        Lifecare10Activity activity = Robolectric.buildActivity(Lifecare10Activity.class).setup().get();
        TestSupport.click(activity.findViewById(R.id.button_start_measure));
        assertEquals(activity.getString(R.string.device_disconnected), text(activity, R.id.snackbar_text));
    }

    private static void pickPatient(Lifecare10Activity activity, Patient patient) {
        // The patient name starts PatientActivity for a result, which is chosen by name, must
        // finish and is handed back to the screen.
        activity.findViewById(R.id.patient_name).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        PatientActivity patients = Robolectric.buildActivity(PatientActivity.class, pick).setup().get();
        shadowOf((ListView) patients.findViewById(R.id.lv)).clickFirstItemContainingText(patient.getName());
        assertTrue(patients.isFinishing());
        shadowOf(activity).receiveResult(pick, shadowOf(patients).getResultCode(), shadowOf(patients).getResultIntent());
        assertEquals(patient.getName(), ((TextView) activity.findViewById(R.id.patient_name)).getText().toString());
    }

    /**
     * Appends to body a CRC8 taken over all of its bytes, the whole frame before the check.
     */
    private static byte[] frame(int... body) {
        CRC8 crc = new CRC8();
        crc.update(bytes(body));
        return concat(bytes(body), bytes(crc.getValue()));
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String text(Lifecare10Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * One line per records row; matches() must fit the whole text, so the expected pattern also
     * fixes the number of rows.
     */
    private static String records() {
        StringBuilder rows = new StringBuilder();
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(
                "select detectionTime, deviceMac, user, patient, sys, dia, map, pulse from records", null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(cursor.getString(i)).append(' ');
                }
                rows.append('\n');
            }
        }
        db.close();
        return rows.toString();
    }
}
