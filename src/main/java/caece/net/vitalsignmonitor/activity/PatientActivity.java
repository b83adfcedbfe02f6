/*
 * Lets the user pick a patient from the floors the current user covers and returns the choice to
 * the calling screen. onCreate reads the user from SharedData and a starting row from the intent
 * extra patientPosition. patientList then loads the floor string from DataManager, strips its
 * brackets, queries the matching patients, binds them to the list and scrolls near the starting
 * row. A tap stores the patient in SharedData, puts the user, patient and row into a result
 * intent, sets RESULT_OK and finishes. The toolbar's up arrow finishes without a result.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Eventpool;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.entity.User;
import caece.net.vitalsignmonitor.viewpager.PatientAdapter;

import java.util.ArrayList;

public class PatientActivity extends AppCompatActivity {
    String TAG = "PatientActivity";
    private Context context;
    ListView lv;
    PatientAdapter patientAdapter;
    DataManager dataSync;
    Toast toast;
    public static Patient patient;
    public static User user;
    SQLiteDatabase db;
    DBHelper dbHelper;
    ArrayList<Patient> patients;
    public static Eventpool eventpool;
    public static final int REQUEST_GET_PATIENT = 0;

    ProgressDialog mloadingDialog;

    int DATASYNC_COMPLETE = 0;
    private Handler progressBarHandler = new Handler();
    /**
     * The row to scroll near. It comes from the caller and defaults to 0 when the extra is
     * missing.
     */
    int patientPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and closes the
        // screen.
        ab.setDisplayHomeAsUpEnabled(true);    //加入返回鍵//
        ab.setTitle(getResources().getString(R.string.title_activity_patient));  //設定標題//


        context = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new DataManager(context);
        SharedData shard=SharedData.getInstance();
        Intent intent = getIntent();
        // SharedData must already hold a user. The getName call below is outside any try block, so
        // a missing user would end onCreate with an exception.
        user=shard.getUser();
        patientPosition = intent.getIntExtra("patientPosition", 0);
        Log.d(TAG, "patientList..user="+user.getName()+"--patientPosition="+patientPosition);

        patientList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }



    private void patientList() {
        try {
            Log.d(TAG, "patientList..");
            DataManager dataManager = new DataManager(context);
            // Brackets are stripped from the floor text, so a value such as "[3,5]" reaches the
            // patient query as "3,5".
            String myfloor = dataManager.getFloors().replace("[", "");
            myfloor = myfloor.replace("]", "");
            patients = dataManager.getPatientFloorList(myfloor);
            // Leaves patient pointing at the last entry, or unchanged when no patient matches.
            for (int i = 0; i < patients.size(); ++i) {
                patient = patients.get(i);
            }

            // Scrolls to three rows above the previous choice so it stays in view with some rows
            // above it. For example, position 10 selects row 7, and position 2 clamps to 0.
            if(patientPosition-3 < 0) { patientPosition = 0; }
            else{ patientPosition = patientPosition -3; }

            patientAdapter = new PatientAdapter(context, patients);
            lv = (ListView) findViewById(R.id.lv);
            lv.setAdapter(patientAdapter);
            lv.setOnItemClickListener(new PatientClickListener());

            lv.setSelection(patientPosition);

        } catch (Exception e) {
            // Any failure while loading is only logged, and the list stays empty.
            Log.d(TAG, "patientList error=" + e.toString());
        }
    }

    private class PatientClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Clearing eventpool means the result always carries null under the eventpool key.
                eventpool = null;

                //將病患patient值透過Shared Data傳遞//
                patient = patients.get(position);
                Log.d(TAG, "patientList position=" + position+"--patient.name="+patient.getName());
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                // The key has a trailing space, so a reader must use exactly "eventpool ".
                extras.putSerializable("eventpool ", eventpool);
                extras.putSerializable("user", user);
                extras.putSerializable("patient", patient);
                extras.putSerializable("patientPosition", position);
                intent.putExtras(extras);

                // The patient is both put in the result extras and stored in the SharedData
                // singleton.
                SharedData shard=SharedData.getInstance();
                shard.setPatient(patient);
                // Sends RESULT_OK with the extras to the activity that started this one for a
                // result, then closes this screen.
                setResult(RESULT_OK,intent);
                finish();

            } catch (Exception e) {
                Log.d(TAG, "PatientClickListener err=" + e.toString());
            }
        }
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
