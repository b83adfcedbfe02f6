package caece.net.vitalsignmonitor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import caece.net.vitalsignmonitor.util.GattUUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a Bluetooth-classic device through Robolectric's socket shadow: it reads what the app writes to its
 * RFCOMM socket (Serial Port Profile) and feeds the bytes the device would send.
 */
public final class BluetoothPeer {
    public final BluetoothDevice device;
    private final ShadowBluetoothSocket socket;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private BluetoothPeer(BluetoothDevice device, ShadowBluetoothSocket socket) {
        this.device = device;
        this.socket = socket;
    }

    /** Bluetooth on, and the device at this address ready to accept the app's connection. */
    public static BluetoothPeer at(String address) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        UUID serialPort = GattUUID.CustomizationUUID.Lifecare10.getUuid();
        return new BluetoothPeer(device, shadowOf(device.createRfcommSocketToServiceRecord(serialPort)));
    }

    /** Everything the app has written so far. */
    public byte[] written() throws IOException {
        InputStream sink = socket.getOutputStreamSink();
        while (sink.available() > 0) {
            written.write(sink.read());
        }
        return written.toByteArray();
    }

    /** Waits until the app has written this frame. */
    public void awaitWritten(String what, byte... frame) throws Exception {
        TestSupport.waitFor(what, () -> indexOf(written(), frame) >= 0);
    }

    /** Sends bytes from the device to the app. */
    public void send(byte... bytes) throws IOException {
        OutputStream feeder = socket.getInputStreamFeeder();
        feeder.write(bytes);
        feeder.flush();
    }

    public static int indexOf(byte[] data, byte[] frame) {
        for (int i = 0; i + frame.length <= data.length; i++) {
            int j = 0;
            while (j < frame.length && data[i + j] == frame[j]) {
                j++;
            }
            if (j == frame.length) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
