/*
 * Runs a timed blood-pressure demo screen against one Bluetooth vital-sign device through a
 * DemoBluetoothService. On the first onStart, setup creates the service with mHandler and starts
 * two worker threads: ConnectThread reconnects every 3 s to the stored MAC, and HandShakerThread
 * calls handShaker every 1 s while connected. The service reports back through mHandler, which
 * updates the connection icon, the button label and the three readings. The start button toggles
 * between writing nibp_start and nibp_stop, a 300 s timer returns to DemoActivity, and a 290 s
 * timer writes nibp_stop when it runs out.
 */
package caece.net.vitalsignmonitor.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.service.BluetoothService;
import caece.net.vitalsignmonitor.service.DemoBluetoothService;
import caece.net.vitalsignmonitor.util.Constants;
import caece.net.vitalsignmonitor.util.Tools;

public class DemoStartActivity extends AppCompatActivity {
    String TAG = "DemoStartActivity";
    Context context;
    DemoBluetoothService mBTService = null;
    BluetoothAdapter mBluetoothAdapter = null;
    DataManager dataManager;
    /**
     * Last device resolved by ConnectThread from the stored MAC; it is written on that worker
     * thread only.
     */
    BluetoothDevice device;
    /**
     * Read by both worker loops and written on the main thread in setup and onDestroy; volatile
     * makes the false written by onDestroy visible to the loops so they stop.
     */
    volatile boolean startConnectFlag = true;

    Intent intent;
    String mConnectedDeviceName = null;
    /**
     * True from a start click until a stop click or a MESSAGE_SAVEDB result; onViewClicked uses it
     * to pick which command to send next.
     */
    boolean mPulse = false;
    Record mRecord;
    /**
     * Command frames passed to Tools.getCRC on their full length and then written by onViewClicked
     * and the stop timer; being static, they are shared by every instance of this screen.
     */
    static byte[] nibp_start = {(byte) 0xAA, 0x55, 0x40, 0x02, 0x01, 0x00};
    static byte[] nibp_stop = {(byte) 0xAA, 0x55, 0x40, 0x02, 0x02, 0x00};

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.imageView_connect_state)
    ImageView imageViewConnectState;
    @BindView(R.id.pr_value)
    TextView prValue;
    @BindView(R.id.sys_value)
    TextView sysValue;
    @BindView(R.id.div_value)
    TextView divValue;
    @BindView(R.id.startBtn)
    Button startBtn;

    CountDownTimer countDownTimer;
    @BindView(R.id.timmer)
    TextView timmer;
    /**
     * Lifetime of the screen: after 300 s, startCounting's timer opens DemoActivity and finishes
     * this one.
     */
    int countdownSeconds = 300;
    /**
     * Idle limit for a measurement: once the measure flag has not been seen for 290 s, nibp_stop
     * is written, ten seconds before the 300 s screen timer would end.
     */
    int stopMeasureSeconds = 290;
    CountDownTimer stopMeasureDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_start);
        ButterKnife.bind(this);

        // Set a Toolbar to replace the ActionBar.
        toolbar.setTitle(R.string.demo_start_header);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);

        context = this;
        dataManager = new DataManager(context);


        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, getString(R.string.bluetooth_is_not_available), Toast.LENGTH_LONG).show();
            // finish() only schedules the close, so execution continues and both timers below
            // still start; onStart is then skipped, which is why onDestroy checks connectThread
            // for null but cancels the timers directly.
            finish();
        }
        // Both timers are created on the main thread, so their callbacks run there and may update
        // views.
        startCounting(countdownSeconds);
        startMeasureCounting(stopMeasureSeconds);

    }

    /**
     * Keeps mPulse and the button label in step; the label always offers the opposite of the state
     * just entered.
     */
    private void setButton_NIBP_On() {
        mPulse = true;
        startBtn.setText(getString(R.string.demo_stop_measure));

    }

    private void setButton_NIBP_Off() {
        mPulse = false;
        startBtn.setText(getString(R.string.demo_start_measure));
    }

    @Override
    public void onResume() {
        super.onResume();

        // 如果遇到離線,單純再啟動藍牙就好
        if (mBTService != null) {
            // mBTService is null here only if onStart did not run, since onStart precedes onResume
            // and calls setup while it is null.
            if (mBTService.getState() == BluetoothService.STATE_NONE) {
                mBTService.start();
            }
        }

    }

    @Override
    public void onStart() {
        Log.d(TAG, "DemoStartActivity onStart");

        super.onStart();
        dataManager.logoPush();


        // Initialize the DemoBluetoothService to perform bluetooth connections
        if (mBTService == null) {
            setup();
        }

        // Registered on every onStart and unregistered on every onStop, so the two calls stay
        // paired across each visible period.
        IntentFilter mFilter01 = new IntentFilter("com.north_vision.patientmonitorpanel");
        registerReceiver(mBroadcastReceiver, mFilter01);
    }

    /**
     * Runs on the first onStart only, so one service and one pair of threads live until onDestroy.
     * The service must be assigned before the threads start, because both loops read mBTService
     * right away.
     */
    private void setup() {
        Log.d(TAG, "setup");

        // Initialize the BluetoothService to perform bluetooth connections
        mBTService = new DemoBluetoothService(this, mHandler);

        startConnectFlag = true;
        connectThread = new ConnectThread();
        connectThread.start();

        handShakerThread = new HandShakerThread();
        handShakerThread.start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadcastReceiver);
    }
    ConnectThread connectThread;
    HandShakerThread handShakerThread;

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Stop the Bluetooth services
        if (mBTService != null) {
            Log.d(TAG, "onDestroy mBTService.stop()");
            mBTService.stop();
        }
        // Clearing the flag before the interrupt matters: the interrupted sleep throws, the catch
        // only logs, and the loop then re-reads the flag and exits.
        startConnectFlag = false;
        // There is no connect thread when onCreate finished the screen before onStart.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
        countDownTimer.cancel();
        stopMeasureDownTimer.cancel();
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only BROADCAST_CAN_NOT_CONNECT_TO_SERVER is acted on; any other sender_data value is
            // ignored.
            int receive = intent.getIntExtra("sender_data", 0);
            switch (receive) {
                case Constants.BROADCAST_CAN_NOT_CONNECT_TO_SERVER:
                    // 伺服器連接失敗
                    Toast.makeText(DemoStartActivity.this, getString(R.string.can_not_to_connect_to_server), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may update views directly.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case Constants.MESSAGE_DEVICE_NAME:
                    // A device-name message and STATE_CONNECTED both switch the screen to the
                    // connected look.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    imageViewConnectState.setImageResource(R.drawable.presence_online);
                    startBtn.setText(getString(R.string.demo_start_measure));
                    break;

                case Constants.MESSAGE_TOAST:
                    // Only a toast text of exactly "1" switches to the disconnected look; any
                    // other text changes nothing.
                    if (msg.getData().getString("toast").equals("1")) {
                        imageViewConnectState.setImageResource(R.drawable.presence_offline);
                        startBtn.setText(getString(R.string.close_connecting));
                    }
                    break;
                case Constants.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED:
                            imageViewConnectState.setImageResource(R.drawable.presence_online);
                            startBtn.setText(getString(R.string.demo_start_measure));
                            break;
                        // STATE_LISTEN and STATE_NONE share the disconnected look; other states
                        // leave the screen unchanged.
                        case BluetoothService.STATE_LISTEN:
                        case BluetoothService.STATE_NONE:
                            imageViewConnectState.setImageResource(R.drawable.presence_offline);
                            startBtn.setText(getString(R.string.close_connecting));
                            break;
                    }
                    break;

                case Constants.MESSAGE_SAVEDB:
                    Log.d(TAG, "MESSAGE_SAVEDB");
                    Toast.makeText(DemoStartActivity.this, getString(R.string.demo_measure_ok), Toast.LENGTH_SHORT).show();

                    mRecord = (Record) msg.obj;

                    // & 0xff keeps only the low eight bits, giving 0..255; for example, a value
                    // held as the signed byte -106 prints as 150.
                    prValue.setText(String.format("%s", (mRecord.getNIBP_PR() & 0xff)));
                    sysValue.setText(String.format("%s", (mRecord.getSys_value() & 0xff)));
                    divValue.setText(String.format("%s", (mRecord.getDia_value() & 0xff)));
                    // Resets mPulse, so the next click sends nibp_start again rather than
                    // nibp_stop.
                    setButton_NIBP_Off();
                    break;
                default:
                    break;
            }
        }
    };


    @OnClick(R.id.startBtn)
    public void onViewClicked() {

        // Commands are written only while connected; otherwise only a toast is shown and mPulse
        // keeps its value.
        if (mBTService.getState() == BluetoothService.STATE_CONNECTED) {

            // mPulse picks the command: false writes nibp_start and switches to the stop label,
            // true writes nibp_stop and switches back.
            if (!mPulse) {
                setButton_NIBP_On();
                Tools.getCRC(nibp_start, nibp_start.length);
                mBTService.write(nibp_start);
            } else {
                setButton_NIBP_Off();
                Tools.getCRC(nibp_stop, nibp_stop.length);
                mBTService.write(nibp_stop);
            }

            // Either click clears the readings, which are filled again only by the next
            // MESSAGE_SAVEDB.
            prValue.setText("--");
            sysValue.setText("--");
            divValue.setText("--");

        } else {
            Toast.makeText(context, getString(R.string.bluetooth_is_not_connect), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //判斷當前是否橫向螢幕
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {

            // Home opens DemoActivity explicitly before finishing, the same exit the 300 s timer
            // takes.
            case android.R.id.home:
                Log.d(TAG, "onOptionsItemSelected home");
                intent = new Intent(this, DemoActivity.class);
                startActivity(intent);
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
    //倒數計時
    private void startCounting(int sec) {

        // Multiplied as int, then widened to long; 300 gives 300000 ms, with a tick every 1000 ms.
        long time = sec * 1000;

        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining whole seconds into h:m:s, each padded to two digits; with
                // 125 s left, hour is 0, minutes 2 and sec 5, giving "  00:02:05".
                long mSecond = millisUntilFinished / 1000;
                long hour = mSecond / 3600;
                long minutes = (mSecond - 3600 * hour) / 60;
                long sec = mSecond - (3600 * hour + 60 * minutes);

                String mHour;
                if (hour == 0) {
                    mHour = "00";
                } else {
                    if (hour < 10) {
                        mHour = "0" + hour;
                    } else {
                        mHour = "" + hour;
                    }
                }

                String mMinutes;
                if (minutes == 0) {
                    mMinutes = "00";
                } else {
                    if (minutes < 10) {
                        mMinutes = "0" + minutes;
                    } else {
                        mMinutes = "" + minutes;
                    }
                }

                String mSec;
                if (sec == 0) {
                    mSec = "00";
                } else {
                    if (sec < 10) {
                        mSec = "0" + sec;
                    } else {
                        mSec = "" + sec;
                    }
                }

                String mTime = "  " + mHour + ":" + mMinutes + ":" + mSec;
                timmer.setText(mTime);
                Log.d(TAG, "startCounting mTime=" + mTime);
            }
            @Override
            public void onFinish() {
                // When the 300 s run out, the screen hands back to DemoActivity and closes.
                intent = new Intent(DemoStartActivity.this, DemoActivity.class);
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
                // Same h:m:s text as in startCounting; here it appears only in log lines.
                long mSecond = millisUntilFinished / 1000;
                long hour = mSecond / 3600;
                long minutes = (mSecond - 3600 * hour) / 60;
                long sec = mSecond - (3600 * hour + 60 * minutes);

                String mHour;
                if (hour == 0) {
                    mHour = "00";
                } else {
                    if (hour < 10) {
                        mHour = "0" + hour;
                    } else {
                        mHour = "" + hour;
                    }
                }

                String mMinutes;
                if (minutes == 0) {
                    mMinutes = "00";
                } else {
                    if (minutes < 10) {
                        mMinutes = "0" + minutes;
                    } else {
                        mMinutes = "" + minutes;
                    }
                }

                String mSec;
                if (sec == 0) {
                    mSec = "00";
                } else {
                    if (sec < 10) {
                        mSec = "0" + sec;
                    } else {
                        mSec = "" + sec;
                    }
                }

                String mTime = "  " + mHour + ":" + mMinutes + ":" + mSec;
                // While the service reports a measurement in progress, each tick restarts the full
                // 290 s, so nibp_stop goes out only 290 s after the last tick that saw measure
                // true.
                if(mBTService.measure) {
                    Log.d(TAG, "StopMeasure start=" + mTime);
                    stopMeasureDownTimer.cancel();
                    stopMeasureDownTimer.start();
                }
                Log.d(TAG, "StopMeasure=" + mTime + "---measure=" + mBTService.measure);
            }
            @Override
            public void onFinish() {
                Log.d(TAG, "startMeasureCounting nibp_stop");
                // After writing nibp_stop the timer restarts itself, so it repeats the stop
                // command every 290 s while measure stays false, until onDestroy cancels it.
                Tools.getCRC(nibp_stop, nibp_stop.length);
                mBTService.write(nibp_stop);
                stopMeasureDownTimer.cancel();
                stopMeasureDownTimer.start();
            }
        }.start();
    }

    /**
     * Every 3 s, if the state is not 3, this reconnects to the MAC stored under the VitalSign tag,
     * once a valid one is stored.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (startConnectFlag) {
                Log.d(TAG, "mBTService.getState()=" + mBTService.getState());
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
                    // Each pass waits 3 s; an interrupt from onDestroy ends the wait early, and
                    // the loop then exits on the cleared flag.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Every 1 s, while the service reports STATE_CONNECTED, calls handShaker on it; the loop
     * checks startConnectFlag before each pass and stops once it is false.
     */
    class HandShakerThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (startConnectFlag) {
                Log.d(TAG, "mBTService.getState()=" + mBTService.getState());
                if (mBTService.getState() == BluetoothService.STATE_CONNECTED) {
                    mBTService.handShaker();
                }
                try {
                    // onDestroy does not interrupt this thread, so after the flag is cleared it
                    // still finishes its current sleep of up to 1 s before exiting.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
