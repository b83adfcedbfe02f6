/*
 * Drives the device-pairing screens under Robolectric: the supported-device list, the BLE scan
 * screen, the paired-device tabs and the patient list. Each test begins with
 * TestSupport.newProcess, location and Bluetooth permissions granted, and the supported devices
 * read from DeviceSet in list order; tearDown stops the local backend afterwards. Scans are driven
 * by calling the ScanCallback registered with the shadow LE scanner, and activity results are
 * handed from one screen to the other by hand.
 */
package caece.net.vitalsignmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import caece.net.vitalsignmonitor.activity.PatientActivity;
import caece.net.vitalsignmonitor.activity.measure.BPAndTempActivity;
import caece.net.vitalsignmonitor.activity.measure.Lifecare10Activity;
import caece.net.vitalsignmonitor.activity.scan.BTScanActivity;
import caece.net.vitalsignmonitor.activity.scan.SupportedDevicesActivity;
import caece.net.vitalsignmonitor.activity.setting.PairedDevicesActivity;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.SharedData;
import caece.net.vitalsignmonitor.entity.device.DeviceSet;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<SupportedDevice> devices;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Row i of the supported-device screen is expected to show devices.get(i), so this list's
        // order is the screen's order.
        devices = DeviceSet.getInstance(app).getAllSupportedDevices();
    }

    @After
    public void tearDown() throws Exception {
        // Returns quietly when nothing listens on port 443, but throws if the port is still served
        // afterwards by a process this JVM did not start.
        Backend.stop();
    }

    /**
     * Matches by suffix, so "HEM-9200T" finds a model name ending in it; the first match in list
     * order wins, and no match fails the test with the code as its message.
     */
    private SupportedDevice model(String code) {
        for (SupportedDevice device : devices) {
            if (device.getModelName().endsWith(code)) {
                return device;
            }
        }
        throw new AssertionError(code);
    }

    private static View row(RecyclerView list, int position) {
        // Pending main-thread layout runs first, since findViewHolderForAdapterPosition only finds
        // rows that have been laid out.
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    @Test
    public void supportedDevicesOpenTheScanForTheTappedModel() {
        // With Bluetooth off, tapping a model must show the not-working toast and start no
        // activity.
        bluetooth(false);
        ActivityController<SupportedDevicesActivity> controller = Robolectric.buildActivity(SupportedDevicesActivity.class).setup();
        SupportedDevicesActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            assertEquals(devices.get(i).getManufacturer(), text(row, R.id.manufacturer));
            assertEquals(devices.get(i).getModelName(), text(row, R.id.model_name));
            // An empty state means no MAC is paired for that model; once a device is paired the
            // same field shows its MAC.
            assertEquals("", text(row, R.id.state));
        }
        int hem = devices.indexOf(model("HEM-9200T"));
        ShadowToast.reset();
        row(list, hem).performClick();
        assertEquals(app.getString(R.string.bluetooth_doesnt_work), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        bluetooth(true);
        // Pause and resume take the screen through onResume again, now with Bluetooth on, before
        // the second tap.
        controller.pause().resume();
        row(list, hem).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BTScanActivity.class.getName(), scan.getComponent().getClassName());
        List<ParcelUuid> uuids = scan.getParcelableArrayListExtra(BTScanActivity.EXTRA_SCAN_FILTERING_SERVICE_UUIDS);
        // The scan intent is filtered by the tapped model's first service UUID only.
        assertEquals(Arrays.asList(new ParcelUuid(model("HEM-9200T").getUuid()[0])), uuids);
        ActivityController<BTScanActivity> scanScreen = Robolectric.buildActivity(BTScanActivity.class, scan).setup();
        // Round 0 checks the screen as first built, round 1 a recreated one, so the model name and
        // the step-2 text must survive recreation.
        for (int i = 0; i < 2; i++) {
            BTScanActivity screen = (i == 0 ? scanScreen : scanScreen.recreate()).get();
            assertEquals(model("HEM-9200T").getModelName(), ((TextView) screen.findViewById(R.id.modelName)).getText().toString());
            assertEquals(app.getString(R.string.add_device_step2_hem9200T),
                    ((TextView) screen.findViewById(R.id.add_device_step2)).getText().toString());
        }
    }

    @Test
    public void scanScreenWaitsForTheLocationPermission() throws Exception {
        // Only coarse location is denied, so the scan screen must ask for it rather than scan or
        // close.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth(true);
        Intent scan = new Intent(app, BTScanActivity.class)
                .putParcelableArrayListExtra(BTScanActivity.EXTRA_SCAN_FILTERING_SERVICE_UUIDS, new ArrayList<>());
        // The screen is left paused so the permission result can be delivered before it resumes,
        // as when the system dialog returns.
        ActivityController<BTScanActivity> asking = Robolectric.buildActivity(BTScanActivity.class, scan)
                .create().start().resume().pause();
        assertFalse(asking.get().isFinishing());
        ShadowActivity.PermissionsRequest request = shadowOf(asking.get()).getLastRequestedPermission();
        // The shadow app and the result callback both report every requested permission as
        // granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        asking.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        asking.resume();
        // Passing null accepts any callback, so this just waits until the resumed screen has
        // started a scan.
        scanCallback(null);
        assertFalse(asking.get().isFinishing());
    }

    private static ScanCallback scanCallback(ScanCallback previous) throws Exception {
        // A one-slot array, because the lambda can only assign through an effectively final
        // holder.
        ScanCallback[] found = new ScanCallback[1];
        TestSupport.waitFor("the scan to start", () -> {
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                // Keeps the last callback, in the shadow's order, that differs from previous.
                // Example: with A left by an earlier screen and B just registered, scanCallback(A)
                // returns B even when A is listed first.
                found[0] = callback != previous ? callback : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static ScanResult advert(String mac, int rssi) {
        // Wraps one fixed advertisement record with the given address and signal strength, stamped
        // with the current elapsed-realtime clock.
        byte[] bytes = {2, 0x01, 0x06, 3, 0x02, 0x10, 0x18};
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes),
                rssi, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void scanListsDevicesAndTheTappedOneIsPaired() throws Exception {
        bluetooth(true);
        SupportedDevicesActivity activity = Robolectric.buildActivity(SupportedDevicesActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        int lc10 = devices.indexOf(model("Lifecare-10"));
        row(list, lc10).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        BTScanActivity scanScreen = Robolectric.buildActivity(BTScanActivity.class, intent).setup().get();
        ScanCallback callback = scanCallback(null);
        assertEquals(new ParcelUuid(model("Lifecare-10").getUuid()[0]), shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        // CC is reported twice, at -70 and then -55 dBm, with AA once in between.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("CC:00:00:00:00:03", -70));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("AA:00:00:00:00:01", -60));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("CC:00:00:00:00:03", -55));
        RecyclerView found = (RecyclerView) scanScreen.findViewById(R.id.recycler_view);
        // Two rows rather than three: the second CC result updates CC's row, which then shows -55
        // and not -70 dBm, and AA is expected in row 0 although CC was seen first.
        TestSupport.waitFor("two scan rows", () -> found.getAdapter().getItemCount() == 2);
        assertEquals("AA:00:00:00:00:01", text(row(found, 0), R.id.mac_address));
        assertEquals("-60 dBm", text(row(found, 0), R.id.rssi));
        assertEquals("CC:00:00:00:00:03", text(row(found, 1), R.id.mac_address));
        assertEquals("-55 dBm", text(row(found, 1), R.id.rssi));

        row(found, 1).performClick();
        assertTrue(scanScreen.isFinishing());
        assertEquals(BTScanActivity.RESPONSE_CODE_CONNECT, shadowOf(scanScreen).getResultCode());
        Intent data = shadowOf(scanScreen).getResultIntent();
        assertEquals("CC:00:00:00:00:03", data.getStringExtra(BTScanActivity.EXTRA_SET_MAC_ADDRESS));
        // The scan screen's result is handed back by hand; receiving it must show the MAC in the
        // Lifecare-10 row's state field, store it in the DeviceSet pairing map under the model
        // name, and store it in DataManager under VitalSign.
        shadowOf(activity).receiveResult(intent, BTScanActivity.RESPONSE_CODE_CONNECT, data);
        assertEquals("CC:00:00:00:00:03", text(row(list, lc10), R.id.state));
        DeviceSet deviceSet = DeviceSet.getInstance(app);
        deviceSet.load();
        assertEquals("CC:00:00:00:00:03", deviceSet.getAllPairInfo().get(model("Lifecare-10").getModelName()));
        assertEquals("CC:00:00:00:00:03", new DataManager(app).getDeviceMAC("VitalSign"));

        // A second scan screen built from the same intent registers a new callback; passing the
        // first one picks the new one, whose internal-error failure must close the screen with
        // RESPONSE_CODE_CANCEL and a toast.
        BTScanActivity failing = Robolectric.buildActivity(BTScanActivity.class, intent).setup().get();
        scanCallback(callback).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        TestSupport.waitFor("the scan screen to close", failing::isFinishing);
        assertEquals(BTScanActivity.RESPONSE_CODE_CANCEL, shadowOf(failing).getResultCode());
        assertEquals("Scan failed due to internal error", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Selects the tab, lets the pager settle, then reaches the list inside the fragment that the
     * pager adapter returns for that tab.
     */
    private static RecyclerView tab(PairedDevicesActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        shadowOf(getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list);
    }

    /**
     * Rows without a modelName view are skipped, so only rows that carry one give a name.
     */
    private static List<String> models(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = row(list, i).findViewById(R.id.modelName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * The toolbar tap must start exactly the given activity, or nothing when type is null, and
     * leave exactly the given toast text, or none when message is null, since the toast record is
     * reset first.
     */
    private void assertOpens(PairedDevicesActivity activity, Class<?> type, String message) {
        ShadowToast.reset();
        activity.findViewById(R.id.toolbar).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(type == null ? null : type.getName(), next == null ? null : next.getComponent().getClassName());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedTabsOpenTheMeasurementForTheSelection() {
        DeviceSet deviceSet = DeviceSet.getInstance(app);
        // The test expects both pairs listed on tab 0, in this order, and nothing on tabs 1 and 2.
        deviceSet.setPairedMac(model("Lifecare-10").getModelName(), "AA:00:00:00:00:01");
        deviceSet.setPairedMac(model("HEM-9200T").getModelName(), "BB:00:00:00:00:02");
        ActivityController<PairedDevicesActivity> controller = Robolectric.buildActivity(PairedDevicesActivity.class).setup();
        PairedDevicesActivity activity = controller.get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(app.getString(R.string.tab_weight), text(tabs.getTabAt(1).getCustomView(), R.id.groupTitle));
        assertEquals(app.getString(R.string.tab_bloodsugar), text(tabs.getTabAt(2).getCustomView(), R.id.groupTitle));
        String noneSelected = app.getString(R.string.no_devices_paired);
        // Checks tab 2, then tab 1: each is empty, and with no row selected the toolbar opens
        // nothing and shows the no-devices text.
        for (int t = 2; t > 0; t--) {
            assertEquals(new ArrayList<String>(), models(tab(activity, t)));
            assertOpens(activity, null, noneSelected);
        }
        RecyclerView vitalSigns = tab(activity, 0);
        assertEquals(Arrays.asList(model("Lifecare-10").getModelName(), model("HEM-9200T").getModelName()), models(vitalSigns));
        // Listing paired devices is not a selection: until a row is tapped the toolbar still
        // refuses.
        assertOpens(activity, null, noneSelected);
        // Each row tap changes the selection, so the toolbar then opens the measurement screen for
        // that row's model.
        row(vitalSigns, 0).performClick();
        assertOpens(activity, Lifecare10Activity.class, null);
        row(vitalSigns, 1).performClick();
        assertOpens(activity, BPAndTempActivity.class, null);

        // After recreation the selection is gone and has to be made again before the toolbar opens
        // anything.
        activity = controller.recreate().get();
        assertOpens(activity, null, noneSelected);
        row(tab(activity, 0), 0).performClick();
        assertOpens(activity, Lifecare10Activity.class, null);
    }

    @Test
    public void patientTapStoresThePatientAndReturns() throws Exception {
        // The first synced user is made current and the patient cleared, so the only patient set
        // afterwards is the one tapped.
        DataManager dataManager = TestSupport.signInAndSync();
        SharedData.getInstance().setUser(dataManager.getUserList().get(0));
        SharedData.getInstance().setPatient(null);
        PatientActivity activity = Robolectric.buildActivity(PatientActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv);
        List<String> beds = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so they can be read
            // without a layout pass.
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads as name, room and bed: WangAda in room 301, bed 1 gives "WangAda
            // 301-1".
            beds.add(text(row, R.id.patientName) + " " + text(row, R.id.room) + "-" + text(row, R.id.bed));
        }
        assertEquals(Arrays.asList("WangAda 301-1", "LeeBen 301-2"), beds);
        // Clicking position 1 must store that row's patient, report id p1002, return RESULT_OK and
        // finish the screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("p1002", SharedData.getInstance().getPatient().getReportId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
