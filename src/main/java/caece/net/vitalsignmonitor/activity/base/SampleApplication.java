/*
 * Creates the Bluetooth Classic and BLE clients and the device set once, when the process starts,
 * and shares them through static getters. Each getter reaches this instance by casting the
 * application context. Each getter returns null until onCreate has run.
 */
package caece.net.vitalsignmonitor.activity.base;

import android.app.Application;
import android.content.Context;

import caece.net.vitalsignmonitor.entity.device.DeviceSet;

import com.github.ivbaranov.rxbluetooth.RxBluetooth;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.internal.RxBleLog;

public class SampleApplication extends Application {

    private RxBleClient rxBleClient;
    private RxBluetooth rxBluetooth;
    private DeviceSet   deviceSet;


    /**
     * The cast throws ClassCastException if the manifest names another Application class.
     */
    public static RxBluetooth getRxBTClient(Context context) {
        SampleApplication application = (SampleApplication) context.getApplicationContext();
        return application.rxBluetooth;
    }

    public static RxBleClient getRxBleClient(Context context) {
        SampleApplication application = (SampleApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    public static DeviceSet getDeviceSet(Context context) {
        SampleApplication application = (SampleApplication) context.getApplicationContext();
        return application.deviceSet;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rxBleClient = RxBleClient.create(this);
        rxBluetooth = new RxBluetooth(this);
        // Built with the application itself as context, so it is not tied to any activity's
        // lifetime.
        deviceSet = DeviceSet.getInstance(this);
        // This is a static setting, so it raises logging for every RxBleClient in the process.
        RxBleClient.setLogLevel(RxBleLog.DEBUG);
    }
}
