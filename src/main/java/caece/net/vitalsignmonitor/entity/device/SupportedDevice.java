/*
 * Describes one supported device model by category, manufacturer, model name and the GATT service
 * UUIDs used to find it, plus a state string changed through setState.
 */
package caece.net.vitalsignmonitor.entity.device;

import java.io.Serializable;
import java.util.UUID;

public class SupportedDevice implements Serializable {
    public enum Type {
        VitalSign, BP, TP, Spo2, Weight, BB;

        /**
         * Each constant's text equals its name, so toString gives the same result as name(); the
         * default branch cannot be reached by the six constants.
         */
        public String toString() {
            String ret;
            switch (this) {
                case VitalSign:
                    ret = "VitalSign";
                    break;
                case BP:
                    ret = "BP";
                    break;
                case TP:
                    ret = "TP";
                    break;
                case Spo2:
                    ret = "Spo2";
                    break;
                case Weight:
                    ret = "Weight";
                    break;
                case BB:
                    ret = "BB";
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return ret;
        }
    }

    protected Type mType;
    protected String mManufacturer;
    protected String mModelName;
    protected UUID[] mUuid;
    /**
     * Not set by the constructor, so getState returns null until setState is called.
     */
    protected String mState;

    public SupportedDevice(Type type, String manufacturer, String modelName, UUID[] uuid) {
        mType = type;
        mManufacturer = manufacturer;
        mModelName = modelName;
        mUuid = uuid;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModelName() {
        return mModelName;
    }

    /**
     * Returns the array given to the constructor, so writes into it change this device's UUIDs.
     */
    public UUID[] getUuid() {
        return mUuid;
    }

    public Type getType() {
        return mType;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }
}
