/*
 * Reads blood pressure measurements from a paired monitor over Bluetooth LE, shows them in a vital
 * sign panel fragment and stores them with the panel's other values in a local database. onCreate
 * binds the views, requests location permission, looks up the monitor's MAC, builds one shared
 * connection observable, adds the panel and opens patient selection. The start button connects or
 * disconnects. Once connected, the measurement characteristic is found, indications are enabled,
 * and each indication is parsed, shown and saved. Saves run on an io thread and share
 * currentDataIdFromDB under a one-permit semaphore: the first save of a measurement creates a
 * detail row and later saves reuse its id.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.PatientActivity;
import caece.net.vitalsignmonitor.activity.base.SampleApplication;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.entity.device.DeviceSet;
import caece.net.vitalsignmonitor.entity.deviceData.BPData;
import caece.net.vitalsignmonitor.entity.deviceData.DeviceData;
import caece.net.vitalsignmonitor.util.AppLog;
import caece.net.vitalsignmonitor.util.CommonFunction;
import caece.net.vitalsignmonitor.util.GattUUID;
import caece.net.vitalsignmonitor.util.Tools;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * For measure activity.
 */
public class BPAndTempActivity extends RxAppCompatActivity {
    /**
     * MAC of the paired monitor; it is also written into each saved detail row as deviceMac.
     */
    private String bpMac;


    /**
     * Request code that onActivityResult matches to handle a patient picked in PatientActivity.
     */
    public static final int REQUEST_PATIENT = 0;

    /**
     * Opens the patient selection screen.
     */
    @OnClick(R.id.button_get_patient)
    public void getPatient() {
        Intent intent = new Intent(this, PatientActivity.class);
        startActivityForResult(intent, REQUEST_PATIENT);
    }


    @BindView(R.id.saveButton)
    Button saveButton;
    @BindView(R.id.patient_name)
    EditText patientName;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.button_start_measure)
    Button buttonStartMeasure;
    /**
     * Panel fragment that shows parsed readings and supplies the respiration, SpO2, temperature
     * and pain values that are saved with them.
     */
    private VitalSignFragment vitalFragment;
    /**
     * Null when no MAC is paired, and onStartMeasure checks for this before any Bluetooth call.
     */
    private RxBleDevice bpBleDevice;
    private UUID characteristicUuid;
    /**
     * One shared connection; onStartMeasure and onConnected both subscribe to it, and the sharing
     * adapter lets the second subscriber reuse the open link instead of opening another.
     */
    private Observable<RxBleConnection> connectionObservable;
    /**
     * Each onNext ends the connection through takeUntil in prepareConnectionObservable.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();

    /**
     * Must run after ButterKnife.bind, because toolbar is an injected view.
     */
    private void initViews() {
        toolbar.setTitle(R.string.vitalsign_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(
                view -> {
                    finish();
                }
        );
    }

    /**
     * Installs a listener that replaces the lambda set in initViews; both finish the activity.
     */
    private void initListener() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The MAC comes from the paired device map under a fixed key. If it is empty, the device, UUID
     * and connection stay null.
     */
    private void initDevice() {
        DeviceSet deviceSet = SampleApplication.getDeviceSet(this);
        bpMac = deviceSet.getAllPairInfo()
                .get("\u8840\u58d3\u6a5f HEM-9200T");
        if (!bpMac.isEmpty()) {
            characteristicUuid = GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid();
            bpBleDevice = SampleApplication.getRxBleClient(this).getBleDevice(bpMac);
            connectionObservable = prepareConnectionObservable();
        }
    }

    /**
     * Performing connection.
     *
     * @return RxBleConnection object
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        // establishConnection(false) connects directly without auto-connect. The chain ends on a
        // disconnect trigger or when the activity pauses, and ConnectionSharingAdapter shares one
        // link among all subscribers.
        return bpBleDevice
                .establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(bindUntilEvent(ActivityEvent.PAUSE))
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * Triggered by onStartMeasure button. Starting BLE.
     */
    @OnClick(R.id.button_start_measure)
    public void onStartMeasure() {
        /* checking if user is selected */
        if (!checkUserAndPatientExist()) {
            // A user and a patient are both required, because saveOnDB reads their ids from
            // SharedData.
            Snackbar.make(findViewById(R.id.vital_sign_main), R.string.must_set_user_and_patient, Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (bpBleDevice == null) {
            Snackbar.make(findViewById(R.id.vital_sign_main), R.string.device_disconnected, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The button toggles: a second press while connected sends the disconnect trigger instead
        // of connecting again.
        if (isConnected()) {
            triggerDisconnect();
        } else {
            // A fresh connection starts a new measurement, so its first save creates a new detail
            // row.
            currentDataIdFromDB = -1;
            // discover info about bpb
            connectionObservable
                    .flatMap(RxBleConnection::discoverServices)
                    .flatMap(rxBleDeviceServices -> rxBleDeviceServices.getCharacteristic(characteristicUuid))
                    .subscribe(
                            characteristic -> {
                                onConnected(characteristic);
                            },
                            this::onConnectionFailure,
                            this::onConnectionFinished
                    );
        }
    }

    /**
     * Both the patient and the user must be set in the shared singleton; either being null returns
     * false.
     */
    private boolean checkUserAndPatientExist() {
        SharedData mSharedData = SharedData.getInstance();
        if (mSharedData.getPatient() == null || mSharedData.getUser() == null)
            return false;
        return true;
    }

    /**
     * Sets up indications on the found characteristic while connected.
     *
     * @param ch the blood pressure measurement characteristic
     */
    final void onConnected(BluetoothGattCharacteristic ch) {
        // The link can drop between service discovery and this call, so the state is checked again
        // before indications are enabled.
        if (ch == null || !isConnected()) {
            return;
        }
        // prepare notification through services library
        connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.setupIndication(characteristicUuid))
                .doOnNext(notificationObservable -> {
                    // doOnNext runs on the Bluetooth thread, so the Snackbar is posted to the UI
                    // thread.
                    runOnUiThread(this::notificationHasBeenSetUp);
                })
                .flatMap(notificationObservable -> notificationObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onNotificationReceived,
                        this::onNotificationSetupFailure
                );
    }

    final void onConnectionFinished() {
        Snackbar.make(findViewById(R.id.vital_sign_main), "Connection finished", Snackbar.LENGTH_SHORT).show();
    }

    private void triggerDisconnect() {
        disconnectTriggerSubject.onNext(null);
    }

    /**
     * Shows the connection error on the main view.
     *
     * @param throwable the connection error
     */
    final void onConnectionFailure(Throwable throwable) {
        Snackbar.make(
                findViewById(R.id.vital_sign_main),
                "Connection error: " + throwable,
                Snackbar.LENGTH_SHORT
        ).show();
    }

    private boolean isConnected() {
        // Reads the device's current state, so it is true only while the link is CONNECTED, not
        // while it is connecting.
        return bpBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    final void notificationHasBeenSetUp() {
        Snackbar.make(findViewById(R.id.vital_sign_main), "Notifications has been set up", Snackbar.LENGTH_SHORT).show();
    }

    final void onNotificationReceived(byte[] bytes) {
        // The parser builds a BPData, so the cast to BPData always holds.
        BPData result;
        result = (BPData) processOmron9200Data(bytes);
        vitalFragment.setSys(result.getSys());
        vitalFragment.setDia(result.getDia());
        vitalFragment.setPR(result.getPulseRate());
        // Blood pressure and pulse come from the device, and the other vital signs come from the
        // panel, narrowed to short.
        result.setRR((short) vitalFragment.getRR());
        result.setSpo2((short) vitalFragment.getSpo2());
        result.setBT(String.valueOf(vitalFragment.getTemperature()));
        result.setPain((short) vitalFragment.getPain());
        // save the measurement together with the panel values
        saveOnDB(result);
    }

    /**
     * Created during field initialization and bound to this activity for all saves.
     */
    private DataManager dataManager = new DataManager(this);
    /**
     * One permit guards currentDataIdFromDB so two saves cannot both create a detail row.
     */
    private final Semaphore lockDBid = new Semaphore(1);
    /**
     * -1 means no detail row exists yet for the current measurement. It is reset on a new
     * connection and on a new patient pick, and set from the io-thread save callback.
     */
    private long currentDataIdFromDB = -1;

    private void saveOnDB(BPData result) {
        // Column values for the detail row that groups results of one measurement; Tools.guid
        // gives each row its own uuid.
        ContentValues detailTime = new ContentValues();
        SharedData mSharedData = SharedData.getInstance();
        detailTime.put("detectionTime", CommonFunction.getCurrentTime());
        detailTime.put("deviceMac", bpMac);
        detailTime.put("user", mSharedData.getUser().getId());
        detailTime.put("patient", mSharedData.getPatient().getId());
        detailTime.put("uuid", Tools.guid());
        detailTime.put("uploadFlag", 0);
        detailTime.put("completeFlag", 1);
        detailTime.put("saveFlag", 1);
        try {
            // The lock is released in the save callback on the io thread once the row id is kept, so
            // a second save on the main thread waits for it. Both callers run on the main thread.
            lockDBid.tryAcquire(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Only an interrupt reaches this branch, and the permit is released so later saves are
            // not blocked.
            AppLog.e("Timeout! unlock");
            lockDBid.release();
        }
        if (currentDataIdFromDB == -1) {
            // The detail row is inserted first, and its returned id becomes the foreign key passed
            // to result.save through flatMap.
            dataManager.save(detailTime)
                    .flatMap(datatime_id -> result.save(datatime_id, dataManager))
                    .subscribeOn(Schedulers.io())
                    .subscribe((resultId) -> {
                        AppLog.d("resultId = " + resultId);
                        currentDataIdFromDB = resultId;
                        lockDBid.release();
                    }, this::onSaveFailure);
        } else {
            // Later readings of the same measurement attach to the id already stored, without
            // adding another detail row.
            result.save(currentDataIdFromDB, dataManager)
                    .subscribeOn(Schedulers.io())
                    .subscribe((resultId) -> {
                        AppLog.d("resultId = " + resultId);
                        currentDataIdFromDB = resultId;
                        lockDBid.release();
                    }, this::onSaveFailure);
        }
    }

    /**
     * Releases the permit so a failed save does not block the next one; the Snackbar is posted to
     * the UI thread because errors arrive on the io thread.
     */
    private void onSaveFailure(Throwable throwable) {
        lockDBid.release();
        runOnUiThread(() -> Snackbar.make(findViewById(R.id.vital_sign_main), "Save error: " + throwable, Snackbar.LENGTH_SHORT).show());
    }

    final void onNotificationSetupFailure(Throwable throwable) {
        Snackbar.make(
                findViewById(R.id.vital_sign_main),
                "Notifications error: " + throwable,
                Snackbar.LENGTH_SHORT
        ).show();
    }

    /**
     * Parses a blood pressure measurement indication.
     *
     * @param data raw indication bytes
     */
    private DeviceData processOmron9200Data(byte[] data) {
        // Walks the packet with a running offset: a flags byte, three 16-bit values, then optional
        // timestamp and pulse fields in the order the flags mark them.
        int offset = 0;
        int systolicValue, diastolicValue, meanApValue;
        byte[] tmp = new byte[2];
        BPData result = new BPData();

        //get Unit , 0 : mmHg , 1 : kPa
        boolean kPa = false;
        // Bit 0 marks kPa units, bit 1 a timestamp and bit 2 a pulse rate. For example, flags 0x04
        // means mmHg, no timestamp, pulse present.
        byte flags = data[offset++];
        if ((flags & 1) > 0) {
            kPa = true;
        }
        //has Timestamp or not
        boolean hasTimestamp = false;
        if ((flags & 2) > 0) {
            hasTimestamp = true;
        }
        //has pulserate or not
        boolean hasPulseRate = false;
        if ((flags & 4) > 0) {
            hasPulseRate = true;
        }
        //show unit
        String baseUnit = "mmHg";
        if (kPa) {
            baseUnit = "kPa";
        }
        String aggData = "";

        //get bp value
        System.arraycopy(data, offset, tmp, 0, 2);
        offset += 2;
        ByteBuffer bb = ByteBuffer.wrap(tmp);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Each value is a little-endian signed 16-bit integer, so the bytes 0x78 0x00 give 120 and
        // 0x50 0x00 give 80.
        systolicValue = bb.getShort();

        System.arraycopy(data, offset, tmp, 0, 2);
        offset += 2;
        bb = ByteBuffer.wrap(tmp);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        diastolicValue = bb.getShort();

        System.arraycopy(data, offset, tmp, 0, 2);
        offset += 2;
        bb = ByteBuffer.wrap(tmp);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        meanApValue = bb.getShort();

        AppLog.bleInfo("systolicValue:" + systolicValue + " " + baseUnit);
        AppLog.bleInfo("diastolicValue:" + diastolicValue + " " + baseUnit);
        AppLog.bleInfo("meanApValue:" + meanApValue + " " + baseUnit);
        // The unit is only logged; the numbers are stored as read, whatever their unit.
        result.setSys((short) systolicValue);
        result.setDia((short) diastolicValue);
        result.setMeanAp((short) meanApValue);

        //get timestamp
        if (hasTimestamp) {
            // The seven timestamp bytes (two-byte year, then month, day, hour, minute, second) are
            // only logged. Reading them still moves the offset, so the pulse rate is found at byte
            // 14 instead of byte 7.
            System.arraycopy(data, offset, tmp, 0, 2);
            offset += 2;
            bb = ByteBuffer.wrap(tmp);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int year = bb.getShort();
            int month = data[offset++];
            int day = data[offset++];
            int hour = data[offset++];
            int min = data[offset++];
            int sec = data[offset++];
            String dateData = String.format(Locale.US, "%1$04d-%2$02d-%3$02d", year, month, day);
            String timeData = String.format(Locale.US, "%1$02d:%2$02d:%3$02d", hour, min, sec);
            AppLog.bleInfo("Timestamp Data:" + dateData + " " + timeData);
        }
        //get pulserate
        String pulseRateData = "----";
        // When the pulse flag is clear, the saved pulse rate stays 0 and the log shows "----".
        short pp = 0;
        if (hasPulseRate) {
            System.arraycopy(data, offset, tmp, 0, 2);
            offset += 2;
            bb = ByteBuffer.wrap(tmp);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            pp = bb.getShort();
            pulseRateData = Short.toString(pp);
            AppLog.bleInfo("PulseRate Data:" + pulseRateData);
        }
        result.setPulseRate(pp);
        AppLog.d("Add history");
        // Holds a comma-joined summary of the readings and the flags in hex.
        aggData = systolicValue + "," + diastolicValue + "," + meanApValue + "," + pulseRateData + "," + String.format(Locale.US, "%1$02x", flags);

        aggData = "## For aggregation ## ";
        AppLog.i(aggData + "," + systolicValue + "," + diastolicValue + "," + meanApValue);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.dMethodIn();
        super.onCreate(savedInstanceState);
        // The layout and ButterKnife.bind must come before any use of the injected views below.
        setContentView(R.layout.activity_bp_measure);
        ButterKnife.bind(this);
        requestRuntimePermissions(sRequiredPermissions);
        /* init device */
        initDevice();
        /* init view */
        initViews();
        initListener();
        vitalFragment = VitalSignFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.panel_fragment, vitalFragment).commit();
        // Opens patient selection at once, so a patient is normally picked before measuring.
        getPatient();

    }

    @Override
    protected void onResume() {
        AppLog.dMethodIn();
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppLog.dMethodIn();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.dMethodIn();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current patient and row id as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PATIENT:
                // A newly picked patient starts a new measurement, so the next save creates its own row.
                currentDataIdFromDB = -1;
                SharedData ss = SharedData.getInstance();
                // Relies on PatientActivity having stored the chosen patient in SharedData before
                // returning RESULT_OK.
                Patient p = ss.getPatient();
                patientName.setText(p.getName());
                break;
            default:
                break;
        }
    }

    private static final String[] sRequiredPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Check permission
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestRuntimePermissions(final String[] permissions) {
        AppLog.dMethodIn();
        // Below API 23, permissions are granted at install time, so nothing is requested.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            AppLog.i("Unsupported runtime permissions.");
            return false;
        }
        List<String> deniedPermission = new ArrayList<>();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_DENIED == checkSelfPermission(permission)) {
                deniedPermission.add(permission);
            }
        }
        // Returns true only when a request was shown; the answer arrives later in
        // onRequestPermissionsResult.
        if (deniedPermission.isEmpty()) {
            AppLog.i("Runtime permissions are permitted.");
            return false;
        }
        final String[] requestPermissions = deniedPermission.toArray(new String[deniedPermission.size()]);
        requestPermissions(requestPermissions, 0);
        AppLog.i("Request permissions.");
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        AppLog.dMethodIn();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denial is enough to show the message, and break keeps it to one toast.
        for (int result : grantResults) {
            if (PackageManager.PERMISSION_DENIED == result) {
                Toast.makeText(this, R.string.location_permission_denied_message, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @OnClick(R.id.saveButton)
    public void onSaveClick() {
        // The same user and patient check as the start button applies, since saveOnDB reads both
        // ids.
        if (!checkUserAndPatientExist()) {
            Snackbar.make(findViewById(R.id.vital_sign_main), R.string.must_set_user_and_patient, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Manual save builds a reading from the panel values alone, with nothing taken from the
        // device.
        BPData result = new BPData();
        // Each getter has its own try, so a bad panel entry logs an error and leaves only that
        // field unset while the others are still saved.
        try {
            result.setSys((short) vitalFragment.getSys());
        } catch (Exception ex) {
            AppLog.e(ex.toString());
        }
        try {
            result.setDia((short) vitalFragment.getDia());
        } catch (Exception ex) {
            AppLog.e(ex.toString());
        }
        try {
            result.setPulseRate((short) vitalFragment.getPR());
        } catch (Exception ex) {
            AppLog.e(ex.toString());
        }
        try {
            result.setRR((short) vitalFragment.getRR());
        } catch (Exception ex) {
            AppLog.e(ex.toString());
        }
        try {
            result.setSpo2((short) vitalFragment.getSpo2());
        } catch (Exception ex) {
            AppLog.e(ex.toString());
        }
        try {
            result.setBT(String.valueOf(vitalFragment.getTemperature()));
        } catch (Exception ex) {
            AppLog.e(ex.toString());
        }
        try {
            result.setPain((short) vitalFragment.getPain());
        } catch (Exception ex) {
            AppLog.e(ex.toString());
        }
        saveOnDB(result);
        // The Handler is created on the main thread, so the runnable runs there.
        Handler handler = new Handler();

        Runnable r = new Runnable() {
            public void run() {// return to patient selection
                Intent intent = new Intent(BPAndTempActivity.this, PatientActivity.class);
                BPAndTempActivity.this.startActivityForResult(intent, REQUEST_PATIENT);
            }
        };

        // Patient selection reopens 2.5 seconds after the save starts. When a patient is picked,
        // onActivityResult resets the row id for the next measurement.
        handler.postDelayed(r, 2500);
    }
}
