/*
 * Fills list rows with event entries, each showing the patient's name, room and bed plus the
 * event's date and onset time. A row is inflated from the eventpool layout once, its five text
 * views are kept in a ViewHolder stored as the row's tag, and later calls for that recycled row
 * only reset the texts.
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
import caece.net.vitalsignmonitor.entity.Eventpool;

import java.util.ArrayList;

public class EventPoolAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	/**
	 * Held by reference, not copied, so getCount and getView read its current contents.
	 */
	private ArrayList<Eventpool> list;
    String TAG = "EventPoolAdapter";

	static class ViewHolder {
        TextView username;
		TextView room;
        TextView bed;
        TextView date;
        TextView onsetTime;
    }

	public EventPoolAdapter(Context context, ArrayList<Eventpool> list) {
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
		// The id is the position itself, so it shifts when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			if (convertView == null) {
				convertView = this.myInflater.inflate(R.layout.eventpool, null);
				holder = new ViewHolder();
				holder.username = (TextView) convertView.findViewById(R.id.patientName);
                holder.room = (TextView) convertView.findViewById(R.id.room);
                holder.bed = (TextView) convertView.findViewById(R.id.bed);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.onsetTime = (TextView) convertView.findViewById(R.id.onsetTime);
				convertView.setTag(holder);
			} else {
				// A reused row carries the holder set when it was inflated, so no lookups are
				// repeated.
				holder = (ViewHolder) convertView.getTag();
			}

			Eventpool eventpool = this.list.get(position);

			holder.username.setText(eventpool.getPatient().getName());
            holder.room.setText(eventpool.getPatient().getRoom());
            holder.bed.setText(eventpool.getPatient().getBed());
            holder.date.setText(eventpool.getDate());
            holder.onsetTime.setText(String.valueOf(eventpool.getOnsetTime()));
		} catch (Exception e) {
			// Any failure while inflating or binding is only logged, and the row is returned in
			// whatever state it reached.
			Log.d(TAG, "EventPoolAdapter getView error="+e.toString());
		}
		return convertView;
	}
}
