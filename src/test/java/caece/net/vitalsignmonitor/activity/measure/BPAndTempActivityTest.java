/*
 * Robolectric tests for the blood-pressure and temperature screen, filled by hand through
 * number-picker panels or from a HEM-9200T through a shadow GATT. setUp resets process state,
 * grants Bluetooth and location permissions and enables the adapter. It signs in, selects the
 * first user and patient, pairs every HEM-9200T model with MAC and builds the activity, which
 * starts the patient picker at once. After each save, rows() reads the records table ordered by
 * _id and assertRow checks seven value columns plus the ids, timestamp and flags.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNumberPicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import caece.net.vitalsignmonitor.Backend;
import caece.net.vitalsignmonitor.BluetoothPeer;
import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.TestSupport;
import caece.net.vitalsignmonitor.activity.PatientActivity;
import caece.net.vitalsignmonitor.activity.base.SampleApplication;
import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.entity.device.DeviceSet;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.util.GattUUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

@RunWith(RobolectricTestRunner.class)
public class BPAndTempActivityTest {
    /**
     * Paired with every HEM-9200T model in setUp; assertRow expects it in deviceMac.
     */
    private static final String MAC = "00:5F:BF:9A:20:01";
    /**
     * The column order of the lists in assertRow; "pr" holds the respiration value while "pulse"
     * holds the pulse rate, as the second saved row shows (71 in pulse, 28 in pr).
     */
    private static final String[] VALUES = {"sys", "dia", "pulse", "pr", "spo2", "bt", "pain"};
    private DataManager dataManager;
    private BPAndTempActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        dataManager = TestSupport.signInAndSync();
        SharedData.getInstance().setUser(dataManager.getUserList().get(0));
        SharedData.getInstance().setPatient(dataManager.getPatientList().get(0));
        DeviceSet deviceSet = SampleApplication.getDeviceSet(RuntimeEnvironment.getApplication());
        // Every supported device whose model name ends with HEM-9200T gets the same MAC.
        for (SupportedDevice device : deviceSet.getAllSupportedDevices()) {
            if (device.getModelName().endsWith("HEM-9200T")) {
                deviceSet.setPairedMac(device.getModelName(), MAC);
            }
        }
        activity = Robolectric.buildActivity(BPAndTempActivity.class).setup().get();
        // Taking the picker intent the screen starts on creation clears it, so later checks of the
        // next started activity see only newer starts.
        assertPickerOpened();
    }

    @After
    public void tearDown() throws Exception {
        Backend.stop();
    }

    @Test
    public void savesPanelValuesByHandThenReopensThePatientPicker() throws Exception {
        pick(R.id.bp_layout, 118, 76);
        click(R.id.saveButton);
        // The row is written asynchronously, so the test polls until it exists with a sys value.
        TestSupport.waitFor("the first row", () -> rows().size() == 1 && rows().get(0).get("sys") != null);
        assertRow(0, 0, "[118, 76, null, null, null, null, null]");
        // Nothing starts at 2499 ms and the picker starts at 2500 ms, which pins the delay after
        // saving to exactly 2.5 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2499));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = assertPickerOpened();

        PatientActivity picker = Robolectric.buildActivity(PatientActivity.class, next).setup().get();
        ((ListView) picker.findViewById(R.id.lv)).performItemClick(null, 1, 1);
        shadowOf(activity).receiveResult(next, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(dataManager.getPatientList().get(1).getName(), text(R.id.patient_name));
        // The temperature panel has two pickers; 37 and 4 are stored as 37.4.
        pick(R.id.tp_layout, 37, 4);
        pick(R.id.bp_layout, 132, 84);
        pick(R.id.pr_layout, 71);
        pick(R.id.rr_layout, 28);
        pick(R.id.spo2_layout, 96);
        pick(R.id.pain_layout, 3);
        click(R.id.saveButton);
        TestSupport.waitFor("the second row", () -> rows().size() == 2 && rows().get(1).get("sys") != null);
        // Saving for the second patient adds a row and leaves the first row as it was.
        assertRow(0, 0, "[118, 76, null, null, null, null, null]");
        assertRow(1, 1, "[132, 84, 71, 28, 96, 37.4, 3]");
        // The patient field, not a separate button, opens the picker.
        assertNull(activity.findViewById(R.id.button_get_patient));
        click(R.id.patient_name);
        assertPickerOpened();
    }

    @Test
    public void bloodPressureFromTheHem9200T() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // No patient is set, so starting must be refused before any GATT connection is made, and
        // Save must write no row.
        SharedData.getInstance().setPatient(null);
        click(R.id.button_start_measure);
        assertTrue(shown(activity.getWindow().getDecorView(), activity.getString(R.string.must_set_user_and_patient)));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        click(R.id.saveButton);
        assertTrue(rows().isEmpty());

        SharedData.getInstance().setPatient(dataManager.getPatientList().get(0));
        pick(R.id.rr_layout, 8);
        pick(R.id.spo2_layout, 97);
        pick(R.id.tp_layout, 36, 8);
        pick(R.id.pain_layout, 2);
        click(R.id.button_start_measure);
        // The shadow lists the GATT before it sets its callback: a connection notified in between is lost.
        TestSupport.waitFor("connectGatt", () -> !shadowOf(device).getBluetoothGatts().isEmpty()
                && shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getGattCallback() != null);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(GattUUID.Service.BloodPressureService.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        // The 0x2902 descriptor is the standard Client Characteristic Configuration descriptor,
        // the one the screen writes to turn indications on.
        measurement.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        // Announcing the connection leads the screen to discover the service and enable
        // indications, which it reports with the snackbar text awaited below.
        shadowOf(gatt).notifyConnection(MAC);
        TestSupport.waitFor("indications set up", () -> shown(activity.getWindow().getDecorView(),
                "Notifications has been set up"));
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()));

        // flags: timestamp and pulse rate; SYS 124, DIA 79, MAP 94; 2024-05-06 10:20:30; pulse 68
        byte[] value = BluetoothPeer.bytes(0x06, 124, 0, 79, 0, 94, 0, 0xE8, 0x07, 5, 6, 10, 20, 30, 68, 0);
        measurement.setValue(value);
        // The same indication is delivered twice, yet only one row may result.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        TestSupport.waitFor("the row", () -> rows().size() == 1 && rows().get(0).get("sys") != null);
        // div_value is the view that shows the diastolic value.
        assertEquals("124/79 68", text(R.id.sys_value) + "/" + text(R.id.div_value) + " " + text(R.id.pr_value));
        // Respiration, SpO2, temperature and pain come from the panels set before measuring; sys,
        // dia and pulse come from the device.
        assertRow(0, 0, "[124, 79, 68, 8, 97, 36.8, 2]");
        assertEquals("94", rows().get(0).getAsString("map"));

        // A second press on the start button disconnects, which closes the GATT without adding a
        // row.
        click(R.id.button_start_measure);
        TestSupport.waitFor("disconnection", () -> shadowOf(gatt).isClosed());
        assertEquals(1, rows().size());
    }

    @Test
    public void startMeasureWithoutPairedDeviceSaysSo() throws Exception {
        // An empty MAC clears the HEM-9200T pairing; the screen is rebuilt so it reads the cleared
        // pairing.
        SampleApplication.getDeviceSet(RuntimeEnvironment.getApplication()).setPairedMac("\u8840\u58d3\u6a5f HEM-9200T", "");
        activity = Robolectric.buildActivity(BPAndTempActivity.class).setup().get();
        click(R.id.button_start_measure);
        assertTrue(shown(activity.getWindow().getDecorView(), activity.getString(R.string.device_disconnected)));
    }

    private Intent assertPickerOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void click(int id) {
        TestSupport.click(activity.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a panel's pickers, turns them to these values and closes them again. */
    private void pick(int panel, int... values) {
        View pickers = activity.findViewById(R.id.numberpicker_container);
        click(panel);
        assertEquals(View.VISIBLE, pickers.getVisibility());
        for (int i = 0; i < values.length; i++) {
            NumberPicker picker = (NumberPicker) activity.findViewById(i == 0 ? R.id.respPicker1 : R.id.respPicker2);
            int old = picker.getValue();
            picker.setValue(values[i]);
            ((ShadowNumberPicker) extract(picker)).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
        }
        click(panel);
        assertEquals(View.GONE, pickers.getVisibility());
    }

    private void assertRow(int index, int patient, String values) {
        ContentValues row = rows().get(index);
        List<String> actual = new ArrayList<>();
        for (String column : VALUES) {
            actual.add(row.getAsString(column));
        }
        assertEquals(values, actual.toString());
        // 36 characters is the length of a standard UUID in text form.
        assertEquals(36, row.getAsString("uuid").length());
        assertTrue(row.getAsString("detectionTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(MAC, row.getAsString("deviceMac"));
        assertEquals(String.valueOf(SharedData.getInstance().getUser().getId()), row.getAsString("user"));
        assertEquals(String.valueOf(dataManager.getPatientList().get(patient).getId()), row.getAsString("patient"));
        // A hand or device reading is saved complete and saved but not yet uploaded.
        assertEquals("1 1 0", row.getAsString("completeFlag") + " " + row.getAsString("saveFlag") + " "
                + row.getAsString("uploadFlag"));
    }

    private static List<ContentValues> rows() {
        List<ContentValues> rows = new ArrayList<>();
        // Try-with-resources closes both the cursor and the database after each read.
        try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM records ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Depth-first search for a TextView with exactly this text. A match that is not on screen
     * returns false, but the parent loop goes on with the other children.
     */
    private static boolean shown(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
