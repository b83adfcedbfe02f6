/*
 * Lists every supported device model from the shared DeviceSet, together with its pairing state,
 * and lets the user pair one by scanning for it. A tap checks the Bluetooth flag cached in
 * onResume and then starts BTScanActivity for a result. The scan gets the model's service UUIDs,
 * and the list position is used as the request code. When the scan reports a connection,
 * onActivityResult maps the request code back to the device. It records the returned MAC in
 * DeviceSet and DataManager, then pushes the refreshed pairing map into the adapter.
 */
package caece.net.vitalsignmonitor.activity.scan;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.base.SampleApplication;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.device.DeviceSet;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;
import caece.net.vitalsignmonitor.util.AppLog;
import caece.net.vitalsignmonitor.viewpager.SupportedDeviceAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class SupportedDevicesActivity extends AppCompatActivity implements SupportedDeviceAdapter.OnRecyclerViewListener {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.progress_label)
    TextView progressLabel;
    @BindView(R.id.progressBarHolder)
    RelativeLayout progressBarHolder;

    /**
     * Its order defines the adapter rows, so a row position is also an index into this list and
     * the request code sent to BTScanActivity.
     */
    private ArrayList<SupportedDevice> mDevices;
    /**
     * Keyed by model name; setPairedMac in onActivityResult writes under the same key.
     */
    private Map<String, String> mPairedDevices;
    private SupportedDeviceAdapter mAdapter;
    /**
     * Cached by onResume so a tap does not query the Bluetooth service each time.
     */
    private boolean mIsBluetoothOn;
    /**
     * Stays -1 until the first connect result arrives and is only read for logging in onItemClick.
     */
    private int mResultPosition = -1;

    private void initViews(){
        toolbar.setTitle(R.string.menu_search_new);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Must run before the adapter is built in onCreate, because the adapter takes both collections
     * at construction.
     */
    private void initDevices(){
        DeviceSet deivceSet = SampleApplication.getDeviceSet(SupportedDevicesActivity.this);
        mDevices = deivceSet.getAllSupportedDevices();

        mPairedDevices = deivceSet.getAllPairInfo();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supported_devices);
        ButterKnife.bind(this);

        initDevices();
        initViews();

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        mAdapter = new SupportedDeviceAdapter(mDevices, mPairedDevices);
        mAdapter.setOnRecyclerViewListener(this);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * 檢查藍牙是否開啟
     *
     * @return 是否開啟
     */
    private boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter().isEnabled();
    }

    @Override
    protected void onResume(){
        AppLog.dMethodIn();
        super.onResume();
        // Re-read on every resume, including the return from BTScanActivity or from system
        // settings, so a user who switches Bluetooth on elsewhere can tap again without restarting
        // the screen.
        mIsBluetoothOn = isBluetoothEnabled();
        if(!mIsBluetoothOn) {
            // 藍牙未開啟
            Toast.makeText(this, R.string.bluetooth_doesnt_work, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected  void onPause(){
        AppLog.dMethodIn();
        super.onPause();
    }

    /**
     * Does nothing beyond a toast when Bluetooth was off at the last resume; otherwise builds the
     * scan request for the device at this row.
     */
    private void startScanListView(int position){
        AppLog.dMethodIn();
        if(!mIsBluetoothOn) {
            // 藍牙未開啟
            Toast.makeText(this, R.string.bluetooth_doesnt_work, Toast.LENGTH_LONG).show();
        } else {
            // 藍牙已開啟
            SupportedDevice device = mDevices.get(position);
            // 過濾讀值服務 UUID
            ArrayList<ParcelUuid> parcelUuidList = new ArrayList<>();
            // Each UUID is wrapped in a ParcelUuid so the whole list can travel as a parcelable
            // array-list extra.
            for (UUID uuid : device.getUuid()){
                parcelUuidList.add(new ParcelUuid(uuid));
            }

            Intent intent = new Intent(this, BTScanActivity.class);
            intent.putExtra("extra_manufacturer", device.getManufacturer());
            intent.putExtra("extra_model_name", device.getModelName());
            intent.putParcelableArrayListExtra("extra_scan_service_uuids",
                    parcelUuidList);
            // The row position doubles as the request code, so tapping row 2 comes back with
            // requestCode 2 and onActivityResult reads mDevices.get(2).
            startActivityForResult(intent, position);
        }
    }


    @Override
    public void onItemClick(int position) {
        // A position of -1 starts no scan; it only logs the last connected position.
        if (position == -1) {
            AppLog.d("Current editing on position " + String.valueOf(mResultPosition));
        } else {
            AppLog.d(mDevices.get(position).getModelName());
            startScanListView(position);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.dMethodIn();
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves pairing unchanged, for example when the user backs out of
        // the scan.
        if (BTScanActivity.RESPONSE_CODE_CONNECT == resultCode) {
            String mac = data.getStringExtra("extra_set_mac_address");
            mResultPosition = requestCode;
            DeviceSet deviceSet = SampleApplication.getDeviceSet(SupportedDevicesActivity.this);
            SupportedDevice device = mDevices.get(mResultPosition);
            // The MAC is stored twice: under the model name in the in-memory DeviceSet and under
            // the device type's string in DataManager.
            deviceSet.setPairedMac(device.getModelName(), mac);
            new DataManager(this).setDeviceMAC(device.getType().toString(), mac);
            // The adapter gets a fresh pairing map read back from DeviceSet, so the new pairing
            // shows without rebuilding the list.
            mAdapter.setPairInfo(deviceSet.getAllPairInfo());
        }
    }
}
