/*
 * Lists floors as checkboxes whose checked state mirrors each Floor's selected flag. Tapping a
 * checkbox writes the new state into the Floor held in that checkbox's tag, so the list itself
 * keeps the user's choices. Binding a row reads the flag back, so reused rows show the right
 * state.
 */
package caece.net.vitalsignmonitor.viewpager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.entity.Floor;

import java.util.ArrayList;

public class FloorAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	/**
	 * Public, so other code can read the list and the selected flags directly.
	 */
	public ArrayList<Floor> list;
    String TAG = "FloorAdapter";

	static class ViewHolder {
        CheckBox floor;
    }

	public FloorAdapter(Context context, ArrayList<Floor> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			if (convertView == null) {
				convertView = this.myInflater.inflate(R.layout.floor_list, null);
				holder = new ViewHolder();
                holder.floor = (CheckBox) convertView.findViewById(R.id.patientName);
                convertView.setTag(holder);
                // Registered once per inflated row and shared by every floor that row later shows.
                holder.floor.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        Floor f = (Floor) cb.getTag();
                        // By the time onClick runs the checkbox has already toggled, so isChecked
                        // gives the new state.
                        f.setSelected(cb.isChecked());
                        Log.d(TAG, "FloorAdapter setOnClickListener getView f.id="+cb.isChecked()+"--f.name="+f.getName());

                    }
                });

            } else {
				holder = (ViewHolder) convertView.getTag();
			}

			Floor floor = this.list.get(position);
            // The checkbox tag must point to the floor of the current row, also for recycled views
            holder.floor.setTag(floor);
            holder.floor.setText(floor.getName());
            // Restores the stored flag, overwriting whatever state the recycled checkbox kept from
            // its previous floor.
            holder.floor.setChecked(floor.isSelected());
        } catch (Exception e) {
			// Errors are logged and the row is returned as far as it was filled.
			Log.d(TAG, "FloorAdapter getView error="+e.toString());
		}
		return convertView;
	}
}
