/*
 * Start screen of the demo flow: it restarts UploadRecordService, keeps a DemoBluetoothService
 * trying to reach the vital-sign device whose address DataManager stores, and forwards the user to
 * the start or simulation screen. setup creates the service, then two polling threads that share
 * it through mBTService and run until onDestroy clears startConnectFlag. One thread reconnects
 * every 3 s while not connected; the other calls handShaker every second while connected. A 290 s
 * countdown restarts on each tick while DemoBluetoothService.measure is set, and each time it runs
 * out it writes nibp_stop to the device. If Bluetooth is off, setup waits until the user enables
 * it through the system request.
 */
package caece.net.vitalsignmonitor.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.service.BluetoothService;
import caece.net.vitalsignmonitor.service.DemoBluetoothService;
import caece.net.vitalsignmonitor.service.UploadRecordService;
import caece.net.vitalsignmonitor.util.Constants;
import caece.net.vitalsignmonitor.util.Tools;

public class DemoActivity extends AppCompatActivity {
    @BindView(R.id.startBtn)
    Button startBtn;
    @BindView(R.id.simulationBtn)
    Button simulationBtn;
    String TAG = "DemoActivity";
    DemoBluetoothService mBTService = null;
    BluetoothAdapter mBluetoothAdapter = null;
    ConnectThread connectThread;
    BluetoothDevice device;
    HandShakerThread handShakerThread;
    /**
     * Read by both polling threads and cleared on the main thread in onDestroy; volatile makes
     * that change visible to the loops.
     */
    volatile boolean startConnectFlag = true;
    DataManager dataManager;
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 1;
    String mConnectedDeviceName = null;
    Context context;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.activity_user_login)
    LinearLayout activityLogin;
    Intent intent;
    CountDownTimer stopMeasureDownTimer;
    /**
     * Packet written by the countdown's onFinish after Tools.getCRC has been called on it; being
     * static, the array is shared by every instance.
     */
    static byte[] nibp_stop = new byte[]{(byte) 0xAA, 0x55, 0x40,
            0x02, 0x02,
            0x00};

    /**
     * Countdown length in seconds, turned into 290,000 ms by startMeasureCounting.
     */
    int stopMeasureSeconds = 290;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        ButterKnife.bind(this);
        context = this;
        // DataManager supplies the stored device address that ConnectThread connects to.
        dataManager = new DataManager(context);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, getString(R.string.bluetooth_is_not_available), Toast.LENGTH_LONG).show();
            finish();
        }
        // Started once here; onTick and onFinish restart this same timer, so it keeps running
        // until onDestroy cancels it.
        startMeasureCounting(stopMeasureSeconds);

    }


    @Override
    public void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns.
        if (mBTService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't
            // started already
            if (mBTService.getState() == BluetoothService.STATE_NONE) {
                // Start the Bluetooth services
                mBTService.start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //开启service
        stopService();
        // Stopping first and then starting means UploadRecordService is stopped and started again
        // on every onStart, including each return to this screen.
        startService();


        // When Bluetooth is off, setup is not run here but in onActivityResult, once the user has
        // turned it on; onResume then starts the new mBTService.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            // The null check keeps a later onStart from creating a second service and a second
            // pair of polling threads.
            if (mBTService == null) {
                Log.d(TAG, "onStart mBTService == null");
                setup();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful enable from this request creates the service; if the user declines,
        // mBTService stays null and no threads start.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && mBTService == null) {
            setup();
        }
    }

    /**
     * The service must be assigned before the threads start, because both loops call
     * mBTService.getState() straight away with no null check; the flag is set true so the loops
     * run.
     */
    private void setup() {
        Log.d(TAG, "setup");
        mBTService = new DemoBluetoothService(this, mHandler);

        // 启动线程连接设备
        startConnectFlag = true;
        connectThread = new ConnectThread();
        connectThread.start();
        handShakerThread = new HandShakerThread();
        handShakerThread.start();

    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy mBTService.stop()");

        if (mBTService != null) {
            Log.d(TAG, "onDestroy mBTService.stop()");
            mBTService.stop();
        }

        // 关闭线程连接设备
        startConnectFlag = false;
        // Interrupting wakes the connect thread from its sleep so it sees the cleared flag sooner;
        // HandShakerThread is not interrupted and ends after its current one-second sleep.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        // Cancelling the repeating countdown stops onFinish from writing to the service after it
        // has been stopped.
        stopMeasureDownTimer.cancel();

        super.onDestroy();
    }

    /**
     * Every 3 s, while the service is not connected, looks up the stored vital-sign address and
     * asks the service to connect to it (second argument true); a connected service is left alone.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (startConnectFlag) {
                Log.d(TAG, "mBTService.getState()=" + mBTService.getState());
                // 3: connected
                if (mBTService.getState() != BluetoothService.STATE_CONNECTED) {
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
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Once a second, while the service is connected, calls handShaker; between connections it only
     * sleeps.
     */
    class HandShakerThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (startConnectFlag) {
                Log.d(TAG, "mBTService.getState()=" + mBTService.getState());
                // 3: connected
                if (mBTService.getState() == BluetoothService.STATE_CONNECTED) {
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


    // The Handler that gets information back from the DemoBluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    break;
                case Constants.MESSAGE_TOAST:
                    String toast_type = msg.getData().getString("toast");
                    if (toast_type.equals("1")) {
                    }
                    break;

            }
        }
    };


    public void startService() {
        // 开启服务的核心
        Intent intent = new Intent(context, UploadRecordService.class);
        startService(intent);
    }

    public void stopService() {
        // 关闭服务
        Intent intent = new Intent(context, UploadRecordService.class);
        stopService(intent);
    }


    @OnClick({R.id.startBtn, R.id.simulationBtn})
    public void onViewClicked(View view) {

        // Each button finishes this activity after starting the next screen, so onDestroy then
        // stops the service, the polling loops and the countdown.
        switch (view.getId()) {
            case R.id.startBtn: {
                Intent intent = new Intent(context, DemoStartActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.simulationBtn: {
                Intent intent = new Intent(context, DemoSimulationActivity.class);
                startActivity(intent);
                finish();
                break;
            }

        }
    }

    private void startMeasureCounting(int sec) {
        // sec * 1000 is computed in int; the 290 passed from onCreate gives 290,000 ms, counted
        // down in one-second ticks.
        long time = (sec * 1000);
        stopMeasureDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into h:m:s. For example, 289,000 ms becomes 289 s,
                // which is 0 h, 4 min, 49 s, giving "  00:04:49"; the text is only logged.
                long mSecond = millisUntilFinished / 1000;
                long hour = mSecond / 3600;
                long minutes = (mSecond - hour * 3600) / 60;
                long sec = mSecond - (hour * 3600 + minutes * 60);
                String mHour = "";
                String mMinutes = "";
                String mSec = "";

                // 小时
                if (hour == 0) {
                    mHour = "00";
                } else if (hour < 10) {
                    mHour = "0" + hour + "";
                } else {
                    mHour = "" + hour;
                }
                // 分钟
                if (minutes == 0) {
                    mMinutes = "00";
                } else if (minutes < 10) {
                    mMinutes = "0" + minutes + "";
                } else {
                    mMinutes = "" + minutes;
                }
                // 秒
                if (sec == 0) {
                    mSec = "00";
                } else if (sec < 10) {
                    mSec = "0" + sec + "";
                } else {
                    mSec = "" + sec;
                }
                String mTime = "  " + mHour + ":" + mMinutes + ":" + mSec;

                // While a measurement is running, each tick restarts the timer from the full 290
                // s, so onFinish fires only after 290 s with the flag clear.
                if (DemoBluetoothService.measure) {
                    Log.d(TAG, "StopMeasure start=" + mTime);
                    stopMeasureDownTimer.cancel();
                    stopMeasureDownTimer.start();
                }
                Log.d(TAG, "StopMeasure=" + mTime + "---measure=" + DemoBluetoothService.measure);
            }

            public void onFinish() {
                Log.d(TAG, "startMeasureCounting nibp_stop");
                // Tools.getCRC is called on the whole packet, with its full length, before the
                // packet is sent.
                Tools.getCRC(nibp_stop, nibp_stop.length);
                // mBTService is null while Bluetooth was left off.
                if (mBTService != null) {
                    mBTService.write(nibp_stop);
                }
                // start again
                stopMeasureDownTimer.cancel();
                stopMeasureDownTimer.start();
            }
        }.start();
    }


}
