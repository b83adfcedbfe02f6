/*
 * Shows a list of log lines under a spinner whose categories come from R.array.log_item, with a
 * delete button behind a confirmation dialog. A spinner selection, the dialog's confirm button and
 * every onResume each call setListView, which builds a new ListViewTextAdapter and attaches it to
 * the list. The adapter reads the activity's listViewArrayList directly, numbers rows from 1 and
 * shades every second row.
 */
package caece.net.vitalsignmonitor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DataManager;

import java.util.ArrayList;

/**
 * LogActivity : 紀錄排程表
 *
 *
 */
public class LogActivity extends Activity {
    private DataManager dataManager;
    private Spinner spinner;
    private ListView listView;
    private Button btn_Delete;
    private String[] logItem;
    private Cursor dbCursor;
    /**
     * Backing data for every adapter instance; getCount and getView read it directly, so rows show
     * whatever it holds when the list redraws.
     */
    private ArrayList<String> listViewArrayList = new ArrayList<String>();
    /**
     * Replaced on each setListView call; onResume depends on it having been set in onCreate.
     */
    private ListViewTextAdapter listViewTextAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        /**
         * UI控件初始化
         * listView取出資料
         * 設定click事件
         */
        if(dataManager == null) {
            dataManager = new DataManager(this);
        }
        logItem = getResources().getStringArray(R.array.log_item);
        spinner = (Spinner) findViewById(R.id.log_spinner);
        listView = (ListView) findViewById(R.id.log_listView);
        btn_Delete = (Button) findViewById(R.id.log_button_delete);


        // simple_spinner_item draws the closed spinner, and simple_spinner_dropdown_item draws
        // each row of its open list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, logItem);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // Any selection, including the one the spinner reports for its first item after
               // layout, rebuilds the list.
               setListView(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sets listViewTextAdapter before onResume, whose notifyDataSetChanged call needs a
        // non-null adapter.
        setListView(0);

        btn_Delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LogActivity.this);
                alertDialogBuilder
                        .setTitle(getString(R.string.log_delete))
                        .setNegativeButton(getString(R.string.log_delete_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                listViewTextAdapter.notifyDataSetChanged();
                                // Rebuilding for the spinner's current position keeps the category
                                // the user had chosen.
                                setListView(spinner.getSelectedItemPosition());
                            }
                        })
                        .setPositiveButton(getString(R.string.log_delete_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel() only closes the dialog and leaves the list unchanged.
                                dialog.cancel();
                            }
                        }).show();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so changes made to listViewArrayList in the meantime
        // appear.
        listViewTextAdapter.notifyDataSetChanged();
        setListView(spinner.getSelectedItemPosition());
    }

    /**
     * setListView 重設 listView 的 adapter
     *
     * @param position     ：Spinner 選擇項目
     */
    private void setListView(int position) {
        // Attaching a new adapter makes the ListView drop its current rows and rebuild them from
        // listViewArrayList.
        listViewTextAdapter = new ListViewTextAdapter(LogActivity.this);
        listView.setAdapter(listViewTextAdapter);
    }

    /**
     * ListViewTextAdapter : listView 使用的adapter
     *
     *
     */
    class ListViewTextAdapter extends BaseAdapter {
        LayoutInflater LI;

        ListViewTextAdapter(Context c) {
            LI = (LayoutInflater) c.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Row count follows listViewArrayList; an empty list shows no rows.
            return listViewArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder VH;
            if (convertView == null) {
                // Inflated without a parent, so layout params on the root of activity_log_item are
                // not applied; the holder is stored as the tag so that reused rows skip
                // findViewById.
                convertView = LI.inflate(R.layout.activity_log_item, null);
                VH = new ViewHolder();
                VH.tv_position = (TextView) convertView.findViewById(R.id.log_textView_position);
                VH.tv_item = (TextView) convertView.findViewById(R.id.log_textView_item);
                convertView.setTag(VH);
            } else {
                VH = (ViewHolder) convertView.getTag();
            }
            // Rows are numbered from 1, so position 0 shows "1. ".
            int mPosition = position + 1;
            VH.tv_position.setText(mPosition + ". ");
            VH.tv_item.setText(listViewArrayList.get(position));

            // Both branches set the background, because a recycled view keeps its last color: odd
            // positions (the 2nd and 4th rows, for example) get white at alpha 150, and even ones
            // get Color.alpha(0), which is 0 and therefore transparent.
            if (position % 2 != 0) {
                convertView.setBackgroundColor(Color.argb(150, 255, 255, 255));
            } else {
                convertView.setBackgroundColor(Color.alpha(0));
            }
            return convertView;
        }

        /**
         * Caches the two TextViews of a row between getView calls.
         */
        class ViewHolder {
            TextView tv_position;
            TextView tv_item;
        }
    }

}
