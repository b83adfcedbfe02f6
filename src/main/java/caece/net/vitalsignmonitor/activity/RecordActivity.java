/*
 * Shows the records stored for one day in a list, and lets the user pick the day and choose
 * between two orderings. Every load goes through recordList, which asks DataManager for that day's
 * records in the chosen order and binds them to the list with a fresh RecordAdapter. It runs at
 * start for today ordered by "bedno", on each ordering button press, and whenever the date field's
 * text changes. The date field takes no typing, so here its text is changed only by the date
 * picker, and a picked date reloads the list with the ordering kept in order.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.util.Tools;
import caece.net.vitalsignmonitor.viewpager.RecordAdapter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 *
 * <p>Descripción: Clase principal para el visualizador de registros.</p>
 *
 */

public class RecordActivity extends AppCompatActivity {

    String TAG = "RecordActivity";

    /**
     * Filled with today's date each time the picker opens and used as its starting date.
     */
    private int mDay;
    private int mMonth;
    private int mYear;
    ListView lv;
    RecordAdapter adapter;
    Button timeButton;
    Button roomButton;
    EditText date;
    ToggleButton orderField;
    /**
     * Ordering key of the last load, either "bedno" or "time"; the date watcher reuses it so a
     * date change keeps the current ordering.
     */
    String order;
    Context context;
    DataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.title_activity_record));

        context = this;
        dataManager = new DataManager(context);

        lv = (ListView) findViewById(R.id.lv);

        date = (EditText) findViewById(R.id.date);
        // Starts the view on today's records; this text is set before the watcher exists, so only
        // the explicit recordList call below loads the list.
        date.setText(Tools.dateToString2(Tools.getToday()));

        String d = date.getText().toString();
        // A null key listener stops keyboard input, so the field can only be changed through the
        // picker opened on click.
        date.setKeyListener(null);

        // Runs before the watcher is attached and sets order to "bedno", so order is no longer
        // null when the first date change arrives.
        recordList(d, "bedno");

        date.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
        // This listener is attached after the initial setText, so that first text triggers no
        // reload. Every later change, including one from the picker, reloads the list in the order
        // last chosen.
        date.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "date onTextChanged =" + s);
                recordList(s.toString(), order);
            }
        });
        timeButton = (Button) findViewById(R.id.timeButton);
        timeButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        timeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Sends the current date text with "time", then tints this button teal and the
                // room button grey to mark the active ordering.
                Toast.makeText(context, getResources().getString(R.string.record_order_on), Toast.LENGTH_SHORT).show();
                recordList(date.getText().toString(), "time");
                timeButton.getBackground().setColorFilter(Color.parseColor("#17b4be"), PorterDuff.Mode.MULTIPLY);
                roomButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                timeButton.setTextColor(Color.BLACK);
                roomButton.setTextColor(Color.BLACK);
            }
        });
        roomButton = (Button) findViewById(R.id.roomButton);
        // The room button starts highlighted with white text because the initial load above orders
        // by "bedno".
        roomButton.getBackground().setColorFilter(Color.CYAN, PorterDuff.Mode.MULTIPLY);
        roomButton.setTextColor(Color.WHITE);

        roomButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Toast.makeText(context, getResources().getString(R.string.record_order_off), Toast.LENGTH_SHORT).show();
                recordList(date.getText().toString(), "bedno");
                timeButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                roomButton.getBackground().setColorFilter(Color.parseColor("#17b4be"), PorterDuff.Mode.MULTIPLY);
                timeButton.setTextColor(Color.BLACK);
                roomButton.setTextColor(Color.BLACK);
            }
        });
    }

    /**
     * Maneja los eventos de click de los botones.
     **/
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Each call replaces the list's adapter with a new one built from a fresh query, so the old
     * adapter and its records are dropped rather than updated.
     */
    public void recordList(String d, String orderField) {

        order = orderField;
        ArrayList<Record> records = dataManager.fetchUploadRecords(d, orderField);
        adapter = new RecordAdapter(context, records);

        lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(adapter);
    }

    public void showDatePickerDialog() {
        // The picker always opens on today's date, not on the date currently shown in the field.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR); // current year
        mMonth = c.get(Calendar.MONTH); // current month
        mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // DatePicker months are zero based, hence the +1; month and day are zero padded,
                // so monthOfYear 0 and dayOfMonth 5 become "-01-05". Setting the text fires the
                // watcher, which reloads the list.
                date.setText(year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth));
            }
        }, mYear, mMonth, mDay);
        dpd.show();
    }

    /**
     * Metodo que se dispara al rotar la pantalla.
     **/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }
}
