package caece.net.vitalsignmonitor.util;

import java.util.UUID;

/**
 * UUIDs of the Bluetooth services and characteristics the devices use.
 */
public class GattUUID {

    public enum Service {
        // Blood Pressure service 0x1810
        BloodPressureService("00001810-0000-1000-8000-00805f9b34fb");

        private final UUID uuid;

        Service(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    public enum Characteristic {
        // Blood Pressure Measurement characteristic 0x2A35
        BloodPressureMeasurementCharacteristic("00002a35-0000-1000-8000-00805f9b34fb");

        private final UUID uuid;

        Characteristic(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    public enum CustomizationUUID {
        // Serial Port Profile, for the Lifecare-10's RFCOMM socket
        Lifecare10("00001101-0000-1000-8000-00805F9B34FB");

        private final UUID uuid;

        CustomizationUUID(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }
    }
}
