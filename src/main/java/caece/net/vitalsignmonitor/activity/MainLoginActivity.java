/*
 * Login screen that stores the user's credentials and checks them against the server before
 * opening the user list. On creation it fills the username and password fields from the
 * VITALSIGN_SETTING preferences. A spinner of organizations sets the server address on
 * DataManager. The save button writes both fields back to the preferences and calls login, which
 * authorizes on a worker thread and records the result in status. dataSyncResult then runs on the
 * main thread: on success it opens LoginActivity and finishes this screen; on failure it shows a
 * toast. A keyboard listener hides the icon area while the soft keyboard is shown.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.base.KeyboardDetectorLinearLayout;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.util.AppLog;

/**
 * 主要登入頁面 Activivity
 */

public class MainLoginActivity extends AppCompatActivity {
    String TAG = "MainLoginActivity";
    private Context context;
    Intent intent;
    /**
     * 1 after a successful authorization, 0 otherwise. It is written by the login thread and read
     * by dataSyncResult on the main thread.
     */
    int status;
    ProgressDialog mloadingDialog;
    public DataManager dataManager;
    private SharedPreferences sp;
    String username_text;
    String userpassword_text;
    String serverip_text;
    /**
     * Bound to the main looper, so the posted result can touch the dialog and start activities.
     */
    private Handler progressBarHandler = new Handler();

    @BindView(R.id.root_layout)
    KeyboardDetectorLinearLayout rootLayout;

    @BindView(R.id.icon_layout)
    LinearLayout iconLayout;

    @BindView(R.id.spinner)
    Spinner spinner;

    @BindView(R.id.username)
    EditText username;

    @BindView(R.id.userpassword)
    EditText userpassword;

    @BindView(R.id.saveButton)
    Button saveButton;


    /**
     * Hides the icon block while the keyboard is up to leave room for the input fields, and
     * restores it when the keyboard closes.
     */
    KeyboardDetectorLinearLayout.IKeyboardChanged kChanged = new KeyboardDetectorLinearLayout.IKeyboardChanged() {
        public void onKeyboardShown() {
            AppLog.d("onKeyboardShown");
            iconLayout.setVisibility(View.GONE);
        }

        public void onKeyboardHidden() {
            AppLog.d("onKeyboardHidden");
            iconLayout.setVisibility(View.VISIBLE);
        }
    };

    final Runnable dataSyncResult = new Runnable() {
        public void run() {
            mloadingDialog.dismiss();
            switch (status) {
                case 1:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_authentication_success), Toast.LENGTH_SHORT).show();
                    intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen, so Back from the user list does not
                    // return here.
                    finish();
                    break;
                case 0:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_authentication_fail), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login);
        ButterKnife.bind(this);

        context = this;
        dataManager = new DataManager(context);
        sp = this.getSharedPreferences("VITALSIGN_SETTING", MODE_PRIVATE);
        username_text = sp.getString("username", "");
        userpassword_text = sp.getString("userpassword", "");
        serverip_text = sp.getString("serverIP", "");
        // The key is read again with the already loaded value as the default, so the field gets
        // the saved value or "".
        username.setText(sp.getString("username", username_text));
        userpassword.setText(sp.getString("userpassword", userpassword_text));

        if(serverip_text == ""){
            dataManager.setServerIP("demo" + ".server.example");
        }

        rootLayout.addKeyboardStateChangedListener(kChanged);

        // Spinner
        ArrayAdapter<CharSequence> adapter =  ArrayAdapter.createFromResource(this, R.array.organization_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Each selection replaces DataManager's server address with the selected organization name
        // plus a fixed domain suffix; clearing the selection sets it to "".
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dataManager.setServerIP(parent.getSelectedItem().toString() + ".server.example");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                dataManager.setServerIP("");
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Unregisters the listener before the view hierarchy is torn down.
        rootLayout.removeKeyboardStateChangedListener(kChanged);
        super.onDestroy();
    }

    public void login() {
        mloadingDialog = ProgressDialog.show(MainLoginActivity.this, "", getResources().getString(R.string.loging), true);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // status becomes 0 when authorization throws or the token reports an error.
                    // The finally block posts the result in every case, so the dialog is always
                    // dismissed.
                    dataManager.userAuthorization();
                    if (dataManager.getToken() == "error") {
                        status = 0;
                    } else {
                        status = 1;
                    }
                } catch (Exception e) {
                    status = 0;
                } finally {
                    progressBarHandler.post(dataSyncResult);
                }
            }
        });
        t.start();
    }

    /**
     * Credentials are saved with apply before login starts. A failure while saving shows the
     * modify-failed alert and skips the login.
     */
    @OnClick(R.id.saveButton)
    public void onViewClicked() {
        try {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("username", username.getText().toString());
            edit.putString("userpassword", userpassword.getText().toString());
            edit.apply();
            login();
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.alert_modify_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
