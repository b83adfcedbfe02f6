/*
 * Shows supported devices in a RecyclerView, each row giving manufacturer and model name plus a
 * checkbox ticked when the device is among the active ones. setList and setActiveList replace the
 * device list or the active map and redraw the whole list. An empty device list yields one
 * placeholder row from a separate layout, and a tap on a device row reports that row's model name
 * to the listener.
 */
package caece.net.vitalsignmonitor.viewpager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SupportedDevice} and makes a call to the
 * specified {@link OnRecyclerViewListener}.
 */
public class DevicesItemRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * View type for the placeholder row; ordinary rows keep the superclass default of 0, so the
     * two types differ.
     */
    private static final int EMPTY_VIEW = 1;
    private OnRecyclerViewListener onRecyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    private List<SupportedDevice> mValues;
    /**
     * Active devices keyed by type; only the values are read, to decide each checkbox state.
     */
    private Map<SupportedDevice.Type, SupportedDevice> mActiveNames;

    /**
     * The list is kept by reference and must not be null, since getItemCount reads its size.
     */
    public DevicesItemRecyclerViewAdapter(List<SupportedDevice> items) {
        mValues = items;
        mActiveNames = new HashMap<>(0);
    }

    public void setList(List<SupportedDevice> items) {
        // A null argument is ignored and the previous list stays shown.
        if(items!=null){
            this.mValues = items;
            notifyDataSetChanged();
        }
    }

    public void setActiveList(Map<SupportedDevice.Type, SupportedDevice> activeNames ) {
        if(activeNames!=null){
            this.mActiveNames = activeNames;
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Crea una view nueva
        if (viewType == EMPTY_VIEW) {
            View emptyView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_view_layout, parent, false);
            // RecyclerView.ViewHolder is abstract, so the placeholder uses an empty anonymous
            // subclass with nothing to bind.
            viewHolder = new RecyclerView.ViewHolder(emptyView) {};

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_paired_devices_item, parent, false);
            viewHolder = new ViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {
        // The placeholder holder is not a ViewHolder and is skipped; with an empty list, position
        // 0 would otherwise fail in mValues.get.
        if(holder instanceof ViewHolder){
            Collection<SupportedDevice> activeDevices = mActiveNames.values();
            final ViewHolder viewHolder = (ViewHolder)holder;
            SupportedDevice device = mValues.get(position);
            viewHolder.mItem = mValues.get(position);
            viewHolder.mIdView.setText(device.getManufacturer());
            viewHolder.mContentView.setText(device.getModelName());
            // contains compares by equals over the map values, so a device is ticked only if an
            // equal object is stored as active under some type.
            viewHolder.mCheckBox.setChecked(activeDevices.contains(device));
        }
    }



    @Override
    public int getItemCount() {
        // Reports at least one row: 0 devices give a count of 1 so the placeholder shows, while 3
        // devices give 3.
        return mValues.size()>0? mValues.size():1;
    }


    @Override
    public int getItemViewType(int position) {
        int type;

        if (mValues.size() == 0 ) {
            type = EMPTY_VIEW;
        } else {
            type = super.getItemViewType(position);
        }

        return type;
    }

    /**
     A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     This ViewHolder displays a supported device.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView mIdView;
        public final TextView mContentView;
        public final CheckBox mCheckBox;
        /**
         * Set on every bind so a click reports the device this recycled row currently shows.
         */
        public SupportedDevice mItem;
        public final View rootView;


        public ViewHolder(View view) {
            super(view);
            // Clicks are taken on the child with id pairedDevice, not on the whole row view.
            rootView = itemView.findViewById(R.id.pairedDevice);
            rootView.setOnClickListener(this);

            mIdView = (TextView) view.findViewById(R.id.manufacturer);
            mContentView = (TextView) view.findViewById(R.id.modelName);
            mCheckBox = (CheckBox) view.findViewById(R.id.cbSelect);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }

        @Override
        public void onClick(View v) {
            if(onRecyclerViewListener!=null){
                onRecyclerViewListener.onItemClick(mItem.getModelName());
            }
        }
    }

    /**
     Click para los elementos del listado.
     */
    public interface OnRecyclerViewListener {
        void onItemClick(String modelName);
    }
}
