/*
 * Runs the monitoring screen: it connects over Bluetooth to a vital-sign device, shows blood
 * pressure and SpO2 readings that arrive as messages on mHandler, and lets staff add temperature,
 * pain and respiration from three pickers before writing them into the stored record through
 * DataManager. ConnectThread retries the connection every 3 seconds while startConnectFlag holds,
 * and BluetoothService reports back through mHandler. recordId ties the shown values to a stored
 * record: MESSAGE_SAVEDB or simulation sets it, and saving or choosing another patient clears it.
 * logoutTimer returns to login after 15 idle minutes, and countDownTimer starts measurements at
 * the interval picked in the spinner.
 */
package caece.net.vitalsignmonitor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Eventpool;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.entity.User;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.service.BluetoothService;
import caece.net.vitalsignmonitor.util.CommonFunction;
import caece.net.vitalsignmonitor.util.Constants;
import caece.net.vitalsignmonitor.util.Tools;

import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class ViewPagerActivity extends AppCompatActivity {
	private static final String TAG = "ViewPagerActivity";

	// Holds the record last delivered by mHandler, loaded by id, or returned from the record
	// editor; being public static, other classes can read it.
	public static Record mRecord = null;

	Context context;
	ProgressDialog mloadingDialog;

	// 计数器定时器
	private CountDownTimer countDownTimer;
	private LinearLayout mLinearLayout;
	private ImageView iv_connect;// 连接状态
    private ImageView manually;
	private Button saveButton,btn_NIBP;// 保存及NIBP启停Button
	private Spinner spinner;

	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_GET_PATIENT = 0;
	private static final int REQUEST_GET_RECORDEDITOR = 2;
	// Command frames written to the device as they stand: the start frame by the NIBP button and
	// by the automatic timer, the stop frame by the NIBP button and by
	// stopAutomaticMeasurementTimer.
	private byte[] nibp_start = { 0x0B, 0x44, 0x00 };
	private byte[] nibp_stop = { 0x0B, 0x45, 0x00 };

	// Text last shown in tv_NIBP_Timer; NIBPing sets it to 00:00:00 while a measurement is
	// running, and mHandler compares against that value.
	private String mTime = "";// 計時器文字
	public TextView et_Measurestaff;
	public EditText et_MedicalRecordNO;
	private TextView tv_NIBP_PR, tv_NIBP_sys, tv_NIBP_dia, tv_NIBP_map,
			tv_SPO2_value, tv_NIBP_Timer;
	private TextView timmer;
	// Counts MESSAGE_READ messages that carry no blood pressure and a zero systolic value while
	// mTime reads 00:00:00; the fourth such message resets it and restarts the automatic
	// countdown.
	private int reCount_Flag = 0;
	private String mConnectedDeviceName = null;
	public boolean mPulse = false;// 脈搏開關
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mBTService = null;
	private ProgressDialog progressDialog;
	// Loop condition for ConnectThread; setup sets it and onDestroy clears it so the thread can
	// end.
	private boolean startConnectFlag = true;
	// Time of the last back press that showed the exit hint, used by onBackPressed to spot a
	// second press within 2 seconds.
	private long exitTime = 0;
	// Minutes for each spinner position, parsed as integers; setAutomaticMeasurementTimer treats
	// position 0 as off and never reads its entry.
	private String[] auto_Measure_time;
    
	private CommonFunction commonFunction = new CommonFunction();
	private Handler progressBarHandler = new Handler();
	private DataManager dataManager;
	
	// Written by the sync thread and read by dataSyncResult on the main thread: 1 means success
	// and 0 means failure.
	int DATASYNC_COMPLETE = 0;
	// Zero means no stored measurement is waiting to be completed; while it is non-zero, touching
	// the record field offers to save first, the manual panel opens the editor, and the logout
	// tick may sound the alarm.
	private long recordId = 0;
	// Position last returned by PatientActivity, sent back to it by selectPatient.
	int patientPosition = 0;
	// Logout countdown length in seconds; startCounting turns 900 into 900 000 ms.
	int countdownSeconds = 900;//15mins
	// ToneGenerator volume used by warningTone, on its 0 to 100 scale.
	int voice = 100;//0~100
	public static BluetoothDevice device;
	public static User user = null;
	public static Eventpool eventpool = null;
    public static Patient patient = null;

	// editor is set once the record editor returns values, so later device readings do not
	// overwrite what the editor put on screen; alarm lets the logout tick sound one warning tone
	// per record until save or selectPatient re-arms it; NIBPStop and NIBPResult are only read for
	// logging in wakeUp.
	boolean editor = false, alarm = true, NIBPStop = true, NIBPResult = true;//计时结束通知标记
	private CountDownTimer wakeTimer,wakeUpTimer,logoutTimer;
	Intent intent;
	private ConnectThread connectThread;//自动连接进程
	NumberPicker tempPicker, painPicker, respPicker;
	
	//同步数据结果
	final Runnable dataSyncResult =new Runnable(){
	   @Override
	   public void run() {
		  // Runs on the main thread through progressBarHandler; any value of DATASYNC_COMPLETE
		  // other than 0 or 1 closes the dialog without a message.
		  mloadingDialog.dismiss();
		  switch(DATASYNC_COMPLETE) {
		   	case 1:
		       Toast.makeText(getApplicationContext(), "資料同步完成\nData synchronization is complete", Toast.LENGTH_SHORT).show();
		   	   break;
		   	case 0:
		       Toast.makeText(getApplicationContext(),"同步失敗\nsynchronization failed",Toast.LENGTH_SHORT).show();
		   	   break;
		   	default:
		   	   break;
		   }
	   }
	};
	
	// Builds the views, pickers and listeners, then starts the logout countdown and the wake-up
	// timer; the listeners call logoutTimer only when they fire, which is after startCounting has
	// created it at the end of this method.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpager);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		
		context = this;
		dataManager = new DataManager(context);
		mLinearLayout = (LinearLayout) findViewById(R.id.main_viewpager_RelativeLayout);
        saveButton = (Button) findViewById(R.id.saveButton);
		manually = (ImageView) findViewById(R.id.manually);
		iv_connect = (ImageView) findViewById(R.id.main_viewpager_imageView_connect);
		et_Measurestaff = (TextView) findViewById(R.id.main_viewpager_editText_Measurestaff);
		et_MedicalRecordNO = (EditText) findViewById(R.id.main_viewpager_editText_Medical_record_NO);
		tv_NIBP_PR = (TextView) findViewById(R.id.viewpager_textView_PR);//pr
		tv_NIBP_sys = (TextView) findViewById(R.id.viewpager_textView_SYS);//sys
		tv_NIBP_dia = (TextView) findViewById(R.id.viewpager_textView_DIA);//dia
		tv_NIBP_map = (TextView) findViewById(R.id.viewpager_textView_MAP);//map
		tv_SPO2_value = (TextView) findViewById(R.id.viewpager_textView_SPO2);//SPO2
	    tv_NIBP_Timer = (TextView) findViewById(R.id.viewpager_textView_AutoCount);//自動計數
		btn_NIBP = (Button) findViewById(R.id.viewpager_button_NIBP);
		spinner = (Spinner) findViewById(R.id.viewpager_spinner_Timer);
		timmer = (TextView) findViewById(R.id.timmer);
		manuallyPanel = (LinearLayout) findViewById(R.id.manuallyPanel);

		// Spinner labels come from one resource array and the minutes from auto_Measure_time, so
		// the two arrays must line up position by position.
		String[] spinner_text = getResources().getStringArray(R.array.auto_measure);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinner_text);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Stays disabled until a patient has been chosen; onActivityResult enables it for
		// REQUEST_GET_PATIENT.
		btn_NIBP.setEnabled(false);
		// 血压按钮事件
		btn_NIBP.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press restarts the 15-minute logout countdown from the beginning.
				logoutTimer.cancel();
				logoutTimer.start();
				// When not connected, connects to the address saved in Config under
				// BLUETOOTH_DEVICE_ADDRESS, or to the preset one if none is saved; mHandler hides
				// the progress dialog again on MESSAGE_DEVICE_NAME or MESSAGE_TOAST.
				if (mBTService.getState() != BluetoothService.STATE_CONNECTED) {// 未连接
					SharedPreferences config = getSharedPreferences("Config", MODE_MULTI_PROCESS);
					String deviceAddress = config.getString("BLUETOOTH_DEVICE_ADDRESS",
							"88:1B:99:06:15:EB");// preset
					device = mBluetoothAdapter
							.getRemoteDevice(deviceAddress);
					progressDialog.show();
					mBTService.connect(device, true);
				}
				// The state is read again, so a press that only began a connection sends no
				// command unless the service already reports itself connected.
				if (mBTService.getState() == BluetoothService.STATE_CONNECTED) {// 已连接
					if (checkEditText()) {// 檢查欄位是否有值
						// mPulse selects the action: when off, the display is cleared and the
						// start frame is sent; when on, the stop frame is sent and the button goes
						// back to its on label.
						if (mPulse == false) {
							setButton_NIBP_On();
							mBTService.write(nibp_start);
						} else {
							setButton_NIBP_Off();
							mBTService.write(nibp_stop);
						}
					}
				}
			}
		});

		spinner.setAdapter(arrayAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setAutomaticMeasurementTimer(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// LoginActivity.user must be set before this screen opens, because its name is read here
		// with no check.
		user = LoginActivity.user;
		et_Measurestaff.setText(user.getName());
		// Removing the key listeners keeps both fields from being typed into; the record number is
		// filled only from the patient chooser or the simulation.
		et_Measurestaff.setKeyListener(null);
		et_MedicalRecordNO.setKeyListener(null);

		// 設定NumberPicker

		SharedPreferences sharedPreferences_Config = getSharedPreferences("Config", MODE_MULTI_PROCESS);
		// 警訊
		sharedPreferences_Config.getString("SWITCH_STATUS", getString(R.string.alert_off));
		 
		// 體溫
		ArrayList<String> values = new ArrayList<String>();
		// Index 0 shows "--" and index k from 1 to 80 shows (339 + k) / 10, so the range runs from
		// 34.0 to 41.9, and the default index 25 shows 36.4.
		values.add("--");
		for (int i = 340; i < 420; i++)
			values.add(String.valueOf(i / 10f));
		tempPicker = (NumberPicker) findViewById(R.id.tempPicker);
		tempPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		tempPicker.setDisplayedValues(values.toArray(new String[values.size()]));
		tempPicker.setMinValue(0);// 最小值0
		tempPicker.setMaxValue(values.size() - 1);
		tempPicker.setFocusable(false);
		tempPicker.setWrapSelectorWheel(false);
	    tempPicker.setValue(25);
		
		// 疼痛
		ArrayList<String> values1 = new ArrayList<String>();
		// Index 0 shows "--" and indexes 1 to 11 show pain 0 to 10; the default index 1 shows 0.
		values1.add("--");
		for (int k = 0; k < 11; k++)
			values1.add(String.valueOf(k));

		painPicker = (NumberPicker) findViewById(R.id.painPicker);
		painPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		painPicker.setDisplayedValues(values1.toArray(new String[values1.size()]));
		painPicker.setMinValue(0);// 最小值0
		painPicker.setMaxValue(values1.size() - 1);
		painPicker.setFocusable(false);
		painPicker.setWrapSelectorWheel(false);
		painPicker.setValue(1);

		// 呼吸
		ArrayList<String> values2 = new ArrayList<String>();
		// Index 0 shows "--" and indexes 1 to 41 show respiration 0 to 40; the default index 15
		// shows 14.
		values2.add("--");
		for (int k = 0; k < 41; k++)
			values2.add(String.valueOf(k));

		respPicker = (NumberPicker) findViewById(R.id.respPicker);
		respPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 禁止点击获取焦点
		respPicker.setDisplayedValues(values2.toArray(new String[values2.size()]));
		respPicker.setMinValue(0);// 最小值0
		respPicker.setMaxValue(values2.size() - 1);
		respPicker.setFocusable(false);
		respPicker.setWrapSelectorWheel(false);
		respPicker.setValue(15);

		// 設定NumberPicker end

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the screen shows a message and calls finish.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this,
					getString(R.string.bluetooth_is_not_available),
					Toast.LENGTH_LONG).show();
			finish();
		}

		// Shown while the NIBP button opens a connection; it cannot be cancelled by the user, so
		// only mHandler closes it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.progressdialog_connecting));
		progressDialog
				.setMessage(getString(R.string.progressdialog_message));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);

		auto_Measure_time = getResources().getStringArray(R.array.auto_measure_time);

        // 保存
        saveButton.setEnabled(false);
        // Enabled only once a record id exists, through MESSAGE_SAVEDB or simulation, and disabled
        // again after a successful save.
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	logoutTimer.cancel();
                String[] tempArray = tempPicker.getDisplayedValues();
                // Index 0 of a picker, the "--" entry, is saved as -1, meaning no value was
                // entered; for example, temperature index 25 parses "36.4" to 36.4f.
                float tempValue = tempPicker.getValue() == 0?-1:Float.parseFloat(tempArray[tempPicker.getValue()]);  
                String[] painArray = painPicker.getDisplayedValues();
                int painValue = painPicker.getValue()==0?-1:Integer.parseInt(painArray[painPicker.getValue()]);
                String[] respArray = respPicker.getDisplayedValues();
                int respValue = respPicker.getValue()==0?-1:Integer.parseInt(respArray[respPicker.getValue()]);

                alarm = true;//节警告提示
                // SpO2 stays 0 when the display shows "- -", and also when it is empty after
                // setResetValue, because parsing "" throws and the exception is only logged.
                int spo2 = 0;
                try {
            		if(!tv_SPO2_value.getText().equals("- -"))
						spo2 = Integer.parseInt(tv_SPO2_value.getText().toString());
				} catch (Exception e) {
					Log.d(TAG, "fetch last spo2 err=" + e.toString());
				}
                Log.d(TAG, "save recordId=" + recordId + "--tempValue=" + tempValue + "--painValue=" + painValue + "--respValue=" + respValue + "--spo2=" + spo2);
               
                // A result of 1 counts as success; after 2.5 seconds the display is reset and the
                // patient list opens, and the logout countdown starts again only when that list
                // returns to onActivityResult.
                if(dataManager.updateRecordTemp(recordId, tempValue, painValue, respValue, spo2) == 1){
            		Toast.makeText(getApplicationContext(), getString(R.string.alert_save_success), Toast.LENGTH_SHORT).show();

                    //聚焦病歷記錄
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editor = false;
                            saveButton.setEnabled(false);
                            btn_NIBP.setEnabled(false);
                            setResetValue();
                            Intent intent = new Intent(context, PatientActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("user", user);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_GET_PATIENT);
                        }
                    }, 2500);

                    // Cleared at once, before the delayed step runs, so the logout tick stops
                    // checking the alarm for this record.
                    recordId = 0;
            	}
                else {
            		Toast.makeText(getApplicationContext(), getString(R.string.alert_save_fail), Toast.LENGTH_SHORT).show();
            		logoutTimer.start();
            	}
            }
        });
		
		// 病歷編輯
        et_MedicalRecordNO.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Acts on ACTION_UP only, and returning true consumes every touch, so the field
				// never takes focus or shows a cursor.
				if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
					logoutTimer.cancel();
					editor = false;
					Log.d(TAG, "et_MedicalRecordNO setOnTouchListener recordId=" + recordId);
					if(recordId != 0)
						dialog();//有數據 詢問是否保存
					else
						selectPatient();//無數據 聚焦病歷
				}
				return true;
			}
		});
        
        manuallyPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				logoutTimer.cancel();
				editor = false;
				// Does nothing until a record id exists; the stored record is reloaded by id and
				// its edited copy comes back through REQUEST_GET_RECORDEDITOR.
				if(recordId != 0){
					//取得病歷
					mRecord = dataManager.getRecordById(recordId);
					Log.d(TAG, "manuallyPanel mRecord getSys_value=" + mRecord.getSys_value() + "--mRecord.id=" + mRecord.getId());
					Intent intent = new Intent(context, RecordEditorActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("mRecord", mRecord);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_GET_RECORDEDITOR);
				}
			}
		});
       
		//啟動倒數登出服務/15mins
		startCounting(countdownSeconds);

		//half-minute推醒線程
				wakeUp();
				// wakeUp only builds the 30-second timer, so it has to be started here; it then
				// restarts itself each time it finishes.
				wakeUpTimer.start();
	}

	// Asks whether to save the current record before choosing another patient; both answers clear
	// recordId and open the patient list, unless the save fails.
	private void dialog(){
		new AlertDialog.Builder(this)
		        .setTitle(getResources().getString(R.string.info_save_confirm_title))
		        .setMessage(getResources().getString(R.string.info_save_confirm_content))
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton(getResources().getString(R.string.info_save), new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) {
                        String[] tempArray = tempPicker.getDisplayedValues();
                        float tempValue = tempPicker.getValue() == 0?-1:Float.parseFloat(tempArray[tempPicker.getValue()]);
                        String[] painArray = painPicker.getDisplayedValues();
                        int painValue = painPicker.getValue()==0?-1:Integer.parseInt(painArray[painPicker.getValue()]);
                        String[] respArray = respPicker.getDisplayedValues();
                        int prValue = respPicker.getValue()==0?-1:Integer.parseInt(respArray[respPicker.getValue()]);
                        int spo2 = 0;
                        try {
                    		if(!tv_SPO2_value.getText().equals("- -"))
        						spo2 = Integer.parseInt(tv_SPO2_value.getText().toString());
        				} catch (Exception e) {
        					Log.d(TAG, "fetch last spo2 err=" + e.toString());
        				}
                       
                        long state = dataManager.updateRecordTemp(recordId, tempValue, painValue, prValue, spo2);
                        // A failed update keeps the record and this screen, so it can be saved again.
                        if (state != 1) {
                            Toast.makeText(context, getString(R.string.alert_save_fail), Toast.LENGTH_SHORT).show();
                            logoutTimer.start();
                            return;
                        }
                        Toast.makeText(context, "saved!", Toast.LENGTH_SHORT).show();
                        recordId = 0;
                        selectPatient();
		            }
		        })
		        .setNegativeButton(getResources().getString(R.string.info_cancel), new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // 不保存，直接選擇病歷
		            	recordId = 0;
                        selectPatient();
		            }
		        })
		        .show();
	}
	
	// Clears the display and re-arms the alarm before opening the patient list; the result arrives
	// in onActivityResult as REQUEST_GET_PATIENT, which fills the record field and enables the
	// NIBP button.
	private void selectPatient() {
		editor = false;
		alarm = true;
		setResetValue();
		Intent intent = new Intent(context, PatientActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		bundle.putSerializable("patientPosition", patientPosition);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_GET_PATIENT);
	}
	
	// Item ids 0 to 3 in group 0 are the values switched on in onOptionsItemSelected: logout,
	// records, sync and simulation.
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // groupId, itemId, order, title
        menu.add(0, 0, 0, getResources().getString(R.string.btn_logout));
        menu.add(0, 1, 0, getResources().getString(R.string.viewpager_nibp_Records));
        menu.add(0, 2, 0, getResources().getString(R.string.viewpager_sys_sync));
        menu.add(0, 3, 0, getResources().getString(R.string.btn_simulation));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getGroupId() == 0) {
			Log.d(TAG, "Menu Click=" + item.getTitle().toString() + "--" + item.getItemId());
    		switch (item.getItemId()) {
    		// The logout countdown is cancelled first, so it cannot fire a second login screen
    		// after this one finishes.
    		case 0:
    			logoutTimer.cancel();
    			intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
    			break;
    		case 1:
    			intent = new Intent(this, RecordActivity.class);
    			startActivity(intent);
    			break;
    		case 2:
    			serverSync();
    			break;
    		case 3:
    			simulation();
    			break;
    		}
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    //數據同步
    public void serverSync(){
		// The loading dialog is closed only by dataSyncResult, which each path of the worker
		// thread posts.
		try {
			mloadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progressdialog_data_sync), true);
			// Network and database work runs on a new thread; progressBarHandler was created with
			// the activity on the main thread, so the posted result updates the UI there.
			new Thread(new Runnable() {
		        public void run() {
		            try {
		            	dataManager.userAuthorization();
                		Log.d(TAG, "[1].fetchPatients");
		            	int filter = dataManager.fetchPatients();
		            	Log.d(TAG, "[2].fetchUsers");
                		int filter1 = dataManager.fetchUsers();
                		// Counts as success only when both fetchPatients and fetchUsers return 1;
                		// any exception is reported as a failure.
                		if(filter == 1 && filter1 == 1){
                			Log.d(TAG, "synchronization ok.");
                			DATASYNC_COMPLETE = 1;
                			progressBarHandler.post(dataSyncResult);
                		}else{
                			Log.d(TAG, "synchronization failed.");
                			DATASYNC_COMPLETE = 0;
                			progressBarHandler.post(dataSyncResult);
                		}
					} catch (Exception e) {
						Log.d(TAG, "DataSync err=" + e.toString());
						DATASYNC_COMPLETE = 0;
						progressBarHandler.post(dataSyncResult);
					}
		        }
		    }).start();	
		} catch (Exception e) {
			Log.d(TAG, "serverSync err=" + e.toString());
		}
	}
    
    //模擬，包括上傳病歷
    public void simulation(){
    	// Builds a random record, stores it as a new record and feeds it through mHandler as a
    	// reading, so it follows the same display path as device data; the patient list must not
    	// be empty and device must already be set by setup, otherwise the exception is only
    	// logged.
    	try {
			ArrayList<Patient> patients = dataManager.getPatientList();
			//隨機獲取療案
			patient = patients.get(Tools.randomNum(0, patients.size() - 1));
			//模擬配置數據
			int pulse = Tools.randomNum(60, 80);
			int bt = Tools.randomNum(350, 400);
			int breathe = Tools.randomNum(14, 20);
			//產生數據
			mRecord = new Record();
			mRecord.setUuid(Tools.guid());
			mRecord.setUser(user);
			mRecord.setPatient(patient);
        	mRecord.setDeviceMac(device.getAddress());
        	mRecord.setNIBP_Format_Date_Time(CommonFunction.getCurrentTime());
        	mRecord.setNIBP_PR((byte) Tools.randomNum(14, 20));//1
        	mRecord.setSys_value((byte) Tools.randomNum(110, 130));//2
        	mRecord.setDia_value((byte) Tools.randomNum(70, 90));//3
        	mRecord.setMap_value((byte) Tools.randomNum(100, 110));//4
        	mRecord.setSPO2((byte) Tools.randomNum(90, 99));//5
			// NIBP_PR was set once already above; this later pulse value, from 60 to 80, is the
			// one kept.
			mRecord.setNIBP_PR((byte) pulse);
			mRecord.setTemp(bt);
			mRecord.setResp((byte) breathe);
			mRecord.setPain((byte) Tools.randomNum(0, 5));
			mRecord.setUploadFlag(0);
			mRecord.setCompleteFlag(1);
			mRecord.setSaveFlag(1);//保存
			
			// Picker index k shows temperature (339 + k) / 10, and pain or respiration k - 1.
			tempPicker.setValue((int) mRecord.getTemp() - 339);
			painPicker.setValue(mRecord.getPain() + 1);
			respPicker.setValue(breathe + 1);

			et_MedicalRecordNO.setText(patient.getRoom() + patient.getBed() + " " + patient.getName());
        	// The id returned by saveRecord becomes recordId, so saving, the manual panel and the
        	// logout alarm act on this record.
        	recordId = dataManager.saveRecord(mRecord);
        	mRecord.setId((int) recordId);//修改為當前的病歷號
			
			// arg1 and arg2 set to 1 mark both blood pressure and SpO2 as present in the reading.
			mHandler.obtainMessage(Constants.MESSAGE_READ, 1, 1, mRecord).sendToTarget();
		
			saveButton.setEnabled(true);
		} catch (Exception e) {
			Log.d(TAG, "simulation err=" + e.toString());
		}
	}
	
	// If Bluetooth is off, the user is asked to enable it and setup runs from onActivityResult;
	// otherwise setup runs once, while no service exists yet.
	@Override
	public void onStart() {
		super.onStart();

		// Check if bluetooth is enabled
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else if (mBTService == null) {
			setup();
		}

		// Registered here and unregistered in onStop, so each start is paired with one stop.
		IntentFilter mFilter01 = new IntentFilter("com.north_vision.patientmonitorpanel");
		registerReceiver(mBroadcastReceiver, mFilter01);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * 關閉BlueTooth service 結束
	 */
	@Override
	public void onDestroy() {
		// startConnectFlag is cleared before the interrupt, so ConnectThread leaves its loop
		// whether it wakes from the interrupted sleep or finishes a round.
		Log.d(TAG,"onDestroy");
		if (mBTService != null) {
			mBTService.stop();
		}
		startConnectFlag = false;
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}
		logoutTimer.cancel();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		stopWakeUp();
		super.onDestroy();
	}

	// A service that has dropped back to STATE_NONE is started again when the screen returns.
	@Override
	public void onResume() {
		super.onResume();
		if (mBTService != null) {
			if (mBTService.getState() == BluetoothService.STATE_NONE) {// 无连接
				mBTService.start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Creates the service bound to mHandler, resolves the stored VitalSign MAC into device, and
	// starts the thread that keeps trying to connect.
	private void setup() {
		mBTService = new BluetoothService(this, mHandler);
		//Load MAC
		String vsTag = SupportedDevice.Type.VitalSign.toString();
		device = mBluetoothAdapter.getRemoteDevice(dataManager.getDeviceMAC(vsTag));
		startConnectFlag = true;
		connectThread = new ConnectThread();
		connectThread.start();
	}

	// The Intent parameter shadows the intent field, so only the returned data is read here.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "onActivityResult requestCode=" + requestCode);
		switch (requestCode) {
		
		// With no returned data, the previous static patient and eventpool are kept; when both are
		// set, the eventpool patient's text is the one left in the field.
		case REQUEST_GET_PATIENT:
			//reset symbol value
			if(intent != null){
				patientPosition = intent.getIntExtra("patientPosition", 0);
				patient = (Patient) intent.getSerializableExtra("patient");
				eventpool = (Eventpool) intent.getSerializableExtra("eventpool");
			}
			if(patient != null)
				et_MedicalRecordNO.setText(patient.getRoom() + patient.getBed() + " " + patient.getName());
			if(eventpool != null)
				et_MedicalRecordNO.setText(eventpool.getPatient().getRoom() + eventpool.getPatient().getBed() + " " + eventpool.getPatient().getName());
			//重置显示值
			setResetValue();
			//為准备迎接下一次测量做准备
			btn_NIBP.setEnabled(true);
			// Restarts the logout countdown that was cancelled when the chooser opened.
			logoutTimer.start();
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == RESULT_OK) {
				setup();
			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(getApplicationContext(),
						getString(R.string.bt_not_enabled_leaving),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		// editor was cleared before the editor opened, so the returned values are drawn on screen
		// and only then is editor set, which keeps later device readings from replacing them.
		case REQUEST_GET_RECORDEDITOR:
			//攔截未保存，重置显示值
    		if(intent != null){
    			logoutTimer.start();
    			mRecord = (Record) intent.getSerializableExtra("mRecord");
    			Log.d(TAG, "REQUEST_GET_RECORDEDITOR mRecord NIBP_PR=" + mRecord.getNIBP_PR() + "--SPO2=" + mRecord.getSPO2() + "--editor=" + editor);
	    	    setNIBPData(mRecord);
	    	    setSPO2Data(mRecord);
	    	    editor = true;//标记编辑情况
    		}
			break;
		}
	}

	//血压记录的显示
	private void setNIBPData(Record mRecord1){
		//重置显示值
		if(!editor){
			// Zero is shown as "- -"; the other values are masked with 0xFF to read as unsigned,
			// so a byte of -126 shows as 130; the button is set back to on even when editor blocks
			// the display.
			if(mRecord1.getNIBP_PR() == 0)
				tv_NIBP_PR.setText("- -");
			else
				tv_NIBP_PR.setText(String.valueOf(mRecord1.getNIBP_PR() & 0xFF));

			if(mRecord1.getSys_value() == 0)
				tv_NIBP_sys.setText("- -");
			else
				tv_NIBP_sys.setText(String.valueOf(mRecord1.getSys_value() & 0xFF));

			if(mRecord1.getDia_value() == 0)
				tv_NIBP_dia.setText("- -");
			else
				tv_NIBP_dia.setText(String.valueOf(mRecord1.getDia_value() & 0xFF));

			if(mRecord1.getMap_value() == 0)
				tv_NIBP_map.setText("- -");
			else
				tv_NIBP_map.setText(String.valueOf(mRecord1.getMap_value() & 0xFF));
		}
		setButton_NIBP_Off();
	}

	//血氧数据显示
	private void setSPO2Data(Record record){
		// A non-zero SpO2 pulse replaces the PR text; in MESSAGE_READ setNIBPData runs after this
		// and can write its own PR over it, while after the editor returns this runs last.
		Log.d(TAG, "setSPO2Data  editor=" + editor + "---SPO2PR=" + (record.getSPO2PR() & 0xFF) + "---recordId=" + recordId);
		if(!editor){
     	    //显示当前SPO2脉搏数据
     	    tv_SPO2_value.setText(String.valueOf(record.getSPO2() & 0xFF));
     	    if((record.getSPO2PR() & 0xFF) != 0)
     	        tv_NIBP_PR.setText(String.valueOf(record.getSPO2PR() & 0xFF));
		}
	}
			
	//为记录做准备
	private void clearSPO2Data(){
	}

	// Locks both fields and clears recordId and the display, so a new measurement is never tied to
	// the previous record.
	private void setButton_NIBP_On() {
		et_Measurestaff.setEnabled(false);
		et_MedicalRecordNO.setEnabled(false);
		mPulse = true;// 改變開關狀態
		btn_NIBP.setText(getString(R.string.btn_off));//切換off
		recordId = 0;//menu出來后，并且有开始拍，那么保存都不是，要做另外处理
		setResetValue();
	}

	
	// Empty strings, not "- -", mark cleared values; the save path and the logout alarm both rely
	// on telling the two apart.
	private void setResetValue(){
		tv_NIBP_PR.setText("");
		tv_NIBP_sys.setText("");
		tv_NIBP_dia.setText("");
		tv_NIBP_map.setText("");
		tv_SPO2_value.setText("");
	}
	
	private void setButton_NIBP_Off() {
		et_Measurestaff.setEnabled(true);
		et_MedicalRecordNO.setEnabled(true);
		mPulse = false;// 改變開關狀態
		btn_NIBP.setText(getString(R.string.btn_on));//切換on
	}

	// Created on the main thread, so messages from BluetoothService and from simulation are
	// handled where views can be changed.
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MESSAGE_STATE_CHANGE:// 连接状态变化
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:// 已连接
					iv_connect.setImageResource(android.R.drawable.presence_online);
					break;
				case BluetoothService.STATE_CONNECTING:// 连接中
					break;
				case BluetoothService.STATE_LISTEN:
				case BluetoothService.STATE_NONE:
					iv_connect.setImageResource(android.R.drawable.presence_offline);
					break;
				}
				break;

			
			// Three cases: a finished pressure reading is shown and restarts the automatic
			// countdown; a non-zero systolic value with no finished reading means a measurement is
			// running; otherwise the message counts towards reCount_Flag.
			case Constants.MESSAGE_READ:
				//处理读出的数据
				//判断是否有数据
				mRecord = (Record) msg.obj;
			    boolean flag_NIBP = msg.arg1 == 1;
			    boolean flag_SPO2 = msg.arg2 == 1;
			    
			    // SpO2 is handled before blood pressure, so when both are present the NIBP pulse
			    // rate is what remains on screen.
			    if(flag_SPO2){
			    	 setSPO2Data(mRecord);//血氧数据显示
				}else{
			    	 clearSPO2Data();
				}

			    //血压数据存在后动作
		    	if(flag_NIBP == true){
		    		//处理血压数据
		    		setNIBPData(mRecord);
		    		
		    		//reset定时器
		    		if (countDownTimer != null) {
						// start restarts the countdown from the full interval, so the next
						// automatic measurement is one whole interval after this result.
						countDownTimer.start();//重来
					}
		    	}else{//血压展示中数据为空
		    	    // Shows the red 00:00:00 marker and the off label while the device reports a
		    	    // measurement in progress.
		    	    if(mRecord.getSys_value() != 0){//如果不是空值
		    	    	NIBPing();
						setButton_NIBP_On();
		    	    }else{
		    		    // mTime is written only by NIBPing and the auto countdown; it reads 00:00:00
		    		    // while a measurement is awaited.
		    		    if(mTime.equals("00:00:00")){
		    			    // For example, with mTime at 00:00:00, four empty readings in a row
		    			    // set the count to 1, 2 and 3, then the fourth sets it to 0, restarts
		    			    // the countdown and turns the button back on.
		    			    if (reCount_Flag < 3) {// 允许返回数据前计时器运行的次数
					    	    reCount_Flag++;
					        }else {
						        reCount_Flag = 0;
						        // 重新计数
						        if (countDownTimer != null) {
						    	    countDownTimer.start();
						        }
							    setButton_NIBP_Off();
				    	    }
				       }
				    }
				}
				break;
				
			// Reported when the connection succeeds; the automatic countdown is restarted from its
			// full interval.
			case Constants.MESSAGE_DEVICE_NAME:
				//成功连接到设备
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				// 保存所连接设备的名称
				mConnectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(ViewPagerActivity.this,
					getString(R.string.connected_bluetooth) + " "+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				//连接状态
				iv_connect.setImageResource(android.R.drawable.presence_online);
				// 重启自动计数
				if (countDownTimer != null) {
			    	countDownTimer.start();
				}

				//保存“连接设备”记录
				String opTime_Connected = CommonFunction.getCurrentTime();
				boolean insertComplete_Connected = false;
				do {
					insertComplete_Connected = true;
				} while (!insertComplete_Connected);
				break;

			case Constants.MESSAGE_TOAST:
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				// A toast text of "1" is treated as a lost connection; re-applying the selected
				// interval while disconnected shows the full interval as static text without
				// starting the countdown.
				if(msg.getData().getString("toast").equals("1")){
					Toast.makeText(ViewPagerActivity.this,
						getString(R.string.close_connect), Toast.LENGTH_SHORT).show();
					setButton_NIBP_Off();
					//保存“断开连接”记录
					String opTime_LostConnected = CommonFunction.getCurrentTime();
					boolean insertComplete_LostConnected = false;
					do {
						insertComplete_LostConnected = true;
					} while (!insertComplete_LostConnected);

					// 关闭连接状态
					iv_connect.setImageResource(android.R.drawable.presence_offline);
					// 停止自动计数
					setAutomaticMeasurementTimer(spinner.getSelectedItemPosition());
					//关闭推醒进程
					if(wakeTimer != null){
						wakeTimer.cancel();
						wakeTimer = null;
					}
				}
				break;
				
			case Constants.MESSAGE_SAVEDB:
				//返回病历ID
				recordId = (long) msg.obj;
				// msg.obj carries the new record id as a boxed long; the stored record is reloaded
				// so mRecord matches what was saved, and saving is enabled.
				mRecord = dataManager.getRecordById(recordId);
				mRecord.setId((int) recordId);//修改為當前的病歷號
				saveButton.setEnabled(true);
				Log.d(TAG, "MESSAGE_SAVEDB recordId=" + recordId + "---" + mRecord.getPatient().getName());
			}
		}
	};

	
	/**
	 * 檢查EditText是否有值
	 **/
	public boolean checkEditText() {
		// Both checks run so one toast can name every empty field; the second message's wording
		// depends on whether the staff message already came first.
		boolean EditText_Length = true;
		boolean first = true;
		String msg = "";
		
		if (et_Measurestaff.length() <= 0) {
			first = false;
			EditText_Length = false;
			msg += getString(R.string.measure_staff_error);
		}
		if (et_MedicalRecordNO.length() <= 0) {
			if (first) {
				msg += getString(R.string.medical_record_NO_error);
			} else {
				msg += getString(R.string.medical_record_NO_error2);
			}
			EditText_Length = false;
		}
		
		if (!EditText_Length) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		
		return EditText_Length;
	}

	
	// Creates and starts logoutTimer with a 1-second tick; reaching zero opens the login screen
	// and finishes this one.
	private void startCounting(final int seconds) {
		// seconds * 1000 is int arithmetic widened afterwards, for example 900 * 1000 = 900 000
		// ms.
		long seconds_millisecond = seconds * 1000;
		logoutTimer = new CountDownTimer(seconds_millisecond, 1000) {

			@Override
			public void onFinish() {
				intent = new Intent(ViewPagerActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// For example, 899 400 ms left gives 899 s, which is 0 h, 14 min and 59 s, shown
				// as 00:14:59.
				long mSecond = millisUntilFinished / 1000;
				long mHour = mSecond / 3600;
				long mMinutes = (mSecond - mHour * 3600	) / 60;
				long mSec = mSecond - (mHour * 3600 + mMinutes * 60);

				String hour, minutes, sec;
				if (mHour == 0) {
					hour = "00";
				} else {
					if (mHour < 10) {
						hour = "0" + mHour;
					} else {
						hour = "" + mHour;
					}
				}
				if (mMinutes == 0) {
					minutes = "00";
				} else {
					if (mMinutes < 10) {
						minutes = "0" + mMinutes;
					} else {
						minutes = "" + mMinutes;
					}
				}
				if (mSec == 0) {
					sec = "00";
				} else {
					if (mSec < 10) {
						sec = "0" + mSec;
					} else {
						sec = "" + mSec;
					}
				}
				String logoutTime="  " + hour + ":" + minutes + ":" + sec;
				timmer.setText(logoutTime);
				Log.d(TAG, "startCounting recordId=" + recordId + "---alarm=" + alarm);
				//血压数据存在后动作
				if(recordId != 0 && alarm == true){
					// The tone sounds when a record is pending and neither the systolic nor the
					// SpO2 text is empty; "- -" counts as present, and alarm then stays false
					// until save or selectPatient re-arms it.
					String sys = tv_NIBP_sys.getText().toString();//sys
					String spo2 = tv_SPO2_value.getText().toString();//SPO2
		    	    if(!sys.equals("") && !spo2.equals("")){//如果血压/血氧数据存在
		    	    	warningTone();
		    	    	alarm = false;//节警告提示
		    	    }
				}
				Log.d(TAG, "startCounting logoutTime=" + logoutTime);
			}
		}.start();
	}
	
	LinearLayout manuallyPanel;
	// Position 0 stops automatic measurement; any other position replaces countDownTimer with a
	// new countdown of that many minutes, ticking every 500 ms.
	private void setAutomaticMeasurementTimer(final int mPosition){
		if (mPosition == 0) {
			stopAutomaticMeasurementTimer();
		}else{
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// For example, an entry of "30" gives 30 * 60 * 1000 = 1 800 000 ms.
			long time = Integer.parseInt(auto_Measure_time[mPosition]) * 60 * 1000;
			countDownTimer = new CountDownTimer(time, 500) {
				@Override
				public void onFinish() {
					// When the countdown ends with both fields filled, the start frame is sent and
					// the red in-progress marker is shown.
					if(checkEditText()){
						Tools.getCRC(nibp_start, nibp_start.length);
						mBTService.write(nibp_start);
						NIBPing();
					}else{
						// With a field empty, the countdown repeats the full interval instead of
						// measuring.
						countDownTimer.start();//不满足条件
					}
				}

				@Override
				public void onTick(long millisUntilFinished) {
					long mSecond = millisUntilFinished / 1000;
					long mHour = mSecond / 3600;
					long mMinutes = (mSecond - mHour * 3600) / 60;
					long mSec = mSecond - (mHour * 3600 + mMinutes * 60);

					String hour, minutes, sec;
					if (mHour == 0) {
						hour = "00";
					} else {
						if (mHour < 10) {
							hour = "0" + mHour;
						} else {
							hour = "" + mHour;
						}
					}
					if (mMinutes == 0) {
						minutes = "00";
					} else {
						if (mMinutes < 10) {
							minutes = "0" + mMinutes;
						} else {
							minutes = "" + mMinutes;
						}
					}
					if (mSec == 0) {
						sec = "00";
					} else {
						if (mSec < 10) {
							sec = "0" + mSec;
						} else {
							sec = "" + mSec;
						}
					}
					mTime = hour + ":" + minutes + ":" + sec;
					tv_NIBP_Timer.setVisibility(View.VISIBLE);
					tv_NIBP_Timer.setTextColor(Color.BLACK);
					tv_NIBP_Timer.setText(mTime);
				}
			};
			// The countdown starts only while connected; otherwise the full interval is displayed
			// without starting it, and MESSAGE_DEVICE_NAME starts it later.
			if (mBTService.getState() == BluetoothService.STATE_CONNECTED && mPosition != 0) {// 已连接
				countDownTimer.start();
			} else{
				// For example, 90 minutes gives 1 hour and 30 minutes, shown as 01:30:00.
				int mTotalMinutes = Integer.parseInt(auto_Measure_time[mPosition]);
				int mHour,mMinutes,mSec;
				
				mHour = mTotalMinutes / 60;
				mMinutes = mTotalMinutes - (mHour * 60);
				mSec = 0;
				
				String hour, minutes, sec;
				if (mHour == 0) {
					hour = "00";
				} else {
					if (mHour < 10) {
						hour = "0" + mHour;
					} else {
						hour = "" + mHour;
					}
				}
				if (mMinutes == 0) {
					minutes = "00";
				} else {
					if (mMinutes < 10) {
						minutes = "0" + mMinutes;
					} else {
						minutes = "" + mMinutes;
					}
				}
				if (mSec == 0) {
					sec = "00";
				} else {
					if (mSec < 10) {
						sec = "0" + mSec;
					} else {
						sec = "" + mSec;
					}
				}
				mTime = hour + ":" + minutes + ":" + sec;
				tv_NIBP_Timer.setVisibility(View.VISIBLE);
				tv_NIBP_Timer.setTextColor(Color.BLACK);
				tv_NIBP_Timer.setText(mTime);
			}
		}
	}
	
	// Cancels and drops the countdown, so later null checks skip it; the stop frame is sent only
	// when a countdown existed and a measurement is running.
	private void stopAutomaticMeasurementTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			if (mPulse) {
				Tools.getCRC(nibp_stop, nibp_stop.length);
				mBTService.write(nibp_stop);
			}
		}
		tv_NIBP_Timer.setVisibility(View.INVISIBLE);
	}

	// Stops the countdown so it cannot start a second measurement; MESSAGE_READ reads the red
	// 00:00:00 as a measurement in progress.
	private void NIBPing(){
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		mTime="00:00:00";
		tv_NIBP_Timer.setTextColor(Color.RED);
		tv_NIBP_Timer.setText(mTime);
	}

	// Only the server-unreachable code shows a message; a missing sender_data extra reads as 0 and
	// is ignored.
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int receive = intent.getIntExtra("sender_data", 0);
			switch (receive) {
			case Constants.BROADCAST_CAN_NOT_CONNECT_TO_SERVER:// 无法连接服务器
				Toast.makeText(ViewPagerActivity.this, getString(R.string.can_not_to_connect_to_server), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 *再按确认退出
	 */
	@Override
	public void onBackPressed() {
		// exitTime starts at 0, so the first press always shows the hint; a second press within
		// 2000 ms leaves the screen.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, getString(R.string.onbackpress), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 螢幕切換
	 **/

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else {
		}
	}
	
	
	/**
	 * 定时连接服务
	 * 
	 */
	class ConnectThread extends Thread {
		/**
		 * Runs off the main thread; each round re-reads the stored MAC, so a changed device
		 * address is used on the next attempt.
		 */
		@Override
		public void run() {
			super.run();
			while (startConnectFlag) {
				if (mBTService.getState() != BluetoothService.STATE_CONNECTED) {// 未连接
					String vsTag = SupportedDevice.Type.VitalSign.toString();
					device = mBluetoothAdapter.getRemoteDevice(dataManager.getDeviceMAC(vsTag));
					mBTService.connect(device, true);
				}
				// An interrupted sleep is only logged; the loop then checks startConnectFlag
				// again.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 警報提示音
	 * 
	 **/
	public void warningTone() {
		// Plays a 200 ms tone on the alarm stream at volume voice, with a new generator each call
		// that is released once the tone is over.
		final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, voice);
		toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				toneG.release();
			}
		}, 300);
	}

	/**
	 * 推醒進程
	 */
	private void wakeUp() {
		//離開超過半分鐘 推醒
		long time = 30*1000;
		// A 30-second timer whose ticks only log; on finishing it replaces itself through
		// reStarWakeUp, so it repeats until stopWakeUp in onDestroy.
		wakeUpTimer = new CountDownTimer(time, 1000) {
			@Override
			public void onFinish() {
				//判断是否空闲状态
				if(NIBPStop || NIBPResult){
				    Log.d(TAG, "wakeUp stop");
				}
				reStarWakeUp();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				long mSecond = millisUntilFinished / 1000;
				long mHour = mSecond / 3600;
				long mMinutes = (mSecond - mHour * 3600	) / 60;
				long mSec = mSecond - (mHour * 3600 + mMinutes * 60);

				String hour, minutes, sec;
				if (mHour == 0) {
					hour = "00";
				} else {
					if (mHour < 10) {
						hour = "0" + mHour;
					} else {
						hour = "" + mHour;
					}
				}
				if (mMinutes == 0) {
					minutes = "00";
				} else {
					if (mMinutes < 10) {
						minutes = "0" + mMinutes;
					} else {
						minutes = "" + mMinutes;
					}
				}
				if (mSec == 0) {
					sec = "00";
				} else {
					if (mSec < 10) {
						sec = "0" + mSec;
					} else {
						sec = "" + mSec;
					}
				}
				String wakeTime="  " + hour + ":" + minutes + ":" + sec;
				Log.d(TAG, "wakeUp wakeTime=" + wakeTime + "---NIBPResult=" + NIBPStop + "--NIBPStop=" + NIBPResult);
			}
		};
		
	}

	// Leaves wakeUpTimer null, so it must be rebuilt by wakeUp before start is called again.
	private void stopWakeUp() {
		wakeUpTimer.cancel();
		wakeUpTimer = null;
	}
	
	// Cancels the finished timer and starts a new 30-second one in its place.
	private void reStarWakeUp() {
		stopWakeUp();
		wakeUp();
		wakeUpTimer.start();
	}
}
