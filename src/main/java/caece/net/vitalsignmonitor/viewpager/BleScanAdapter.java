package caece.net.vitalsignmonitor.viewpager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import caece.net.vitalsignmonitor.R;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for BLE scan results, one row per device and kept sorted by MAC address. A new scan for
 * a known device replaces its row in place.
 */
public class BleScanAdapter  extends RecyclerView.Adapter  {

    private OnRecyclerViewListener onRecyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    //Siempre se ordena la lista por macAddress ascendent. Buscando linealmente iterate desde cero a length.
    private static final Comparator<ScanResult> SORTING_COMPARATOR = (lhs, rhs) -> lhs.getBleDevice().getMacAddress().compareTo(rhs.getBleDevice().getMacAddress());

    private final List<ScanResult> data = new ArrayList<>();

    private final Context context;

    private LayoutInflater inflater;

    public BleScanAdapter(@NonNull Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Build and return a view holder for the item view.
     * @param parent The parent container for the view to be included in.
     * @param viewType The type of the view (not used).
     * @return The ViewHolder for the item view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView;
        convertView = inflater.inflate(R.layout.ble_scan_list_item, parent, false);
        return new BleScanViewHolder(convertView);
    }

    /**
     * Display the data at the specified position. This method should update the contents of the
     * ViewHolder to reflect the item at the given position.
     * @param viewHolder The viewHolder corresponding to the item at the given view holder position.
     * @param position The adapter's position of the item to display.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever builds BleScanViewHolder.
        BleScanViewHolder holder = (BleScanViewHolder) viewHolder;
        holder.position = position;
        ScanResult rxBleScanResult = data.get(position);
        RxBleDevice bleDevice = rxBleScanResult.getBleDevice();
        holder.localName.setText(bleDevice.getName());
        holder.macAddress.setText(bleDevice.getMacAddress());
        // The RSSI is formatted through a string resource, so the unit text comes from resources.
        holder.rssi.setText(context.getString(R.string.decibel_dbm, rxBleScanResult.getRssi()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Insert a BLE ScanResult at its proper position (mac address order ascending).
     * @param bleScanResult A BLE scan result.
     */
    public void addScanResult(ScanResult bleScanResult) {

        //Actualiza el device existente si lo encuentra.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getBleDevice().equals(bleScanResult.getBleDevice())) {
                // Only the row content changes, so sort order and the other rows' positions hold
                // and a single item change is enough.
                data.set(i, bleScanResult);
                notifyItemChanged(i);
                return;
            }
        }

        //Agrega si no existe lo ordena y lo pone en el adaptador
        data.add(bleScanResult);
        // The whole list is re-sorted and fully redrawn because the index where the new row lands
        // is not tracked.
        Collections.sort(data, SORTING_COMPARATOR);
        notifyDataSetChanged();

    }

    /**
     * Remove all elements from the data.
     */
    public void clearScanResults() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the scan result at the specified index
     * @param childAdapterPosition The index of the scan result to return.
     * @return The scan result at this position.
     */
    public ScanResult getItemAtPosition(int childAdapterPosition) {
        // Throws IndexOutOfBoundsException for a position outside 0..size-1, for example a stale
        // position after clearScanResults.
        return data.get(childAdapterPosition);
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     * The BleScanViewHolder displays a BLE scan result.
     */
    class BleScanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        @BindView(R.id.local_name) TextView localName;
        @BindView(R.id.mac_address) TextView macAddress;
        @BindView(R.id.rssi) TextView rssi;
        @BindView(R.id.list_item) RelativeLayout listItem;

        public int position;

        public BleScanViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Clicks go to the listener with the clicked view, not a position. With no listener
            // set, clicks do nothing and long clicks are not consumed.
            listItem.setOnClickListener(this);
            listItem.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(onRecyclerViewListener!=null){
                onRecyclerViewListener.onItemClick(v);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return onRecyclerViewListener!=null && onRecyclerViewListener.onItemLongClick(view);
        }
    }

    /**
     Click y click largo para los elementos del listado.
     */
    public interface OnRecyclerViewListener {
        void onItemClick(View listItem);
        boolean onItemLongClick(View listItem);
    }

}
