package caece.net.vitalsignmonitor.util;

import android.util.Log;

/**
 * Static logging over android.util.Log with one tag for the app and one for Bluetooth traffic.
 */
public class AppLog {
    private static final String TAG = "VitalSignMonitor";
    private static final String BLE_TAG = "VitalSignMonitor-BLE";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void bleInfo(String msg) {
        Log.i(BLE_TAG, msg);
    }

    /**
     * Logs the class and method that called it.
     */
    public static void dMethodIn() {
        // Element 0 is this method, element 1 its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + " in");
    }
}
