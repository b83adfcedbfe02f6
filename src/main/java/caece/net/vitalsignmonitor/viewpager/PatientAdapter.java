/*
 * Feeds a list with one row per patient showing name, room and bed. Each row is inflated from the
 * patients layout once, its three text views are kept in a ViewHolder stored as the row's tag, and
 * later calls for that recycled row reuse the holder and only set the texts.
 */
package caece.net.vitalsignmonitor.viewpager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.entity.Patient;

import java.util.ArrayList;

public class PatientAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private ArrayList<Patient> list;
    String TAG = "PatientlAdapter";

	static class ViewHolder {
		TextView patientName;
        TextView room;
        TextView bed;
	}

	public PatientAdapter(Context context, ArrayList<Patient> list) {
		this.myInflater = LayoutInflater.from(context);
		this.list = list;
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
		// Row ids equal positions, so they do not stay fixed when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			if (convertView == null) {
				convertView = this.myInflater.inflate(R.layout.patients, null);
				holder = new ViewHolder();
				holder.patientName = (TextView) convertView.findViewById(R.id.patientName);
                holder.room = (TextView) convertView.findViewById(R.id.room);
                holder.bed = (TextView) convertView.findViewById(R.id.bed);
                convertView.setTag(holder);
			} else {
				// Reuse relies on every row view carrying the ViewHolder tag set at inflation.
				holder = (ViewHolder) convertView.getTag();
			}

			Patient patient = this.list.get(position);
			holder.patientName.setText(patient.getName());
			holder.room.setText(patient.getRoom());
            holder.bed.setText(patient.getBed());
        } catch (Exception e) {
			// Any exception during inflation or binding is logged and swallowed, and the row is
			// returned anyway.
			Log.d(TAG, "PatientlAdapter getView error="+e.toString());
		}
		return convertView;
	}
}
