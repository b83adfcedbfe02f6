/*
 * Shows the list of local users after syncing patients and users with the server, and restarts the
 * upload service. On creation a worker thread asks DataManager to authorize, fetch patients and
 * fetch users. It stores the outcome in DATASYNC_COMPLETE and posts dataSyncResult to the main
 * thread, which dismisses the progress dialog and shows a toast. Its finally block then sends
 * message 0, and the main-thread handler rebuilds the user list from local data whether or not the
 * sync worked. Tapping a user first checks that the server IP, username and password in
 * VITALSIGN_SETTING are all set. It then passes the user through the SharedData singleton and
 * opens PairedDevicesActivity.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.scan.SupportedDevicesActivity;
import caece.net.vitalsignmonitor.activity.setting.PairedDevicesActivity;
import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.entity.User;
import caece.net.vitalsignmonitor.service.UploadRecordService;
import caece.net.vitalsignmonitor.viewpager.UserAdapter;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity {
    String TAG = "LoginActivity";
    Context context;
    ListView lv;
    UserAdapter adapter;
    /**
     * Holds the last user assigned. userList leaves it at the final entry of the list, and a tap
     * replaces it with the chosen user.
     */
    public static User user;
    public static final String USER = "USER";
    SQLiteDatabase db;
    DBHelper dbHelper;
    NfcAdapter mNfcAdapter;
    BluetoothAdapter mBluetoothAdapter;
    Intent intent;
    ProgressDialog mloadingDialog;
    ArrayList<User> users;
    public DataManager dataManager;
    /**
     * Copies of the saved settings, refreshed by checkSetting on every onStart and before every
     * user tap.
     */
    public static String serverIP;
    public static String username;
    public static String userpassword;
    private SharedPreferences sp;

    /**
     * Outcome of the last sync: 1 for success, 0 for failure. The worker thread writes it before
     * posting dataSyncResult, which reads it on the main thread.
     */
    int DATASYNC_COMPLETE = 0;
    /**
     * Created during construction on the main thread, so the runnables posted from the sync thread
     * run on the UI thread, where the dialog and toasts must be touched.
     */
    private Handler progressBarHandler = new Handler();

    /**
     * Message 0 is sent from the sync thread's finally block. The list is therefore rebuilt from
     * local storage after every sync attempt, including failed ones.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    userList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    final Runnable dataSyncResult = new Runnable() {
        public void run() {
            // The dialog was opened by serverSync before the thread started, so it exists by the
            // time this runs.
            mloadingDialog.dismiss();
            switch (DATASYNC_COMPLETE){
                case 1:
                    Toast.makeText(getApplicationContext(),"資料同步完成\nData synchronization is complete", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(getApplicationContext(),"同步失敗\nsynchronization failed", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);


        // Keeps the display awake while this screen is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        dataManager = new DataManager(context);
        // Returns at once; the sync runs on its own thread while the service is restarted below.
        serverSync();

        // Stopping and then starting the service restarts UploadRecordService each time this
        // activity is created.
        stopService();
        startService();

    }

    public void serverSync(){
        // Each call opens a new indeterminate dialog and overwrites mloadingDialog. dataSyncResult
        // dismisses whichever dialog is current.
        mloadingDialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.progressdialog_data_sync), true);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The return of the authorization call is not checked; only the two fetch
                    // codes decide success.
                    dataManager.userAuthorization();
                    Log.d(TAG, "[1].fetchPatients");
                    int patientsCode = dataManager.fetchPatients();
                    Log.d(TAG, "[2].fetchUsers");
                    int usersCode = dataManager.fetchUsers();
                    // Both fetches must return 1. For example, patients 1 and users 0 leads to the
                    // failure toast.
                    if(patientsCode == 1 && usersCode == 1){
                        Log.d(TAG, "synchronization ok.");
                        DATASYNC_COMPLETE = 1;
                        progressBarHandler.post(dataSyncResult);
                    }else{
                        Log.d(TAG, "synchronization failed.");
                        DATASYNC_COMPLETE = 0;
                        progressBarHandler.post(dataSyncResult);
                    }
                }
                catch (Exception e) {
                    Log.d(TAG, "DataSync err=" + e.toString());
                    DATASYNC_COMPLETE = 0;
                    progressBarHandler.post(dataSyncResult);
                }finally {
                    // Both handlers use the main looper and the result runnable was posted first,
                    // so the toast appears before the list is rebuilt.
                    Message m = new Message();
                    m.what = 0;
                    handler.sendMessage(m);
                }
            }
        });
        t.start();
    }

    //    透言設定的Menu按鍵 //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item ids 0, 1 and 2 in group 0 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, getResources().getString(R.string.menu_logout)); // Menu名稱s
        menu.add(0, 1, 0, getResources().getString(R.string.menu_search_new));
        menu.add(0, 2, 0, getResources().getString(R.string.login_sys_sync));

        return true;
    }

    //        宣告當Menu按鈕按下要做的事情//
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == 0) {
            Log.d(TAG, "Menu Click=" + item.getTitle().toString() + "--" + item.getItemId());
            switch (item.getItemId()) {
                case 0: // 預設的MENU 0

                    // Opens the login screen without finishing this activity.
                    intent = new Intent(context, MainLoginActivity.class);
                    startActivity(intent);

                    break;
                case 1:
                    intent = new Intent(context, SupportedDevicesActivity.class);
                    startActivity(intent);

                    break;
                case 2:
                    // A manual re-sync; when it ends it also rebuilds the user list through the
                    // handler.
                    serverSync();
                    break;
            }
        }
        // Every selection, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void startService() {
        Intent intent = new Intent(this, UploadRecordService.class);
        startService(intent);
    }

    public void stopService() {
        Intent intent = new Intent(this, UploadRecordService.class);
        stopService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the settings each time the screen becomes visible and shows a toast if any
        // setting is empty.
        checkSetting();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the list from DataManager's local user table. Any exception is only logged, so the
     * list view keeps its previous adapter or none.
     */
    private void userList() {
        try {
            Log.d(TAG, "userList..");
            DataManager dataManager = new DataManager(context);
            users = dataManager.getUserList();
            // After the loop, user points at the last entry; an empty list leaves it unchanged.
            for (int i = 0; i < users.size(); ++i) {
                user = users.get(i);
                Log.d(TAG, "userList user="+user.getName()+"---"+user.getCardNo());
            }
            // A new adapter is bound on every call, so after a re-sync the list reflects the
            // freshly fetched users.
            adapter = new UserAdapter(context, users);
            lv = (ListView) findViewById(R.id.lv);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new UserClickListener());
        } catch (Exception e) {
            Log.d(TAG, "userList error=" + e.toString());
        }
    }

    private class UserClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The settings are checked at tap time. An incomplete setup blocks navigation, and
                // checkSetting shows its own toast in addition to the one below.
                if(checkSetting()){
                    user = users.get(position);
                    Log.d(TAG, "userList position=" + position+"--"+user.getName() +"--"+user.getCardNo());
                    Intent intent = new Intent(context, PairedDevicesActivity.class);

                    //將user值透過Shared Data傳遞//
                    SharedData shard=SharedData.getInstance();
                    shard.setUser(user);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_default_setting_not_complete), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Log.d(TAG, "OnItemClick err=" + e.toString());
            }
        }
    }

    /**
     * Returns true only when serverIP, username and userpassword are all non-empty; a missing key
     * reads as "". For example, a saved server and username with an empty password give false and
     * a toast.
     */
    private boolean checkSetting(){
        boolean connect = false;


        SharedPreferences sp = this.getSharedPreferences("VITALSIGN_SETTING", MODE_PRIVATE);
        LoginActivity.serverIP = sp.getString("serverIP", "");
        LoginActivity.username = sp.getString("username", "");
        LoginActivity.userpassword = sp.getString("userpassword", "");

        if("".equals(LoginActivity.serverIP) || "".equals(LoginActivity.username) || "".equals(LoginActivity.userpassword)) {
            connect = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_default_setting_not_complete), Toast.LENGTH_SHORT).show();
        }else{
            connect = true;
        }
        return  connect;
    }

    //    For NFC
    private boolean isEnabledNFC() {
        boolean connect = false;
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = manager.getDefaultAdapter();
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                Intent setnfc = new Intent(
                        Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(setnfc, 101);
            } else {
                Toast.makeText(context, "NFC 已開啟 !", Toast.LENGTH_SHORT).show();
                connect = true;
            }
        } else {
            Intent setnfc = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivityForResult(setnfc, 101);

        }
        return connect;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            // nothing
        } else if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            // nothing
        }
    }
}
