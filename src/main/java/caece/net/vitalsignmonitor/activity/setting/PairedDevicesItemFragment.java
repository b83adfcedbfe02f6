/*
 * Lists the paired devices whose types were passed in the TYPE argument and tracks which of them
 * the user has tapped as active. onCreateView filters DeviceSet's supported devices by type and by
 * a non-null pairing entry for their model name. It then builds the recycler adapter and an empty
 * active map. Each tap puts the device into the map under its type, first dropping the opposing
 * entry because VitalSign and BP exclude each other. PairedDevicesActivity reads the map through
 * getActiveDevices.
 */
package caece.net.vitalsignmonitor.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.base.SampleApplication;
import caece.net.vitalsignmonitor.entity.device.DeviceSet;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.viewpager.DevicesItemRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 */
public class PairedDevicesItemFragment extends Fragment
        implements DevicesItemRecyclerViewAdapter.OnRecyclerViewListener {

    // argument key for the list of device types to display
    public static final String TYPE = "type";

    Unbinder unbinder;
    @BindView(R.id.list) RecyclerView list;
    private DevicesItemRecyclerViewAdapter mAdapter;
    /**
     * At most one device per type; created in onCreateView, so it is null until the view has been
     * built.
     */
    private Map<SupportedDevice.Type, SupportedDevice> mActiveDevices;
    private List<SupportedDevice> mDevices;

    public Map<SupportedDevice.Type, SupportedDevice> getActiveDevices() {
        return mActiveDevices;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vitalsigndevicesitem_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Set the adapter
        if (list instanceof RecyclerView) {
            Context context = view.getContext();
            List<SupportedDevice.Type> displayTypes =
                    (List<SupportedDevice.Type>) getArguments().getSerializable(TYPE);
            DeviceSet set = SampleApplication.getDeviceSet(context);
            ArrayList<SupportedDevice> supportedDevices = set.getAllSupportedDevices();
            Map<String, String> pairedDevices = set.getAllPairInfo();
            mDevices = new ArrayList<SupportedDevice>();
            for (SupportedDevice device : supportedDevices) {
                // A device is kept only when both checks pass: with types [Weight], a paired BP
                // model is skipped, as is a Weight model with no pairing entry.
                if (displayTypes.indexOf(device.getType()) != -1) {
                    if (pairedDevices.get(device.getModelName()) != null) {
                        mDevices.add(device);
                    }
                }
            }

            list.setLayoutManager(new LinearLayoutManager(context));
            mAdapter = new DevicesItemRecyclerViewAdapter(mDevices);
            mAdapter.setOnRecyclerViewListener(this);
            // A new empty map is created each time the view is built, so earlier selections do not
            // survive view recreation.
            mActiveDevices = new HashMap<SupportedDevice.Type, SupportedDevice>(0);
            list.setAdapter(mAdapter);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Matches the tapped row by model name; TextUtils.equals treats two nulls as equal.
     */
    @Override
    public void onItemClick(String modelName) {
        for (SupportedDevice device: mDevices) {
            if (TextUtils.equals(device.getModelName(), modelName)) {
                // vital sign and blood pressure devices exclude each other
                switch (device.getType()) {
                    case VitalSign:
                        mActiveDevices.remove((SupportedDevice.Type.BP));
                        break;
                    case BP:
                        mActiveDevices.remove((SupportedDevice.Type.VitalSign));
                        break;
                }
                // Keyed by type, so tapping a second device of the same type replaces the first;
                // tapping VitalSign then BP leaves only the BP device.
                mActiveDevices.put(device.getType(), device);
            }
        }
        // Hands the whole map to the adapter after each tap so it can mark the active rows.
        mAdapter.setActiveList(mActiveDevices);
    }
}
