/*
 * Runs the demo screens under Robolectric against a BluetoothPeer at a fixed address, checking the
 * frames the app writes to the peer and how the screens react to connection state and to frames
 * the peer sends back. Pairing stores the peer's address under the VitalSign device key through
 * DataManager, where the screens read it. Each test resets static state through
 * TestSupport.newProcess. tearDown then takes whatever activity the test kept in controller
 * through pause, stop and destroy, so its threads and service stop, and stops Backend. Clicks go
 * through TestSupport.click so that the click debounce reopens between them.
 */
package caece.net.vitalsignmonitor.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import caece.net.vitalsignmonitor.TestSupport;
import caece.net.vitalsignmonitor.Backend;
import caece.net.vitalsignmonitor.BluetoothPeer;
import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.service.DemoBluetoothService;
import caece.net.vitalsignmonitor.util.GattUUID;
import caece.net.vitalsignmonitor.util.Tools;

import java.time.Duration;
import java.util.Arrays;

import static caece.net.vitalsignmonitor.BluetoothPeer.bytes;
import static caece.net.vitalsignmonitor.TestSupport.signInAndSync;
import static caece.net.vitalsignmonitor.TestSupport.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    /**
     * Address of the simulated device; pairLifecare10 and the later-pairing test both use this
     * one.
     */
    private static final String MAC = "00:1A:7D:DA:71:13";
    /**
     * Set by each test that keeps an activity open, so tearDown can close it; it stays null for
     * tests that close their screens themselves.
     */
    private ActivityController<?> controller;

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Backend.stop();
    }

    /**
     * Creates the peer, then records its address as the paired device, and returns the peer so
     * tests can read what was written to it and send frames back.
     */
    private static BluetoothPeer pairLifecare10() throws Exception {
        BluetoothPeer peer = BluetoothPeer.at(MAC);
        new DataManager(RuntimeEnvironment.getApplication()).setDeviceMAC("VitalSign", MAC);
        return peer;
    }

    // A user's clicks are apart in time: ButterKnife's debounce is lifted by a task on the main looper.
    private static int count(byte[] data, byte[] frame) {
        // Counts non-overlapping matches: after a match at index i the search restarts just past
        // it. For data F x F with a six-byte frame F, the first match is at 0, the remainder x F
        // matches at 1, and the empty remainder ends the loop with n = 2.
        int n = 0;
        for (int i; (i = BluetoothPeer.indexOf(data, frame)) >= 0; n++) {
            data = Arrays.copyOfRange(data, i + frame.length, data.length);
        }
        return n;
    }

    @Test
    public void startScreenConnectsNegotiatesEverySecondAndOpensBothModes() throws Exception {
        BluetoothPeer peer = pairLifecare10();
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        DemoActivity demo = (DemoActivity) controller.get();
        byte[] negotiate = bytes(0xAA, 0x55, 0xFF, 0x02, 0x01, 0xCA);
        // At least two matches show that the frame is repeated, not written just once.
        waitFor("two negotiate frames", () -> count(peer.written(), negotiate) >= 2);

        // Each click idles the main looper, so the second button is not swallowed by the debounce
        // that the first click set.
        TestSupport.click(demo.findViewById(R.id.startBtn));
        assertEquals(DemoStartActivity.class.getName(),
                shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(demo.findViewById(R.id.simulationBtn));
        assertEquals(DemoSimulationActivity.class.getName(),
                shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startScreenConnectsOnceTheUserTurnsBluetoothOn() throws Exception {
        BluetoothPeer peer = pairLifecare10();
        // With Bluetooth off, the screen asks the user to turn it on through an activity started
        // for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        Intent enable = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Advances the fake main-looper clock while Bluetooth stays off, so delayed connect
        // attempts run before the adapter is enabled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(291));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pausing, delivering RESULT_OK and resuming repeats what happens when the system dialog
        // returns; the adapter is enabled before the result, so the screen finds it on.
        controller.pause();
        shadowOf(controller.get()).receiveResult(enable, Activity.RESULT_OK, null);
        controller.resume();
        peer.awaitWritten("a negotiate frame", bytes(0xAA, 0x55, 0xFF, 0x02, 0x01, 0xCA));
    }

    @Test
    public void startScreenConnectsToADevicePairedLater() throws Exception {
        BluetoothPeer peer = BluetoothPeer.at(MAC);
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        Thread connect = ((DemoActivity) controller.get()).connectThread;
        // TIMED_WAITING means the thread is sleeping between passes after an attempt with no
        // paired address; storing the address only then requires a later pass to read it again.
        waitFor("a first connect pass", () -> connect.getState() == Thread.State.TIMED_WAITING || !connect.isAlive());
        new DataManager(RuntimeEnvironment.getApplication()).setDeviceMAC("VitalSign", MAC);
        peer.awaitWritten("a negotiate frame", bytes(0xAA, 0x55, 0xFF, 0x02, 0x01, 0xCA));
    }

    @Test
    public void withoutBluetoothTheDemoScreensClose() throws Exception {
        signInAndSync();
        // Without Bluetooth support both measurement screens must finish during create, before
        // start or resume.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        for (Class<? extends Activity> type : Arrays.asList(DemoStartActivity.class, DemoSimulationActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).create();
            assertTrue(screen.get().isFinishing());
            screen.destroy();
        }
    }

    @Test
    public void measurementStartsOnlyWhenConnectedAndShowsTheResult() throws Exception {
        BluetoothPeer peer = pairLifecare10();
        // The socket for the Lifecare10 service UUID on the paired device; blockConnect holds its
        // connect call, so the screen is not yet connected.
        ShadowBluetoothSocket socket = shadowOf(peer.device.createRfcommSocketToServiceRecord(
                GattUUID.CustomizationUUID.Lifecare10.getUuid()));
        socket.blockConnect();
        controller = Robolectric.buildActivity(DemoStartActivity.class).setup();
        DemoStartActivity screen = (DemoStartActivity) controller.get();
        Button start = (Button) screen.findViewById(R.id.startBtn);
        ImageView icon = (ImageView) screen.findViewById(R.id.imageView_connect_state);

        TestSupport.click(start);
        // Before the connection completes, start only shows the not-connected toast and writes
        // nothing to the peer.
        assertEquals(screen.getString(R.string.bluetooth_is_not_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, peer.written().length);

        socket.unblockConnect();
        // The connected icon is identified by the drawable resource it was created from.
        waitFor("connected icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.presence_online);
        assertEquals(screen.getString(R.string.demo_start_measure), start.getText().toString());
        DemoBluetoothService service = screen.mBTService;
        // A full pause, stop, restart and resume cycle must keep the same service object rather
        // than create a new one.
        controller.pause().stop().restart().resume();
        assertSame(service, screen.mBTService);

        TestSupport.click(start);
        byte[] startFrame = bytes(0xAA, 0x55, 0x40, 0x02, 0x01, 0);
        // The frame is built with its last byte zero and getCRC fills it in, so the expected frame
        // follows getCRC rather than a fixed value.
        Tools.getCRC(startFrame, startFrame.length);
        peer.awaitWritten("start frame", startFrame);
        assertEquals(screen.getString(R.string.demo_stop_measure), start.getText().toString());

        byte[] result = bytes(0xAA, 0x55, 0x43, 0x07, 0x00, 130, 0, 100, 85, 72, 0);
        Tools.getCRC(result, result.length);
        // The reply gets its check byte from getCRC as well; the screen must show the values below
        // and return the button to its start label.
        peer.send(result);
        TextView pr = (TextView) screen.findViewById(R.id.pr_value);
        waitFor("result shown", () -> "72".equals(pr.getText().toString()));
        assertEquals("130", ((TextView) screen.findViewById(R.id.sys_value)).getText().toString());
        assertEquals("85", ((TextView) screen.findViewById(R.id.div_value)).getText().toString());
        assertEquals(screen.getString(R.string.demo_measure_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.demo_start_measure), start.getText().toString());
    }

    @Test
    public void simulationShowsARandomRecordAndSavesItOnce() throws Exception {
        DataManager dataManager = signInAndSync();
        pairLifecare10();
        controller = Robolectric.buildActivity(DemoSimulationActivity.class).setup();
        DemoSimulationActivity screen = (DemoSimulationActivity) controller.get();
        int pr = Integer.parseInt(((TextView) screen.findViewById(R.id.pr_value)).getText().toString());
        // The blood pressure text has the form sys / dia; the ranges below are the limits that the
        // random values must fall in.
        String[] bp = ((TextView) screen.findViewById(R.id.bp_value)).getText().toString().split(" / ");
        int sys = Integer.parseInt(bp[0]);
        int dia = Integer.parseInt(bp[1]);
        assertTrue(pr >= 50 && pr <= 130 && sys >= 110 && sys <= 190 && dia >= 50 && dia <= 120);
        DemoBluetoothService service = screen.mBTService;
        controller.pause().stop().restart().resume();
        assertSame(service, screen.mBTService);

        Button save = (Button) screen.findViewById(R.id.simulationBtn);
        TestSupport.click(save);
        // The save button is disabled after one save, so the single row checked below is the only
        // one that can exist.
        assertFalse(save.isEnabled());
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor rows = db.rawQuery("SELECT pulse, sys, dia, patient, user FROM records", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(pr, rows.getInt(0));
        assertEquals(sys, rows.getInt(1));
        assertEquals(dia, rows.getInt(2));
        boolean activePatient = false;
        for (Patient patient : dataManager.getPatientList()) {
            // The stored patient must be one of the synced patients, in any position of the list.
            activePatient |= patient.getId() == rows.getInt(3);
        }
        assertTrue(activePatient);
        assertEquals(1, rows.getInt(4));
        rows.close();
        db.close();
    }
}
