/*
 * Lets the user edit upper and lower alert limits for systolic and diastolic pressure, SpO2 and
 * pulse rate, plus an on/off alert switch. All of these are kept as strings in the "Config" shared
 * preferences. getAlertValue fills the eight fields and the switch from those preferences, using
 * built-in defaults for keys not yet written, and runs at creation and again after a revert. The
 * finish button validates the input, writes all nine keys and sends a broadcast carrying
 * Constants.BROADCAST_ALERT. The revert button rewrites only the eight limits with the defaults,
 * leaving SWITCH_STATUS as stored.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.util.Constants;

public class AlertActivity extends Activity {
    private Button btn_finish,btn_return_default_value;
    /**
     * Paired maximum/minimum inputs for each vital sign; getAlertValue fills them and the finish
     * handler reads them back under the same preference keys.
     */
    private EditText et_SYS_Maximum,et_SYS_Minimum,et_DIA_Maximum,et_DIA_Minimum,
                        et_SPO2_Maximum,et_SPO2_Minimum,et_PR_Maximum,et_PR_Minimum;
    private Switch switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        et_SYS_Maximum = (EditText) findViewById(R.id.alert_editText_sys_maximum);
        et_SYS_Minimum = (EditText) findViewById(R.id.alert_editText_sys_minimum);
        et_DIA_Maximum = (EditText) findViewById(R.id.alert_editText_dia_maximum);
        et_DIA_Minimum = (EditText) findViewById(R.id.alert_editText_dia_minimum);
        et_SPO2_Maximum = (EditText) findViewById(R.id.alert_editText_spo2_maximum);
        et_SPO2_Minimum = (EditText) findViewById(R.id.alert_editText_spo2_minimum);
        et_PR_Maximum = (EditText) findViewById(R.id.alert_editText_pr_maximum);
        et_PR_Minimum = (EditText) findViewById(R.id.alert_editText_pr_minimum);
        btn_finish = (Button) findViewById(R.id.alert_button_finish);
        btn_return_default_value = (Button) findViewById(R.id.alert_button_revert);
        switchButton = (Switch) findViewById(R.id.alert_switch);

        btn_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened before validation, but written only when every format and range check
                // below passes.
                SharedPreferences sharedPreferences =  getSharedPreferences("Config", MODE_PRIVATE);

                String sysMaximum = et_SYS_Maximum.getText().toString();
                String sysMinimum = et_SYS_Minimum.getText().toString();
                String diaMaximum = et_DIA_Maximum.getText().toString();
                String diaMinimum = et_DIA_Minimum.getText().toString();
                String spo2Maximum = et_SPO2_Maximum.getText().toString();
                String spo2Minimum = et_SPO2_Minimum.getText().toString();
                String prMaximum = et_PR_Maximum.getText().toString();
                String prMinimum = et_PR_Minimum.getText().toString();

                // An empty or non-numeric field cannot be compared, so nothing is stored.
                for (String value : new String[]{sysMaximum, sysMinimum, diaMaximum, diaMinimum, spo2Maximum, spo2Minimum, prMaximum, prMinimum}) {
                    // One to nine digits rejects empty, signed and decimal input and caps each
                    // value at 999,999,999, below Integer.MAX_VALUE (2,147,483,647), so the
                    // parseInt calls below cannot throw.
                    if (!value.matches("\\d{1,9}")) {
                        Toast.makeText(AlertActivity.this, getString(R.string.alert_modify_fail), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Gathers one message per pair whose maximum is below its minimum; equal values
                // pass. firstStr picks the *_first string for whichever error comes first. For
                // example, SYS 120/130 plus SpO2 95/98 gives alert_sys_maximum_error followed by
                // alert_spo2_maximum_error.
                String str = "";
                boolean firstStr = true;

                // Systolic is checked first, so its message never needs a first-position variant.
                if(Integer.parseInt(sysMaximum) < Integer.parseInt(sysMinimum)){
                    str += getString(R.string.alert_sys_maximum_error);
                    firstStr = false;
                }

                if(Integer.parseInt(diaMaximum) < Integer.parseInt(diaMinimum)){
                    if(firstStr){
                        str += getString(R.string.alert_dia_maximum_error_first);
                    }else {
                        str += getString(R.string.alert_dia_maximum_error);
                    }
                    firstStr = false;
                }

                if(Integer.parseInt(spo2Maximum) < Integer.parseInt(spo2Minimum)){
                    if(firstStr) {
                        str += getString(R.string.alert_spo2_maximum_error_first);
                    }else {
                        str += getString(R.string.alert_spo2_maximum_error);
                    }
                    firstStr = false;
                }

                // As the last check, this branch has no later message to affect and leaves
                // firstStr alone.
                if(Integer.parseInt(prMaximum) < Integer.parseInt(prMinimum)){
                    if(firstStr) {
                        str += getString(R.string.alert_pr_maximum_error_first);
                    }else {
                        str += getString(R.string.alert_pr_maximum_error);
                    }
                }

                // Values are stored only when no range error was collected; otherwise the
                // collected text is shown and the preferences stay as they were.
                if(str.length()==0){
                    try {
                        String switch_Status;
                        // The switch is saved as the localized on/off text, and getAlertValue
                        // compares against the same alert_on resource to restore it.
                        if(switchButton.isChecked()){
                            switch_Status = getString(R.string.alert_on);
                        }else{
                            switch_Status = getString(R.string.alert_off);
                        }
                        // Each key gets its own edit and synchronous commit, so keys committed
                        // before a failing step stay written when the catch shows the failure
                        // toast.
                        sharedPreferences.edit().putString("SYS_MAXIMUM", sysMaximum).commit();
                        sharedPreferences.edit().putString("SYS_MINIMUM", sysMinimum).commit();
                        sharedPreferences.edit().putString("DIA_MAXIMUM", diaMaximum).commit();
                        sharedPreferences.edit().putString("DIA_MINIMUM", diaMinimum).commit();
                        sharedPreferences.edit().putString("SPO2_MAXIMUM", spo2Maximum).commit();
                        sharedPreferences.edit().putString("SPO2_MINIMUM", spo2Minimum).commit();
                        sharedPreferences.edit().putString("PR_MAXIMUM", prMaximum).commit();
                        sharedPreferences.edit().putString("PR_MINIMUM", prMinimum).commit();
                        sharedPreferences.edit().putString("SWITCH_STATUS", switch_Status).commit();

                        // The action string and the "sender_data" value must match whatever
                        // receiver listens for this broadcast.
                        Intent intent_Broadcast_ViewPager = new Intent("com.north_vision.patientmonitorpanel");
                        // Constants.BROADCAST_ALERT in "sender_data" identifies this broadcast as
                        // the alert-limit update among those sent with this action.
                        intent_Broadcast_ViewPager.putExtra("sender_data", Constants.BROADCAST_ALERT);
                        sendBroadcast(intent_Broadcast_ViewPager);
                        Toast.makeText(AlertActivity.this, getString(R.string.alert_modify_success), Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        Toast.makeText(AlertActivity.this, getString(R.string.alert_modify_fail), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(AlertActivity.this,str,Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_return_default_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SharedPreferences sharedPreferences =  getSharedPreferences("Config", MODE_PRIVATE);
                    // These defaults match the fallbacks in getAlertValue: SYS 180/60, DIA 120/50,
                    // SpO2 100/90, PR 180/40.
                    sharedPreferences.edit().putString("SYS_MAXIMUM", "180").commit();
                    sharedPreferences.edit().putString("SYS_MINIMUM", "60").commit();
                    sharedPreferences.edit().putString("DIA_MAXIMUM", "120").commit();
                    sharedPreferences.edit().putString("DIA_MINIMUM", "50").commit();
                    sharedPreferences.edit().putString("SPO2_MAXIMUM", "100").commit();
                    sharedPreferences.edit().putString("SPO2_MINIMUM", "90").commit();
                    sharedPreferences.edit().putString("PR_MAXIMUM", "180").commit();
                    sharedPreferences.edit().putString("PR_MINIMUM", "40").commit();
                    Toast.makeText(AlertActivity.this,getString(R.string.alert_return_default_value),Toast.LENGTH_SHORT).show();
                    // Reloads the form so it shows the restored defaults; the switch keeps its
                    // stored state because SWITCH_STATUS is not rewritten here.
                    getAlertValue();
                }catch (Exception e){
                    Toast.makeText(AlertActivity.this,getString(R.string.alert_return_default_value_fail),Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Fills the form once the views are found; on a first launch no key exists yet, so every
        // field shows its default.
        getAlertValue();
    }


    /**
     * Reads all nine keys from "Config", falling back to the same defaults the revert button
     * writes; a missing SWITCH_STATUS counts as off.
     */
    private void getAlertValue(){
        SharedPreferences sharedPreferences =  getSharedPreferences("Config", MODE_MULTI_PROCESS);
        et_SYS_Maximum.setText(sharedPreferences.getString("SYS_MAXIMUM","180"));
        et_SYS_Minimum.setText(sharedPreferences.getString("SYS_MINIMUM","60"));
        et_DIA_Maximum.setText(sharedPreferences.getString("DIA_MAXIMUM","120"));
        et_DIA_Minimum.setText(sharedPreferences.getString("DIA_MINIMUM","50"));
        et_SPO2_Maximum.setText(sharedPreferences.getString("SPO2_MAXIMUM","100"));
        et_SPO2_Minimum.setText(sharedPreferences.getString("SPO2_MINIMUM","90"));
        et_PR_Maximum.setText(sharedPreferences.getString("PR_MAXIMUM","180"));
        et_PR_Minimum.setText(sharedPreferences.getString("PR_MINIMUM","40"));
        String switch_Status = sharedPreferences.getString("SWITCH_STATUS",getString(R.string.alert_off));
        // Any stored text other than the current alert_on string, including one saved while
        // another locale's text was active, leaves the switch off.
        if(switch_Status.equals(getString(R.string.alert_on))){
            switchButton.setChecked(true);
        }else {
            switchButton.setChecked(false);
        }
    }
}
