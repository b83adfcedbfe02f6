/*
 * Shows each User of the given list as one row holding the user's name, at the list's own
 * position. A new row inflates R.layout.users and keeps its name TextView in a ViewHolder set as
 * the view's tag, so a recycled row skips the lookup.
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
import caece.net.vitalsignmonitor.entity.User;

import java.util.ArrayList;

/**
 * List of users by name, in the order of the given list, using a holder kept in the view tag.
 */
public class UserAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private ArrayList<User> list;
    String TAG = "UserAdapter";

	static class ViewHolder {
		TextView userName;
	}

	public UserAdapter(Context context, ArrayList<User> list) {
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
		// The row id is just the position, so an id follows the position and not the user when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			// convertView is null when the list has no recycled row to offer; a recycled row
			// already carries, as its tag, the holder made in this branch.
			if (convertView == null) {
				convertView = this.myInflater.inflate(R.layout.users, null);
				holder = new ViewHolder();
				holder.userName = (TextView) convertView.findViewById(R.id.user_name);
                convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			User user = this.list.get(position);
			holder.userName.setText(user.getName());
        } catch (Exception e) {
			Log.d(TAG, "UserAdapter getView error="+e.toString());
		}
		return convertView;
	}
}
