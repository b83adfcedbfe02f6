package caece.net.vitalsignmonitor.entity.deviceData;

/**
 * A blood pressure result from the Lifecare-10: sys, mean pressure, dia and pulse rate. SpO2 is
 * never sent, so getSpo2() gives 0.
 */
public class VitalSignData extends DeviceData {
}
