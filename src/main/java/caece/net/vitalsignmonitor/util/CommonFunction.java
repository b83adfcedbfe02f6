package caece.net.vitalsignmonitor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonFunction {

    public CommonFunction() {

    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss" on a 24-hour clock. It is stored as records.detectionTime and
     * compared as text, so the fields must stay zero-padded.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
