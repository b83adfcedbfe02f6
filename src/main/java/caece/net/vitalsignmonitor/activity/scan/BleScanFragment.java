/*
 * Lists nearby BLE devices that advertise the given service UUIDs and tells the host activity
 * which one the user tapped. The UUID list arrives through the newInstance arguments, or through
 * saved state, and becomes the uuids array in onCreateView; startScan turns that array into scan
 * filters. Scanning runs from onResume to onPause. Results are delivered on the main thread into
 * BleScanAdapter, and unsubscribing clears both the subscription and the listed results. Scan
 * errors show one toast per reason and are then passed to the host through OnEventListener, which
 * onAttach requires the activity to implement; a tapped row passes the device's MAC address.
 */
package caece.net.vitalsignmonitor.activity.scan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.base.SampleApplication;
import caece.net.vitalsignmonitor.util.AppLog;
import caece.net.vitalsignmonitor.viewpager.BleScanAdapter;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Ble Scan Fragment
 */
public class BleScanFragment extends Fragment implements BleScanAdapter.OnRecyclerViewListener {

    /**
     * Shared by the arguments bundle and the saved state, so onCreateView reads both sources with
     * one key.
     */
    private static final String EXTRA_SCAN_SERVICE_UUIDS = "extra_scan_service_uuids";

    /**
     * Set in onCreateView and used for the adapter and for every error toast.
     */
    private Context context;
    private RecyclerView recyclerView;
    private BleScanAdapter resultsAdapter;
    private RxBleClient rxBleClient;
    /**
     * Non-null only while a scan is subscribed; clearSubscription sets it back to null when the
     * scan is unsubscribed.
     */
    @Nullable
    private Subscription scanSubscription;
    /**
     * Weak, so it does not hold the activity; every caller checks get() and skips the callback
     * when it returns null.
     */
    private WeakReference<OnEventListener> listenerRef;
    /**
     * Stays null when the UUID list is empty, which makes startScan use a single match-all filter.
     */
    private UUID[] uuids = null;


    /**
     * オブジェクト生成
     *
     * @param parcelUuidList サービスUUIDリスト
     * @return this object
     */
    public static BleScanFragment newInstance(ArrayList<ParcelUuid> parcelUuidList) {
        // The list goes into the arguments so the fragment manager can restore it when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_SCAN_SERVICE_UUIDS, parcelUuidList);
        BleScanFragment fragment = new BleScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.dMethodIn();

        super.onAttach(context);
        // Taken here, before onResume can call startScan, which needs the client.
        rxBleClient = SampleApplication.getRxBleClient(context);

        Activity activity = getActivity();
        // A host that does not implement OnEventListener fails at attach time rather than at the
        // first callback.
        if (activity instanceof OnEventListener) {
            listenerRef = new WeakReference<>((OnEventListener) activity);
        } else {
            throw new ClassCastException("OnEventListener is not implemented");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.dMethodIn();
        View view = inflater.inflate(R.layout.activity_bt_scan_list, container, false);

        final List<ParcelUuid> parcelUuids;
        if (savedInstanceState != null) {
            parcelUuids = savedInstanceState.getParcelableArrayList(EXTRA_SCAN_SERVICE_UUIDS);
        } else {
            parcelUuids = getArguments().getParcelableArrayList(EXTRA_SCAN_SERVICE_UUIDS);
        }

        List<UUID> uuidList = new ArrayList<>();
        // Converts each ParcelUuid to a plain UUID; the order of the list becomes the order of the
        // filters.
        for (ParcelUuid parcelUuid : parcelUuids) {
            uuidList.add(parcelUuid.getUuid());
        }

        // スキャンフィルタサービスUUIDリストからUUID配列に設定
        if (!uuidList.isEmpty()) {
            uuids = uuidList.toArray(new UUID[uuidList.size()]);
        }

        context = getContext();
        resultsAdapter = new BleScanAdapter(context);

        // RecyclerView
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reports row taps and long taps back to onItemClick and onItemLongClick.
        resultsAdapter.setOnRecyclerViewListener(this);
        recyclerView.setAdapter(resultsAdapter);

        return view;
    }

    // ライフサイクル
    @Override
    public void onResume() {
        AppLog.dMethodIn();
        super.onResume();
        // Paired with stopScan in onPause, so a scan runs only while the fragment is resumed and a
        // fresh one starts on each resume.
        startScan();
    }

    @Override
    public void onPause() {
        AppLog.dMethodIn();
        super.onPause();
        stopScan();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.dMethodIn();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads the list back from here on recreation.
        outState.putParcelableArrayList(EXTRA_SCAN_SERVICE_UUIDS,
                getArguments().getParcelableArrayList(EXTRA_SCAN_SERVICE_UUIDS));
    }

    @Override
    public void onDestroyView() {
        AppLog.dMethodIn();
        super.onDestroyView();
    }

    // *********************************************************************************************
    // Private Method
    // *********************************************************************************************

    private void startScan() {
        // One filter per service UUID of the chosen model, so only its devices are listed; without
        // UUIDs the one empty filter lets every device through.
        ScanFilter[] filters = {new ScanFilter.Builder().build()};
        // With two UUIDs this builds two filters; Android reports a device that matches any one
        // filter, so a device advertising either service is listed.
        if (uuids != null) {
            filters = new ScanFilter[uuids.length];
            for (int i = 0; i < uuids.length; i++) {
                filters[i] = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids[i])).build();
            }
        }
        // Low-latency mode with CALLBACK_TYPE_ALL_MATCHES passes every received advertisement on
        // to the adapter, not only the first one from each device.
        Observable<ScanResult> scanObservable = rxBleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                filters
        )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(this::clearSubscription);

        // An error ends the observable and goes to onScanFailure; no further results arrive until
        // the next startScan.
        scanSubscription = scanObservable.subscribe(resultsAdapter::addScanResult, this::onScanFailure);
    }

    private void stopScan() {
        // Null when no scan was started or it was already cleared; skipping it keeps a repeated
        // pause harmless.
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
        }
    }

    /**
     * Package-private and final so it can be passed as a method reference to doOnUnsubscribe.
     */
    final void clearSubscription() {
        scanSubscription = null;
        resultsAdapter.clearScanResults();
    }

    final void onScanFailure(Throwable throwable) {
        // Other Throwable types produce neither a toast nor a host callback.
        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException) throwable);
        }
    }

    /**
     * スキャン実行時処理エラー
     *
     * @param bleScanException bleScanException
     */
    private void handleBleScanException(BleScanException bleScanException) {
        // Each known reason gets its own toast; any reason not listed falls through to the generic
        // message.
        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_DISABLED:
                Toast.makeText(context, "Enable bluetooth and try again", Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                Toast.makeText(context, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                Toast.makeText(context,
                        "On Android 6.0 location permission is required. Implement Runtime Permissions",
                        Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                Toast.makeText(context, "Location services needs to be enabled on Android 6.0",
                        Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                Toast.makeText(context, "Scan with the same filters is already started",
                        Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                Toast.makeText(context, "Failed to register application for bluetooth scan",
                        Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                Toast.makeText(context, "Scan failed due to internal error", Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                Toast.makeText(context, "Scan with specified parameters is not supported",
                        Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                Toast.makeText(context, "Scan cannot start due to limited hardware resources",
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(context, "Unable to start scanning", Toast.LENGTH_SHORT).show();
                break;
        }

        // The host is told after the toast; BTScanActivity reacts by closing with
        // RESPONSE_CODE_CANCEL.
        OnEventListener listener = listenerRef.get();
        if (listener != null) {
            listener.onScanStartFailure(bleScanException);
        }
    }

    /**
     * スキャンクリックイベント
     *
     * @param view View
     */
    @Override
    public void onItemClick(View view) {
        // When the activity is already gone, the tap is ignored.
        OnEventListener listener = listenerRef.get();
        if (listener != null) {
            // Maps the tapped row view to its adapter position, so the view must still be attached
            // to this RecyclerView.
            int pos = recyclerView.getChildAdapterPosition(view);
            ScanResult result = resultsAdapter.getItemAtPosition(pos);
            listener.onSetMacAddress(result.getBleDevice().getMacAddress());
        }
    }

    @Override
    public boolean onItemLongClick(View view) {
        // Returning false leaves the long click unconsumed; it has no action here.
        return false;
    }

    // *********************************************************************************************
    // Interface
    // *********************************************************************************************

    /**
     * Event Listener
     */
    public interface OnEventListener {
        /**
         * Called once per handled scan error, after the error toast has been shown.
         */
        void onScanStartFailure(BleScanException bleScanException);
        void onSetMacAddress(String macAddress);
    }
}
