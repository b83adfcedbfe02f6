/*
 * Stand-in for the com.github.ivbaranov:rxbluetooth library, which the package registry does not
 * serve. Written from the app's calls (SampleApplication, Lifecare10Activity): only the members they
 * use, over Android's Bluetooth API and RxJava 1.
 */
package com.github.ivbaranov.rxbluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

import rx.Emitter;
import rx.Observable;

public class RxBluetooth {
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public RxBluetooth(Context context) {
        this.context = context;
    }

    /**
     * The adapter's state (BluetoothAdapter.STATE_*) from each ACTION_STATE_CHANGED broadcast. The
     * receiver is registered on subscribe and unregistered on unsubscribe.
     */
    public Observable<Integer> observeBluetoothState() {
        return Observable.create((Emitter<Integer> emitter) -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    emitter.onNext(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                }
            };
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            emitter.setCancellation(() -> context.unregisterReceiver(receiver));
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Opens an RFCOMM socket to the device's service record and connects it (blocking, on the
     * subscribing thread). Emits the connected socket, or the IOException through onError.
     */
    public Observable<BluetoothSocket> observeConnectDevice(BluetoothDevice bluetoothDevice, UUID uuid) {
        return Observable.fromCallable(() -> {
            BluetoothSocket socket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            socket.connect();
            return socket;
        });
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on; the answer comes to the activity's onActivityResult.
     */
    public void enableBluetooth(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public boolean cancelDiscovery() {
        return bluetoothAdapter.cancelDiscovery();
    }
}
