/*
 * Keeps one shared catalogue of the device models the app supports, plus a map from each model
 * name to the MAC address paired with it. The first getInstance call builds the instance, loading
 * the saved pairings through DataManager and filling the fixed model list. setPairedMac records a
 * pairing and writes the whole map back, and load replaces the map with whatever DataManager
 * returns.
 */
package caece.net.vitalsignmonitor.entity.device;

import android.content.Context;

import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.util.GattUUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceSet {
    static private DeviceSet ourInstance = null;
    private static Context mContext = null;
    private static DataManager mDeviceManager = null;
    private Map<String, String> mModelNameMac = new HashMap<>();
    private ArrayList<SupportedDevice> mDevices = new ArrayList<>();


    /**
     * Every call replaces the static context, but the DataManager used by save is created only
     * once, from the context given on the first call; later contexts affect only load.
     */
    public static DeviceSet getInstance(Context context) {
        mContext = context;
        if (ourInstance == null) {
            ourInstance = new DeviceSet();
        }
        return ourInstance;
    }

    private DeviceSet() {
        mDeviceManager = new DataManager(mContext);
        initPreviousPairDevices();
        initSupportedDevices();
    }



    void initPreviousPairDevices(){
        DataManager dataManager = new DataManager(mContext);
        mModelNameMac = dataManager.getDeviceInfo();
    }


    SupportedDevice createDevice(SupportedDevice.Type type, String manufacturer
            , String modelName
            , UUID[] uuid) {
        return new SupportedDevice(type, manufacturer, modelName, uuid);
    }

    //init the supported devices
    void initSupportedDevices() {
        // All four models use the same blood pressure service UUID; three are of type VitalSign
        // and one of type BP, kept in this order.
        mDevices.add(createDevice(SupportedDevice.Type.VitalSign, "旺北", "生命徵象儀 Lifecare-10"
                , new UUID[]{GattUUID.Service.BloodPressureService.getUuid()}));
        mDevices.add(createDevice(SupportedDevice.Type.VitalSign, "旺北", "生命徵象儀 Lifecare-70"
                , new UUID[]{GattUUID.Service.BloodPressureService.getUuid()}));
        mDevices.add(createDevice(SupportedDevice.Type.VitalSign, "旺北", "生命徵象儀 Deluxe-100"
                , new UUID[]{GattUUID.Service.BloodPressureService.getUuid()}));
        mDevices.add(createDevice(SupportedDevice.Type.BP, "歐姆龍", "血壓機 HEM-9200T"
                , new UUID[]{GattUUID.Service.BloodPressureService.getUuid()}));

    }

    /**
     * Get all supported devices
     *
     * @return All supported devices
     */
    public ArrayList<SupportedDevice> getAllSupportedDevices() {
        // Returns the internal list itself, so changes made by a caller alter the shared
        // catalogue.
        return mDevices;
    }

    /**
     * Get all pair info
     *
     * @return all devices info(modelName,mac address)
     */
    public Map<String,String> getAllPairInfo(){
        return mModelNameMac;
    }


    /**
     * Map keys are model names, so pairing a second MAC for the same model replaces the first one
     * before the map is saved.
     */
    public void setPairedMac(String modelName, String MacAddr){
        mModelNameMac.put(modelName, MacAddr);
        save();
    }

    public void save(){
        mDeviceManager.setDeviceInfo(mModelNameMac);
    }

    public void load(){
        initPreviousPairDevices();
    }
}
