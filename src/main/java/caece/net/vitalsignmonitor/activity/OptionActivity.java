/*
 * Menu screen that lists the entries of the option_item string array and opens a screen for the
 * chosen one. Tapping row 0 opens LogActivity and row 1 opens AlertActivity; other rows do
 * nothing. The inner adapter takes its row count and text from stringArray. It reuses row views
 * through a ViewHolder stored in each view's tag and shades odd and even rows differently.
 */
package caece.net.vitalsignmonitor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import caece.net.vitalsignmonitor.R;

public class OptionActivity extends Activity {
    private ListView listView;
    private ListViewTextAdapter listViewTextAdapter;
    private String[] stringArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);



        // Must be loaded before the adapter is attached, because getCount and getView read this
        // array.
        stringArray = getResources().getStringArray(R.array.option_item);

        listView = (ListView) findViewById(R.id.opstion_listView);
        listViewTextAdapter = new ListViewTextAdapter(OptionActivity.this);
        listView.setAdapter(listViewTextAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent_log, intent_alert;
                // Only the row position matters here; the adapter's items and ids are not used.
                switch(position) {
                    case 0:
                        intent_log = new Intent(OptionActivity.this, LogActivity.class);
                        startActivity(intent_log);
                        break;

                    case 1:
                        intent_alert = new Intent(OptionActivity.this, AlertActivity.class);
                        startActivity(intent_alert);
                        break;
                }
            }
        });
    }

    class ListViewTextAdapter extends BaseAdapter {
        LayoutInflater LI;

        ListViewTextAdapter(Context c){

            LI = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() { return stringArray.length; }

        /**
         * No item objects are exposed; rows are identified by position alone.
         */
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
            ViewHolder VH;
            // A row is inflated only when no recycled view is offered. Its two TextViews are
            // looked up once and kept in the tag for reuse.
            if(convertView==null){
                convertView = LI.inflate(R.layout.activity_notupload_item, null);
                VH = new ViewHolder();
                VH.tv_position = (TextView)convertView.findViewById(R.id.notuploaditem_textView_position);
                VH.tv_item = (TextView)convertView.findViewById(R.id.notuploaditem_textView_item);
                convertView.setTag(VH);
            }else{
                VH=(ViewHolder)convertView.getTag();
            }
            // The position column is always left blank.
            VH.tv_position.setText(" ");
            VH.tv_item.setText(stringArray[position]);
            // Odd rows get a semi-transparent white (alpha 150) and even rows get color 0, which
            // is fully transparent. Both branches set a colour, so a recycled view never keeps the
            // shading of its previous row.
            if(position % 2 != 0) {
                convertView.setBackgroundColor(Color.argb(150, 255, 255, 255));
            }else{
                convertView.setBackgroundColor(Color.alpha(0));
            }

            return convertView;
        }
        class ViewHolder {
            TextView tv_position;
            TextView tv_item;
        }
    }
}
