package caece.net.vitalsignmonitor.viewpager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supported-device list whose state column is looked up by model name in the pair-info map.
 */
public class SupportedDeviceAdapter extends RecyclerView.Adapter {

    private OnRecyclerViewListener onRecyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    /**
     * Both setters replace null with an empty collection, but the constructor stores its arguments
     * as given.
     */
    private List<SupportedDevice> mList;
    private Map<String, String> mPairInfo;

    public SupportedDeviceAdapter(List<SupportedDevice> list, Map<String, String> pairedDevices) {
        mList = list;
        mPairInfo = pairedDevices;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.supported_device_item, parent, false);
        return new SupportedDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SupportedDeviceViewHolder holder = (SupportedDeviceViewHolder)viewHolder;

        // Clicks report the position from the last bind. Every change here calls
        // notifyDataSetChanged, which rebinds visible rows.
        holder.position=position;
        SupportedDevice device = mList.get(position);
        holder.manufacturer.setText(device.getManufacturer());
        holder.modelName.setText(device.getModelName());
        // A model name with no entry in the map leaves the state text empty.
        holder.state.setText(mPairInfo.get(device.getModelName()));
    }

    public void setPairInfo(Map<String, String> pairInfo) {
        if(pairInfo==null){
            mPairInfo = new HashMap<>(0);
        }else{
            mPairInfo = pairInfo;
        }
        notifyDataSetChanged();
    }

    /**
     Cambia la referencia hacia la lista de los dispositivos. Si es null usa una lista vacia.
     @param list dispositivos soportados a mostrar
     */
    public void setList(List<SupportedDevice> list) {
        if(list==null){
            mList = new ArrayList<>(0);
        }else{
            mList = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class SupportedDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        public int position;
        public TextView manufacturer;
        public TextView modelName;
        public TextView state;
        public View rootView;

        public SupportedDeviceViewHolder(View itemView) {
            super(itemView);
            this.manufacturer = (TextView) itemView.findViewById(R.id.manufacturer);
            this.modelName = (TextView) itemView.findViewById(R.id.model_name);
            this.state = (TextView) itemView.findViewById(R.id.state);
            this.rootView = itemView.findViewById(R.id.supported_device_item);
            // Clicks pass the stored position to the listener. With no listener set, clicks do
            // nothing and long clicks are not consumed.
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(onRecyclerViewListener!=null){
                onRecyclerViewListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return onRecyclerViewListener!=null && onRecyclerViewListener.onItemLongClick(position);
        }
    }

    /* Interface listener de los eventos click y long click del listado
     */
    public interface OnRecyclerViewListener {
        /**
         * Click en un item del listado
         * @param position posicion o indice del item en el listado
         */
        void onItemClick(int position);

        /**
         * Click largo en un item del listado
         * @param position posicion o indice del item en el listado
         * @return true si el evento fue consumido. False de lo contrario.
         */
        boolean onItemLongClick(int position);
    }
}
