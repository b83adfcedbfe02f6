package caece.net.vitalsignmonitor.util;

/**
 * CRC-8/MAXIM: polynomial 0x31 processed bit-reversed (0x8C), initial value 0, no final xor.
 * Over AA 55 FF 02 01 it gives 0xCA, the check byte of the Lifecare-10 negotiate frame.
 */
public class CRC8 {
    private static final int POLY = 0x8C;

    private int crc = 0;

    public void update(byte b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ POLY;
            } else {
                crc >>>= 1;
            }
        }
    }

    public void update(byte[] data) {
        for (byte b : data) {
            update(b);
        }
    }

    /**
     * The checksum so far, 0 to 255.
     */
    public int getValue() {
        return crc;
    }

    public void reset() {
        crc = 0;
    }
}
