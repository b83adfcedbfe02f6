/*
 * Lets the user correct the pr, sys, dia and spo2 values of one record passed in the launching
 * intent, then stores the record and hands it back. onCreate reads the record into the static
 * mRecord, fills the four value fields and a patient label, and toggles the soft keyboard shortly
 * after start. Saving checks that no field is empty and none exceeds 255, and writes the values
 * back as bytes. It then derives the map value as (sys + 2·dia) / 3, updates the stored record
 * through DataManager and returns the record in the result intent before closing.
 */
package caece.net.vitalsignmonitor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Record;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * <p>Descripción: Editor de los valores de un registro.</p>
 *
 */

public class RecordEditorActivity extends AppCompatActivity {

    String TAG = "RecordEditorActivity";
    Context context;

    private Handler mHandler;
    private DataManager dataManager;
    /**
     * Holds the record being edited; it is replaced from the intent extra "mRecord" in every
     * onCreate and written back on save.
     */
    public static Record mRecord = null;
    /**
     * Used as the result code, not a request code, so the caller receives 2 with the updated
     * record.
     */
    private static final int REQUEST_GET_RECORDEDITOR = 2;

    Button saveButton;
    EditText spo2;
    EditText sys;
    EditText dia;
    EditText pr;
    EditText patient;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_editor);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.title_activity_recordeditor));

        context = this;
        dataManager = new DataManager(context);
        Intent intent = getIntent();
        intent.getExtras();
        mRecord = (Record) intent.getSerializableExtra("mRecord");

        saveButton = (Button) findViewById(R.id.saveButton);
        patient = (EditText) findViewById(R.id.patient);
        pr = (EditText) findViewById(R.id.pr);
        pr.setSelectAllOnFocus(true);
        // The task runs once, 200 ms later, on the Timer's own thread, and then ends that thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                // Toggling with showFlags 0 brings up the keyboard when it is hidden, so the user
                // can type into pr right away.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 200);

        sys = (EditText) findViewById(R.id.sys);
        dia = (EditText) findViewById(R.id.dia);
        spo2 = (EditText) findViewById(R.id.spo2);

        // inicializo editbox
        patient.setText(mRecord.getPatient().getRoom() + mRecord.getPatient().getBed() + " " + mRecord.getPatient().getName());
        // The value is a signed byte, so masking with 0xFF shows it in the range 0 to 255 instead
        // of as a negative number.
        pr.setText(String.valueOf(mRecord.getNIBP_PR() & 0xFF));
        sys.setText(String.valueOf(mRecord.getSys_value() & 0xFF));
        dia.setText(String.valueOf(mRecord.getDia_value() & 0xFF));
        spo2.setText(String.valueOf(mRecord.getSPO2() & 0xFF));

        pr.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Moves the cursor to the end of the text; returning false lets the normal touch
                // handling still focus the field.
                pr.setSelection(pr.getText().length());
                return false;
            }
        });

        sys.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Turning on select-all here makes the next focus select the whole value, so
                // typing replaces it; false keeps default handling.
                sys.setSelectAllOnFocus(true);
                return false;
            }
        });

        dia.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                dia.setSelectAllOnFocus(true);
                return false;
            }
        });

        spo2.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                spo2.setSelectAllOnFocus(true);
                return false;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // matches("") is true only for an empty string, so this checks that each of the
                // four fields has some text.
                if ((!pr.getText().toString().matches("")) && (!sys.getText().toString().matches("")) && (!dia.getText().toString().matches("")) && (!spo2.getText().toString().matches(""))) {

                    // The byte cast keeps the low 8 bits, so an entry above 255 is refused: 200 is
                    // stored as -56 and shown again as 200.
                    if (Integer.parseInt(pr.getText().toString()) > 255 || Integer.parseInt(sys.getText().toString()) > 255
                            || Integer.parseInt(dia.getText().toString()) > 255 || Integer.parseInt(spo2.getText().toString()) > 255) {
                        Toast.makeText(RecordEditorActivity.this, getString(R.string.info_record_editor_range), Toast.LENGTH_LONG).show();
                        return;
                    }
                    mRecord.setNIBP_PR((byte) Integer.parseInt(pr.getText().toString()));
                    // The single pr entry is written to both NIBP_PR and SPO2PR, so the two pulse
                    // values end up equal.
                    mRecord.setSPO2PR((byte) Integer.parseInt(pr.getText().toString()));
                    mRecord.setSys_value((byte) Integer.parseInt(sys.getText().toString()));
                    mRecord.setDia_value((byte) Integer.parseInt(dia.getText().toString()));

                    // Uses integer division on the unmasked entries: sys 120 and dia 80 give (120
                    // + 160) / 3 = 93. Because each entry is at most 255, the result is at most
                    // 255 and fits the same byte storage.
                    int map = (Integer.parseInt(sys.getText().toString()) + (Integer.parseInt(dia.getText().toString()) * 2)) / 3;
                    mRecord.setMap_value((byte) map);
                    mRecord.setSPO2((byte) Integer.parseInt(spo2.getText().toString()));
                    dataManager.updateRecord(mRecord);

                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putSerializable("mRecord", mRecord);
                    intent.putExtras(extras);
                    // The record is put in the result after updateRecord, so the caller gets the
                    // values just saved.
                    setResult(REQUEST_GET_RECORDEDITOR, intent);

                    Log.d(TAG, "mRecord.pr=" + mRecord.getNIBP_PR());
                    finish();
                } else {
                    Toast.makeText(RecordEditorActivity.this, getString(R.string.info_record_editor), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Maneja los eventos de click de los botones.
     **/
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow only closes this screen, so any edits not yet saved are
            // dropped and no result is set.
            case android.R.id.home:

                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
