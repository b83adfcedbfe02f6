/*
 * Checks helper rules in two groups that JUnit's Enclosed runner runs separately. Plain exercises
 * the check-byte and date helpers of Tools and CommonFunction with no Android runtime. WithSQLite
 * runs under Robolectric against the app's SQLite database through DataManager: it saves rows with
 * DataManager.save and reads their columns back through a fresh DBHelper connection. Backend is
 * stopped after every SQLite test, whether or not that test started it.
 */
package caece.net.vitalsignmonitor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import caece.net.vitalsignmonitor.dao.DBHelper;
import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.entity.deviceData.BPData;
import caece.net.vitalsignmonitor.entity.deviceData.VitalSignData;
import caece.net.vitalsignmonitor.util.CommonFunction;
import caece.net.vitalsignmonitor.util.Tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Enclosed.class)
public class RulesTest {

    public static class Plain {
        @Test
        public void getCRCWritesTheCheckByteInPlace() {
            // The expected array differs from this input only in its last element, so getCRC must
            // overwrite that slot in the array it is given rather than return a new one.
            byte[] negotiate = {(byte) 0xAA, 0x55, (byte) 0xFF, 2, 1, 0};
            Tools.getCRC(negotiate, negotiate.length);
            assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, (byte) 0xFF, 2, 1, (byte) 0xCA}, negotiate);
        }

        @Test
        public void datesRoundTrip() {
            // Truncated to whole seconds because the formatted time keeps no milliseconds: if the
            // clock reads 1234567 ms, the string parses back to 1234000, which is not below before
            // = 1234000 but would be below 1234567.
            long before = System.currentTimeMillis() / 1000 * 1000;
            String now = CommonFunction.getCurrentTime();
            assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            long parsed = Tools.convertToDate4(now).getTime();
            assertTrue(parsed >= before && parsed <= System.currentTimeMillis());
            // The first ten characters are the year-month-day part fixed by the pattern above, so
            // dateToString2 must format only the date, in that same shape.
            assertEquals(now.substring(0, 10), Tools.dateToString2(parsed));
            // Adding one day across the end of February in a leap year must give the 29th, not
            // roll over to March.
            Date leap = Tools.dateAddDays(Tools.convertToDate3("2024-02-28"), 1);
            assertEquals("2024-02-29", Tools.dateToString2(leap.getTime()));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class WithSQLite {
        private final DataManager dataManager = new DataManager(RuntimeEnvironment.getApplication());

        @After
        public void stopBackend() throws Exception {
            Backend.stop();
        }

        /**
         * Columns left out of this row, such as sys or pulse, stay null in the table, which the
         * expectation for the other row relies on.
         */
        private static ContentValues row(long user, long patient, String time) {
            ContentValues row = new ContentValues();
            row.put("detectionTime", time);
            row.put("user", user);
            row.put("patient", patient);
            row.put("spo2", 97);
            row.put("uploadFlag", 0);
            row.put("completeFlag", 1);
            row.put("saveFlag", 1);
            return row;
        }

        @Test
        public void deviceDataSaveWritesItsColumnsOfOneRow() {
            ContentValues row = row(1, 1, CommonFunction.getCurrentTime());
            // A first row saved without device data; its id later shows that device saves touch
            // only the row they are given.
            long other = dataManager.save(row).toBlocking().value();
            BPData bp = new BPData();
            bp.setSys((short) 128);
            bp.setDia((short) 82);
            bp.setMeanAp((short) 97);
            bp.setPulseRate((short) 71);
            bp.setRR((short) 16);
            bp.setBT("36.6");
            bp.setPain((short) 2);
            // flatMap hands the new row id to BPData.save, which emits the id it wrote to;
            // toBlocking().value() waits for that Single on this thread.
            long id = dataManager.save(row).flatMap(i -> bp.save(i, dataManager)).toBlocking().value();
            assertEquals(other + 1, id);
            VitalSignData vs = new VitalSignData();
            vs.setSys((short) 131);
            vs.setPulseRate((short) 74);
            // Saves onto the existing row; per the expected columns below, only the fields set on
            // vs replace values, and the other values BPData stored remain.
            assertEquals(id, (long) vs.save(id, dataManager).toBlocking().value());
            // sys dia map pulse pr bt pain spo2: pulse rate in "pulse", respiration in "pr"
            assertEquals("131 82 97 74 16 36.6 2 97", columns(id));
            assertEquals("null null null null null null null 97", columns(other));
        }

        @Test
        public void aRowSavedNowIsFoundForTodayOnly() throws Exception {
            // Syncing provides the user and patient rows whose ids the saved record refers to.
            TestSupport.signInAndSync();
            long user = dataManager.getUserList().get(0).getId();
            long patient = dataManager.getPatientList().get(0).getId();
            String time = CommonFunction.getCurrentTime();
            long id = dataManager.save(row(user, patient, time)).toBlocking().value();
            // The day is taken from the saved time string itself, so the lookup still matches if
            // the clock passes midnight between saving and querying.
            String today = Tools.dateToString2(Tools.convertToDate4(time).getTime());
            ArrayList<Record> found = dataManager.fetchUploadRecords(today, "time");
            assertEquals(1, found.size());
            assertEquals(id, found.get(0).getId());
            String yesterday = Tools.dateToString2(Tools.dateAddDays(Tools.convertToDate3(today), -1).getTime());
            assertEquals(0, dataManager.fetchUploadRecords(yesterday, "time").size());
        }

        private String columns(long id) {
            // A separate DBHelper connection reads the stored rows directly, without going through
            // DataManager.
            SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
            Cursor c = db.rawQuery(
                    "select sys, dia, map, pulse, pr, bt, pain, spo2 from records where _id = ?",
                    new String[]{String.valueOf(id)});
            c.moveToFirst();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // For a SQL NULL column getString returns null, and StringBuilder appends it as
                // the text null, which is how empty columns appear in the expected strings.
                s.append(i == 0 ? "" : " ").append(c.getString(i));
            }
            c.close();
            db.close();
            return s.toString();
        }
    }
}
