package caece.net.vitalsignmonitor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class Tools {
    private static final Random random = new Random();

    /**
     * A random number from min to max, both included.
     */
    public static int randomNum(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * A random UUID, used as the record's upload key.
     */
    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Now in epoch milliseconds.
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * The date of an epoch-millisecond time as "yyyy-MM-dd", the form SQLite's date() reads.
     */
    public static String dateToString2(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    /**
     * The start of today in epoch milliseconds.
     */
    public static long getToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static Date dateAddDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * Parses "yyyy-MM-dd"; null if the text does not match.
     */
    public static Date convertToDate3(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", the form of CommonFunction.getCurrentTime(); null if the text
     * does not match.
     */
    public static Date convertToDate4(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Writes the CRC-8 of frame[0..len-2] into frame[len-1], in place, so the frame can be sent as
     * it is.
     */
    public static void getCRC(byte[] frame, int len) {
        CRC8 crc8 = new CRC8();
        for (int i = 0; i < len - 1; i++) {
            crc8.update(frame[i]);
        }
        frame[len - 1] = (byte) crc8.getValue();
    }
}
