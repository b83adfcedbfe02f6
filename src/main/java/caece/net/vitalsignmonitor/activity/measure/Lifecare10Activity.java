/*
 * Connects to a paired Bluetooth vital-sign device through RxBluetooth, runs its byte stream
 * through a state machine that reads one byte at a time, and shows and stores each blood-pressure
 * reading. onCreate resolves the device MAC and UUID and creates the VSDataPresenter with a
 * callback. It then subscribes, either at once or after the enable-Bluetooth prompt returns OK.
 * The connect observable hands a socket to getSocketAndPrepareConnection, which sends every
 * received byte to the presenter on the main thread and sends the negotiate packet. A
 * checksum-matched reading reaches receivedData, which updates VitalSignFragment and saves through
 * DataManager: the first save creates a record whose id later readings reuse until a new patient
 * is picked.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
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
import caece.net.vitalsignmonitor.entity.deviceData.VitalSignData;
import caece.net.vitalsignmonitor.util.AppLog;
import caece.net.vitalsignmonitor.util.CRC8;
import caece.net.vitalsignmonitor.util.CommonFunction;
import caece.net.vitalsignmonitor.util.GattUUID;

import com.github.ivbaranov.rxbluetooth.BluetoothConnection;
import com.github.ivbaranov.rxbluetooth.RxBluetooth;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Lifecare10Activity extends RxAppCompatActivity {

    /**
     * Request code for the patient picker; a RESULT_OK with this code resets the stored record id.
     */
    public static final int REQUEST_PATIENT = 0;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Checked and requested at creation on API 23 and above.
     */
    private static final String[] sRequiredPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Parser state carries over between calls, so one instance must see the device's bytes in
     * arrival order; processData is synchronized so only one byte is handled at a time.
     */
    public static class VSDataPresenter {
        /**
         * Sent once the byte-stream subscription has been set up on a new connection.
         */
        public static final byte[] NegotiatePackage = {
                (byte) 0xAA, 0x55, (byte) 0xFF, 2, 1, (byte) 202
        };
        /**
         * Sent by the start-measure button; the reply comes back byte by byte through processData.
         */
        public static final byte[] StartMeasure = {
                (byte) 0xAA, 0x55, 64, 2, 1, 19
        };
        public static final byte[] StopMeasure = {
                (byte) 0xAA, 0x55, 64, 2, 2, 31
        };
        /**
         * Created fresh when a BP type byte arrives and filled field by field; handed to the
         * callback only when the closing checksum matches.
         */
        private VitalSignData vsData;
        private enum Type {
            HANDSHAKE,
            BP
        }
        /**
         * HEADER waits for 0xAA then 0x55, followed by type, length, one control byte, then either
         * name bytes or four reading fields, then one checksum byte.
         */
        private enum State {
            HEADER,
            INIT,
            TYPE,
            LENGTH,
            CONTENT_TYPE,
            DEVICE_NAME,
            SYS,
            MAP,
            DIA,
            PLUS,
            CRC
        }

        private State state = State.HEADER;
        /**
         * Scratch buffer reused per state: in HEADER it holds at most the previous byte, in
         * DEVICE_NAME the name bytes, in SYS the two systolic bytes.
         */
        private Queue<Byte> deviceData = new LinkedList<>();
        private Type type;
        /**
         * Length byte of the current packet; only DEVICE_NAME uses it, collecting size - 2 bytes.
         */
        private int size;
        /**
         * Running checksum of the current packet, from the header through the byte just before the
         * checksum byte.
         */
        private CRC8 crc8 = new CRC8();
        /**
         * Used only in the constructor, to log the checksums of the command packets.
         */
        private CRC8 crcCheck = new CRC8();
        /**
         * Null until registerCallback; checked before each use.
         */
        private Callback callback;

        /**
         * Logs the checksum of each command packet, resetting crcCheck after each so the two
         * results don't accumulate.
         */
        public VSDataPresenter() {
            crcCheck.update(StartMeasure);
            AppLog.d("CRC Start" + String.valueOf(crcCheck.getValue()));
            crcCheck.reset();
            crcCheck.update(StopMeasure);
            AppLog.d("CRC Stop" + String.valueOf(crcCheck.getValue()));
            crcCheck.reset();
        }

        /**
         * Only one callback is held; a second registration replaces the first.
         */
        public void registerCallback(Callback callback) {
            this.callback = callback;
        }

        /**
         * Drops buffered bytes and goes back to hunting for a header; the checksum is restarted
         * when the next header matches.
         */
        private void enterError() {
            AppLog.d("Enter error state");
            deviceData.clear();
            state = State.HEADER;
        }

        // Parses the device packet one byte at a time
        public synchronized void processData(byte newData) {
            AppLog.d("BT: " + newData);
            // Every byte except the checksum byte itself goes into crc8; bytes fed in while
            // hunting for a header are discarded when the header matches and crc8 is restarted.
            if (state != State.CRC) {
                crc8.update(newData);
            }
            switch (state) {
                case HEADER: {
                    // Keeps only the latest byte: after AA then 55 the queue is [AA, 55], poll
                    // returns AA and the header matches; after 12 then 34 the older 12 is dropped.
                    // The poll runs only when the new byte is 0x55, and on a queue of just [55] it
                    // removes that byte without a match.
                    deviceData.add(newData);
                    if (newData == 0x55 && (deviceData.poll()) == (byte) 0xAA) {
                        state = State.TYPE;
                        deviceData.clear();
                        // Restarts the checksum and seeds it with the two header bytes, so it
                        // covers exactly this packet from its first byte.
                        crc8.reset();
                        crc8.update(new byte[]{(byte) 0xAA, 0x55});
                    } else if (deviceData.size() > 1) {
                        deviceData.poll();
                    }
                    break;
                }
                case INIT: {
                    break;
                }
                case TYPE: {
                    // LENGTH is set before the switch so that enterError, which runs after it,
                    // leaves the state at HEADER for an unknown type byte.
                    state = State.LENGTH;
                    switch (newData) {
                        case (byte) 0xFF: {
                            type = Type.HANDSHAKE;
                            break;
                        }
                        case 0x43: {
                            type = Type.BP;
                            vsData = new VitalSignData();
                            break;
                        }
                        default:
                            VSDataPresenter.this.enterError();
                            break;
                    }
                    break;
                }
                case LENGTH: {
                    size = newData;
                    state = State.CONTENT_TYPE;
                    break;
                }
                case CONTENT_TYPE: {
                    // This byte is only logged; the type chosen in TYPE decides whether name bytes
                    // or reading fields follow.
                    switch (type) {
                        case HANDSHAKE: {
                            // ControlByte不做判断
                            AppLog.d("HANDSHAKE CRC: " + newData);
                            state = State.DEVICE_NAME;
                            break;
                        }
                        case BP: {
                            // ControlByte不做判断
                            AppLog.d("BP CRC: " + newData);
                            state = State.SYS;
                            break;
                        }
                    }
                    break;
                }
                case DEVICE_NAME: {
                    deviceData.add(newData);
                    // With a length byte of 5, three name bytes are gathered before moving to the
                    // checksum state.
                    if (deviceData.size() == (size - 2)) {
                        AppLog.d("DeviceName = " + deviceData.toString());
                        state = State.CRC;
                        deviceData.clear();
                    }
                    break;
                }
                case SYS: {
                    deviceData.add(newData);
                    if (deviceData.size() == 2) {
                        // Systolic is two bytes, low byte first: low 0x2C and high 0x01 give
                        // 0x012C = 300. Masking low with 0xFF stops its sign extension from
                        // overwriting the high byte's bits.
                        byte low = deviceData.poll();
                        byte high = deviceData.poll();
                        short sys = (short) (high << 8 | (low & 0xFF));
                        vsData.setSys(sys);
                        state = State.MAP;
                    }
                    break;
                }
                case MAP: {
                    // Read as unsigned, so 0xB4 gives 180 rather than -76; DIA and PLUS below use
                    // the same rule.
                    short map = (short) (newData & 0xFF);
                    vsData.setMeanAp(map);
                    state = State.DIA;
                    break;
                }
                case DIA: {
                    short dia = (short) (newData & 0xFF);
                    vsData.setDia(dia);
                    state = State.PLUS;
                    break;
                }
                case PLUS: {
                    short pr = (short) (newData & 0xFF);
                    vsData.setPulseRate(pr);
                    state = State.CRC;
                    break;
                }
                case CRC: {
                    switch (type) {
                        case HANDSHAKE: {
                            state = State.DEVICE_NAME;
                            break;
                        }
                        case BP: {
                            // The checksum byte is compared with the low eight bits of crc8, which
                            // covers header through pulse byte; on a mismatch the reading is
                            // dropped without notice.
                            if (callback != null && (byte) crc8.getValue() == newData) {
                                callback.onDataReceive(vsData);
                            }
                            break;
                        }
                    }
                    // Both types end here: state becomes HEADER whatever the branch above set, and
                    // the checksum restarts for the next packet.
                    crc8.reset();
                    state = State.HEADER;
                    break;
                }
                default: {
                    crc8.reset();
                    state = State.HEADER;
                }
            }

        }

        /**
         * Called on the thread that calls processData, which in this activity is the main thread.
         */
        public interface Callback {
            void onDataReceive(VitalSignData result);
        }
    }

    /**
     * One permit, held from the start of a save until its success or failure callback, so saves
     * run one at a time.
     */
    private final Semaphore lockDBid = new Semaphore(1);
    /**
     * -1 means no record exists yet for the current patient; otherwise it holds the id returned by
     * the last save.
     */
    private long currentDataIdFromDB = -1;
    private DataManager dataManager = new DataManager(this);
    private Subscription stateSubscription;
    private Subscription connectedSubscription;
    private RxBluetooth vsRxBT;
    private BluetoothDevice vsBTDevice;
    /**
     * Set once a socket is obtained; null means not connected, which onStartMeasure checks.
     */
    private BluetoothConnection vsBTConnection;
    private UUID vsUUID;
    private VitalSignFragment vitalFragment;
    private VSDataPresenter presenter;
    private String vsMac;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.panel_fragment)
    FrameLayout panelFragment;
    @BindView(R.id.vital_sign_main)
    LinearLayout vitalSignMain;
    @BindView(R.id.setting_deviceName)
    TextView settingDeviceName;
    @BindView(R.id.patient_name)
    EditText patientName;
    @BindView(R.id.button_start_measure)
    Button buttonStartMeasure;
    @BindView(R.id.main_viewpager_editText_Measurestaff)
    TextView mainViewpagerEditTextMeasurestaff;
    @BindView(R.id.saveButton)
    Button saveButton;
    @BindView((R.id.main_viewpager_LinearLayout1))
    LinearLayout mainViewpagerLinearLayout1;
    @BindView(R.id.main_viewpager_imageView_connect)
    ImageView mainViewpagerImageViewConnect;
    /**
     * Shown when Bluetooth stays off after the enable prompt, just before the screen closes.
     */
    @BindString(R.string.bt_device_disabled)
    String btDisabled;

    @OnClick(R.id.patient_name)
    public void onPatientFieldClick() {
        // The picker's answer arrives in onActivityResult with REQUEST_PATIENT.
        Intent intent = new Intent(this, PatientActivity.class);
        startActivityForResult(intent, REQUEST_PATIENT);
    }

    private void initViews() {
        toolbar.setTitle(R.string.vitalsign_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow in the toolbar closes the screen.
        toolbar.setNavigationOnClickListener((e) -> finish());
    }

    private void initListener() {
        // Replaces the navigation listener set in initViews; both finish the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Receives each adapter state change from subscribe on the main thread; the body takes no
     * action.
     */
    void stateChange(int state) {
    }
    private void subscribe() {
        // State changes are observed on a computation thread and delivered on the main thread.
        stateSubscription = vsRxBT.observeBluetoothState()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((state) -> {
                    stateChange(state);
                });

        // Connecting runs on an I/O thread and the socket is delivered on the main thread, so it
        // arrives only after onCreate returns and vitalFragment is set.
        connectedSubscription = vsRxBT.observeConnectDevice(vsBTDevice, vsUUID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((socket) -> {
                    getSocketAndPrepareConnection(socket);
                }, (error) -> {
                    showError(error);
                });
    }

    void getSocketAndPrepareConnection(BluetoothSocket bluetoothSocket) {
        try {
            vsBTConnection = new BluetoothConnection(bluetoothSocket);
            // Bytes are read on an I/O thread and delivered in order on the main thread, one per
            // call into the presenter.
            vsBTConnection.observeByteStream()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe((newData) -> {
                        processData(newData);
                    }, (error) -> {
                        showError(error);
                    });

            vsBTConnection.send(VSDataPresenter.NegotiatePackage);
        } catch (Exception e) {
            e.printStackTrace();
            showError(e);
            // On any failure while wrapping or subscribing, the socket is closed; a failed close
            // is only printed.
            try {
                bluetoothSocket.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
    }

    /**
     * Unboxes each streamed Byte for the presenter's byte-based parser.
     */
    void processData(Byte newData) {
        presenter.processData(newData);
    }

    void showError(Throwable error) {
        AppLog.e("Subscribe but error: " + error.toString());
        Snackbar.make(findViewById(R.id.vital_sign_main), "Subscribe but error: " + error.toString(), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Called from onDestroy; the null checks let it run even when subscribe never ran, for example
     * when Bluetooth was never enabled.
     */
    private void unsubscribe() {
        if (stateSubscription != null && !stateSubscription.isUnsubscribed()) {
            stateSubscription.unsubscribe();
            stateSubscription = null;
        }
        if (connectedSubscription != null && !connectedSubscription.isUnsubscribed()) {
            connectedSubscription.unsubscribe();
            connectedSubscription = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void initDevice() {
        new DataManager(this);
        DeviceSet deviceSet = SampleApplication.getDeviceSet(this);

        // The MAC comes from the stored pairing info under the device's label; when it is empty,
        // vsRxBT stays null, isBTAvailable returns false and no connection is attempted.
        vsMac = deviceSet.getAllPairInfo().get("生命徵象儀 Lifecare-10");
        if (!vsMac.isEmpty()) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            vsBTDevice = adapter.getRemoteDevice(vsMac);
            if (vsBTDevice != null) {
                vsUUID = GattUUID.CustomizationUUID.Lifecare10.getUuid();
                vsRxBT = SampleApplication.getRxBTClient(this);
            }
        }

    }

    @OnClick(R.id.button_start_measure)
    public void onStartMeasure() {
        // A measurement is refused until both a user and a patient are selected, since the reading
        // could not be stored without them.
        if (!checkUserAndPatientExist()) {
            Snackbar.make(findViewById(R.id.vital_sign_main), R.string.must_set_user_and_patient, Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (vsBTConnection == null) {
            Snackbar.make(findViewById(R.id.vital_sign_main), R.string.device_disconnected, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Only sends the command; the reading comes back later through the presenter callback.
        vsBTConnection.send(VSDataPresenter.StartMeasure);
    }

    private boolean checkUserAndPatientExist() {
        SharedData shareData = SharedData.getInstance();
        return (shareData.getPatient() != null) && shareData.getUser() != null;
    }

    private boolean isBTAvailable() {
        // The null check covers the case where initDevice found no paired device.
        return vsRxBT != null && vsRxBT.isBluetoothAvailable() && vsRxBT.isBluetoothEnabled();
    }

    /**
     * The display is updated before the user and patient check, so a reading is shown even when it
     * cannot be stored.
     */
    private void receivedData(VitalSignData result) {
        vitalFragment.setSys(result.getSys());
        vitalFragment.setDia(result.getDia());
        vitalFragment.setPR(result.getPulseRate());
        vitalFragment.setSpo2(result.getSpo2());
        if (!checkUserAndPatientExist()) {
            Snackbar.make(findViewById(R.id.vital_sign_main), R.string.must_set_user_and_patient, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Record row columns: detection time, device MAC, user id and patient id.
        ContentValues userAndPatientData = new ContentValues();
        SharedData sharedData = SharedData.getInstance();
        userAndPatientData.put("detectionTime", CommonFunction.getCurrentTime());
        userAndPatientData.put("deviceMac", vsMac);
        userAndPatientData.put("user", sharedData.getUser().getId());
        userAndPatientData.put("patient", sharedData.getPatient().getId());

        try {
            // Makes a second reading wait up to five seconds for the first save to store its id
            // before choosing between creating a record and appending to it.
            lockDBid.tryAcquire(5, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            AppLog.e("Timeout! unlock");
            lockDBid.release();
        }
        // With -1 the record row is saved first and its new id is passed to result.save; after
        // that, readings are saved under the stored id.
        if (currentDataIdFromDB == -1) {
            dataManager.save(userAndPatientData)
                    .flatMap((id) -> result.save(id, dataManager))
                    .subscribeOn(Schedulers.io())
                    .subscribe((resultId) -> {
                        AppLog.d("resultId = " + resultId);
                        // Runs on the I/O thread because no observeOn is applied; the returned id
                        // becomes the one later readings use.
                        currentDataIdFromDB = resultId;
                        lockDBid.release();
                    }, this::onSaveFailure);
        } else {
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
     * Releases the permit so the next reading can proceed; the error arrives on the I/O thread, so
     * the snackbar is posted to the UI thread.
     */
    private void onSaveFailure(Throwable error) {
        lockDBid.release();
        runOnUiThread(() -> showError(error));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.dMethodIn();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vitalsign_measure);
        ButterKnife.bind(this);
        requestRuntimePermissions(sRequiredPermissions);

        initDevice();
        initViews();

        initListener();
        // The presenter and its callback exist before subscribe, so no incoming byte finds
        // presenter null.
        presenter = new VSDataPresenter();
        presenter.registerCallback(new VSDataPresenter.Callback() {
            @Override
            public void onDataReceive(VitalSignData result) {
                receivedData(result);
            }
        });

        // If Bluetooth is off but a device was resolved, the user is asked to enable it and
        // subscribing waits for onActivityResult.
        if (isBTAvailable()) {
            subscribe();
        } else if (vsRxBT != null) {
            vsRxBT.enableBluetooth(this, REQUEST_ENABLE_BT);
        }

        vitalFragment = VitalSignFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.panel_fragment, vitalFragment).commit();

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
    protected void onDestroy() {
        // Each teardown step is guarded because the device may never have been resolved or
        // connected.
        if (vsRxBT != null) {
            vsRxBT.cancelDiscovery();
        }
        unsubscribe();
        if (vsBTConnection != null) {
            vsBTConnection.closeConnection();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.dMethodIn();
        boolean result;
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        //如果操作成功
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PATIENT: {
                    // A new patient starts a new record: -1 makes the next reading create a fresh
                    // row instead of appending to the previous patient's.
                    currentDataIdFromDB = -1;
                    Patient patient = SharedData.getInstance().getPatient();
                    patientName.setText(patient.getName());
                    break;
                }
                case REQUEST_ENABLE_BT: {
                    // Rechecks availability after the user's answer; if it is still unavailable,
                    // the screen closes.
                    if (isBTAvailable()) {
                        subscribe();
                    } else {
                        Snackbar.make(findViewById(R.id.vital_sign_main), btDisabled, Snackbar.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // Declining the enable-Bluetooth prompt closes the screen; a cancelled patient picker
            // leaves everything unchanged.
            Snackbar.make(findViewById(R.id.vital_sign_main), btDisabled, Snackbar.LENGTH_SHORT).show();
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestRuntimePermissions(String[] requestPermissions) {
        AppLog.dMethodIn();

        // Runtime permissions exist only from API 23; below that the method logs and returns
        // false.
        boolean isRequestPermissions = (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT);
        if (true == isRequestPermissions) {
            List<String> deniedPermission = new ArrayList<>();
            for (String permission : requestPermissions) {
                if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                    deniedPermission.add(permission);
                }
            }

            // Returns true only when a request was actually issued for at least one missing
            // permission.
            if (deniedPermission.isEmpty()) {
                isRequestPermissions = false;
                AppLog.i("Runtime permissions are permitted.");
            } else {
                String[] permissions = deniedPermission.toArray(new String[deniedPermission.size()]);
                requestPermissions(permissions, 0);
                AppLog.i("Request permissions.");
            }
        } else {
            AppLog.i("Unsupported runtime permissions.");
        }

        return isRequestPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AppLog.dMethodIn();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // At most one toast, however many permissions were refused.
        for (int result : grantResults) {
            if (PackageManager.PERMISSION_GRANTED != result) {
                Toast.makeText(this, R.string.location_permission_denied_message, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @OnClick(R.id.saveButton)
    public void onSaveClick() {
        // A record id exists only after a reading was saved for the current patient; without one
        // the user is warned.
        if (currentDataIdFromDB == -1) {
            Toast.makeText(this, R.string.no_db_id, Toast.LENGTH_SHORT).show();
        }
    }
}
