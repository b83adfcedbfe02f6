/*
 * Shows one randomly generated vital-sign reading and lets the user save it, while a demo
 * Bluetooth link is kept alive in the background. onCreate builds a single Record for a random
 * patient and user 1, shows its pulse and blood pressure, and starts two timers. One timer returns
 * to DemoActivity after 120 s. The other writes a stop command every 290 s, but restarts whenever
 * the service's static measure flag is set. onStart creates DemoBluetoothService once with two
 * polling threads, and both stop when onDestroy clears startConnectFlag.
 */
package caece.net.vitalsignmonitor.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.entity.User;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.service.BluetoothService;
import caece.net.vitalsignmonitor.service.DemoBluetoothService;
import caece.net.vitalsignmonitor.util.CommonFunction;
import caece.net.vitalsignmonitor.util.Constants;
import caece.net.vitalsignmonitor.util.Tools;

import java.util.ArrayList;

public class DemoSimulationActivity extends AppCompatActivity {
    String TAG = DemoSimulationActivity.class.getSimpleName();
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindString(R.string.demo_simulation_template)
    String demo;
    @BindString(R.string.demo_simulation_template_started)
    String demoStarted;
    @BindView(R.id.simulationBtn)
    Button simulationBtn;
    @BindView(R.id.pr_value)
    TextView prValue;
    @BindView(R.id.bp_value)
    TextView bpValue;
    DataManager dataManager;
    CommonFunction commonFunction = new CommonFunction();
    Context context;
    BluetoothDevice device;
    DemoBluetoothService mBTService = null;
    ConnectThread connectThread;
    HandShakerThread handShakerThread;
    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Volatile because it is written on the main thread in setup and onDestroy but read in the
     * loops of both worker threads; setting it false ends both loops.
     */
    volatile boolean startConnectFlag = true;
    String mConnectedDeviceName = null;

    Intent intent;
    Patient patient;
    User user;
    Record mRecord;
    CountDownTimer stopMeasureDownTimer;
    /**
     * In seconds; the stop command goes out only after this many seconds pass with the measure
     * flag never set on a tick.
     */
    int stopMeasureSeconds = 290;
    /**
     * In seconds; when this runs out the screen returns to DemoActivity.
     */
    int countdownSeconds = 120;
    CountDownTimer countDownTimer;
    boolean mDemoStarted;

    /**
     * Written to the service by the measure timer after passing through Tools.getCRC; being
     * static, every instance of this screen works on the same array.
     */
    static byte[] nibp_stop = {(byte) 0xAA, 0x55, 0x40, 0x02, 0x02, 0x00};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_simulation);
        ButterKnife.bind(this);
        toolbar.setTitle(getResources().getString(R.string.demo_simulation_header));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        context = this;
        dataManager = new DataManager(context);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, getString(R.string.bluetooth_is_not_available), Toast.LENGTH_LONG).show();
            finish();
        }

        // Must run before the two setText calls, which read mRecord and would fail while it is
        // still null.
        simulation();

        // show the simulated pulse rate and blood pressure
        prValue.setText(String.format("%s", mRecord.getNIBP_PR() & 0xFF));
        // Values were cast to byte when stored, so any above 127 read back negative; a systolic of
        // 190 is stored as -66, and masking with 0xFF turns it back into 190.
        bpValue.setText(String.format("%s / %s", mRecord.getSys_value() & 0xFF, mRecord.getDia_value() & 0xFF));

        // Both timers start here, so onDestroy can cancel them without a null check.
        startCounting(countdownSeconds);
        startMeasureCounting(stopMeasureSeconds);
    }

    public void saveRecord() {
        // The returned row id is only logged.
        long id = dataManager.saveSimulation(mRecord);
        Log.d(TAG, "simulation id=" + id);
    }

    public void simulation() {
        Log.d(TAG, "simulation");
        String vsTag = SupportedDevice.Type.VitalSign.toString();
        ArrayList<Patient> patients = dataManager.getPatientList();
        // The patient list must hold at least one entry, since get on an empty ArrayList throws.
        int num = Tools.randomNum(0, patients.size()-1);

        patient = patients.get(num);
        // Every simulated record is attributed to the user with id 1.
        user = dataManager.getUserById(1L);

        int pulse=Tools.randomNum(50, 130);
        int bt=Tools.randomNum(350, 400);
        int breathe=Tools.randomNum(14, 20);
        mRecord = new Record();
        mRecord.setUuid(Tools.guid());
        mRecord.setUser(user);

        mRecord.setPatient(patient);
        mRecord.setDeviceMac(dataManager.getDeviceMAC(vsTag));
        String recordTime = CommonFunction.getCurrentTime();
        mRecord.setNIBP_Format_Date_Time(recordTime);
        mRecord.setNIBP_PR((byte) (Tools.randomNum(14, 20)));
        mRecord.setSys_value((byte) Tools.randomNum(110, 190));
        mRecord.setDia_value((byte) Tools.randomNum(50, 120));
        mRecord.setMap_value((byte) Tools.randomNum(100, 110));
        mRecord.setSPO2((byte) Tools.randomNum(90, 99));
        // This call is the one that remains in NIBP_PR, so the pulse shown on screen lies between
        // 50 and 130.
        mRecord.setNIBP_PR((byte) pulse);
        mRecord.setTemp(bt);
        mRecord.setResp((byte)breathe);
        mRecord.setPain((byte) Tools.randomNum(0, 5));
        mRecord.setUploadFlag(0);
        mRecord.setCompleteFlag(1);
        mRecord.setSaveFlag(1);

    }

    @Override
    public void onStart() {
        super.onStart();
        dataManager.logoPush();
        // mBTService is null only until the first setup, so returning to this screen does not
        // create a second service or second pair of threads.
        if (mBTService == null) {
            setup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the service if its state has dropped back to STATE_NONE, for example after it
        // was stopped while the screen was away.
        if (mBTService != null) {
            if (mBTService.getState() == BluetoothService.STATE_NONE) {
                // Start the Bluetooth services
                mBTService.start();
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        if(mBTService != null) {
            Log.d(TAG,"onDestroy mBTService.stop()");
            mBTService.stop();
        }
        startConnectFlag = false;
        // This only wakes the connect thread from its sleep. The handshake thread is not
        // interrupted and ends on its next check of the flag, within about 1 s. There is no
        // connect thread when onCreate finished the screen before onStart.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
        // Cancelling stops the timed return to DemoActivity and the repeating stop command once
        // this screen is gone.
        stopMeasureDownTimer.cancel();
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void setup() {
        Log.d(TAG, "setup");
        // The service and its pair of threads are created on the first onStart only; onDestroy
        // ends them.
        mBTService = new DemoBluetoothService(this, mHandler);
        startConnectFlag = true;
        // mBTService is assigned before the threads start because both loops call it on their
        // first pass.
        connectThread = new ConnectThread();
        connectThread.start();
        handShakerThread = new HandShakerThread();
        handShakerThread.start();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // user rotated screen to landscape
        } else if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // user rotated screen to portrait
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item opens DemoActivity before finishing; the toolbar's own listener
                // only finishes.
                intent = new Intent(context, DemoActivity.class);
                startActivity(intent);
                finish();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @OnClick(R.id.simulationBtn)
    public void onViewClicked() {
        // The first click saves mRecord once and disables the button, so the same record is not
        // saved twice from this screen.
        if (!mDemoStarted){
            saveRecord();
            mDemoStarted = true;
            simulationBtn.setText(demoStarted);
            simulationBtn.setEnabled(false);
        } else {
            mDemoStarted = false;
            simulationBtn.setText(demo);
        }
    }

    private void startCounting(int sec) {
        // For 120 s this gives 120000 ms, ticking every 1000 ms.
        long time = sec * 1000;
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 119000 ms left, mSecond is 119, hour 0, minutes 1 and sec 59, which pads to
                // "  00:01:59".
                long mSecond = millisUntilFinished / 1000;
                long hour = mSecond / 60 / 60;
                long minutes = (mSecond - hour * 60 * 60) / 60;
                long sec = mSecond - (hour * 60 * 60 + minutes * 60);
                String mHour;
                String mMinutes;
                String mSec;
                if (hour == 0)
                    mHour = "00";
                else if (hour < 10){
                    mHour = "0" + hour;
                } else {
                    mHour = "" + hour;
                }
                if (minutes == 0)
                    mMinutes = "00";
                else if (minutes < 10){
                    mMinutes = "0" + minutes;
                } else {
                    mMinutes = "" + minutes;
                }
                if (sec == 0)
                    mSec = "00";
                else if (sec < 10){
                    mSec = "0" + sec;
                } else {
                    mSec = "" + sec;
                }
                String mTime = "  " + mHour + ":" + mMinutes + ":" + mSec;
                // The formatted time is only logged, not shown on screen.
                Log.d(TAG, "startCounting mTime=" + mTime);
            }

            @Override
            public void onFinish() {
                // Runs when the 120 s run out without the screen being destroyed first.
                intent = new Intent(DemoSimulationActivity.this, DemoActivity.class);
                startActivity(intent);
                finish();
            }
        }.start();
    }

    private void startMeasureCounting(int sec) {
        long time = sec * 1000;

        stopMeasureDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long mSecond = millisUntilFinished / 1000;
                long hour = mSecond / 60 / 60;
                long minutes = (mSecond - hour * 60 * 60) / 60;
                long sec = mSecond - (hour * 60 * 60 + minutes * 60);
                String mHour;
                String mMinutes;
                String mSec;
                if (hour == 0)
                    mHour = "00";
                else if (hour < 10){
                    mHour = "0" + hour;
                } else {
                    mHour = "" + hour;
                }
                if (minutes == 0)
                    mMinutes = "00";
                else if (minutes < 10){
                    mMinutes = "0" + minutes;
                } else {
                    mMinutes = "" + minutes;
                }
                if (sec == 0)
                    mSec = "00";
                else if (sec < 10){
                    mSec = "0" + sec;
                } else {
                    mSec = "" + sec;
                }
                String mTime = "  " + mHour + ":" + mMinutes + ":" + mSec;

                // Each tick with the flag set restarts the full 290 s, so onFinish fires only
                // after 290 s in which no tick saw measure as true.
                if (DemoBluetoothService.measure) {
                    Log.d(TAG, "StopMeasure start=" + mTime);
                    stopMeasureDownTimer.cancel();
                    stopMeasureDownTimer.start();
                }
                Log.d(TAG, "StopMeasure=" + mTime + "---measure=" + DemoBluetoothService.measure);
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "startMeasureCounting onFinish");
                // The command bytes go through Tools.getCRC before being written to the service.
                Tools.getCRC(nibp_stop, nibp_stop.length);
                mBTService.write(nibp_stop);
                stopMeasureDownTimer.cancel();
                // Restarting here makes the stop command repeat every 290 s for as long as the
                // screen lives.
                stopMeasureDownTimer.start();
            }
        }.start();
    }

    class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Polls every 3 s; whenever the service is not connected, it reads the stored MAC
            // again and retries the connection.
            while(startConnectFlag) {
                Log.d(TAG, "mBTService.getState()=" + mBTService.getState());
                // 3: connected
                if(mBTService.getState() != BluetoothService.STATE_CONNECTED) {
                    String vsTag = SupportedDevice.Type.VitalSign.toString();
                    String mac = dataManager.getDeviceMAC(vsTag);
                    // No address is stored until a device is paired, and getRemoteDevice would throw.
                    if (BluetoothAdapter.checkBluetoothAddress(mac)) {
                        device = mBluetoothAdapter.getRemoteDevice(mac);
                        mBTService.connect(device, true);
                    }
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy lands here; the loop then re-checks
                    // startConnectFlag, finds it false and ends.
                    e.printStackTrace();
                }

            }
        }
    }

    class HandShakerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Polls once a second and sends a handshake only while the service reports
            // STATE_CONNECTED, so it idles until ConnectThread has a link.
            while(startConnectFlag) {
                Log.d(TAG, "mBTService.getState()=" + mBTService.getState());
                // 3: connected
                if(mBTService.getState() == BluetoothService.STATE_CONNECTED) {
                    mBTService.handShaker();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Created on the main thread, so messages the service sends from its own threads are handled
     * on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_DEVICE_NAME:
                    // Keeps the name the service reports for the connected device under the
                    // "device_name" key.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    break;
                case Constants.MESSAGE_TOAST:
                    if (msg.getData().getString("toast").equals("1")) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
