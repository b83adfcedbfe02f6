/*
 * Holds a scanned Bluetooth device's name and MAC address together with the platform
 * BluetoothDevice handle. The name and MAC can be replaced later, while the handle stays the one
 * given at construction.
 */
package caece.net.vitalsignmonitor.entity;

import android.bluetooth.BluetoothDevice;

public class Device {
    protected BluetoothDevice mBluetoothDevice;
    protected String mMac, mName;

    public Device(String name, String address, BluetoothDevice bluetoothDevice) {
        mName = name;
        mMac = address;
        mBluetoothDevice = bluetoothDevice;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setMac(String mac) {
        this.mMac = mac;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }
}
