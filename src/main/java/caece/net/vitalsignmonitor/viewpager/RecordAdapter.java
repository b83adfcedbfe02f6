/*
 * Shows measurement records, one row per record with patient label, detection time, blood
 * pressure, SpO2, pulse rate, respiration, temperature, pain and an upload status. Rows are
 * inflated from the record layout against the parent, cached through a ViewHolder in the row tag,
 * and refilled on every getView. getView has no try/catch, so an error while binding reaches the
 * caller.
 */
package caece.net.vitalsignmonitor.viewpager;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.entity.Record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private ArrayList<Record> list;
    String TAG = "RecordAdapter";
    /**
     * Kept to read the status strings from resources on each bind.
     */
    private Context mContext;

    /**
     * Formats detection times as 24-hour hour and minute in the default locale, for example 14:05;
     * the one instance is reused for all rows.
     */
    private SimpleDateFormat mDateFormat;
    static class ViewHolder {
		TextView patient;
		TextView detectionTime;
		TextView bp;
		TextView spo2;
		TextView pr;
        TextView resp;
        TextView temp;
        TextView pain;
        TextView uploadStatus;

    }

	public RecordAdapter(Context context, ArrayList<Record> list) {
		this.myInflater = LayoutInflater.from(context);
		this.list = list;
        this.mContext=context;
        mDateFormat = new SimpleDateFormat(
                "HH:mm");
    }

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the layout's size attributes without
            // adding the row to the parent.
            convertView = this.myInflater.inflate(R.layout.record, parent, false);
            holder = new ViewHolder();
			holder.patient = (TextView) convertView.findViewById(R.id.patient);
			holder.detectionTime = (TextView) convertView.findViewById(R.id.detectionTime);
			holder.bp = (TextView) convertView.findViewById(R.id.bp);
			holder.spo2 = (TextView) convertView.findViewById(R.id.spo2);
			holder.pr = (TextView) convertView.findViewById(R.id.rr);
            holder.resp = (TextView) convertView.findViewById(R.id.resp);
            holder.temp = (TextView) convertView.findViewById(R.id.temp);
            holder.pain = (TextView) convertView.findViewById(R.id.pain);
            holder.uploadStatus = (TextView) convertView.findViewById(R.id.upload_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Record record = this.list.get(position);
        // Room and bed are joined with no space, then a space and the name, so room 12 and bed A
        // give 12A followed by a space and the name.
        holder.patient.setText(record.getPatient().getRoom()+record.getPatient().getBed() + " " + record.getPatient().getName());
        holder.detectionTime.setText(mDateFormat.format(record.getDetectionTime()));
        // A pressure value below 0 has 256 added, so -106 shows as 150 while 120 stays 120;
        // systolic comes first, giving text such as 150/80.
        holder.bp.setText(String.format("%s/%s", String.valueOf(record.getSys_value()<0?(record.getSys_value() + 256): (int) record.getSys_value()), String.valueOf(record.getDia_value()<0?(record.getDia_value()+256):(int) record.getDia_value())));
        holder.spo2.setText(String.valueOf(record.getSPO2()));
        holder.resp.setText(String.valueOf(record.getResp()));
        holder.pr.setText(String.valueOf(record.getNIBP_PR()));

        holder.temp.setText(String.valueOf(record.getTemp()));

        holder.pain.setText(String.valueOf(record.getPain()));

        Log.d(TAG, "SaveFlag="+record.getSaveFlag());
        // Only saved records get a status: uploaded ones show the success string, the rest the
        // waiting string, each with its own color.
        if (record.getSaveFlag() ==1 ) {
            if (record.getUploadFlag() == 1) {
                holder.uploadStatus.setText(mContext.getResources().getString(R.string.log_nibp_success));
                holder.uploadStatus.setTextColor(Color.parseColor("#003300"));
            } else {
                holder.uploadStatus.setText(mContext.getResources().getString(R.string.log_nibp_wait));
                holder.uploadStatus.setTextColor(Color.parseColor("#888888"));
            }
        }else{
                // Clearing the text matters because a recycled row may still show the status of an
                // earlier record.
                holder.uploadStatus.setText("");
        }
		return convertView;
	}
}
