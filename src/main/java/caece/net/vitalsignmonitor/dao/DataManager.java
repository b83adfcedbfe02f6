/*
 * Stores vital-sign records, patients, users and event pools in a local SQLite database through
 * DBHelper, keeps server, credential and device settings in shared preferences, and pulls
 * reference data from an HTTPS server into the local tables. The network calls build their URL
 * from the stored server IP and a fixed port and send the in-memory token, so userAuthorization
 * has to run before callapi can return data. The fetchData runnable syncs patients before users
 * and event pools, because event-pool rows look up local patients by remote id. Read methods
 * return a fresh entity when no row matches, and the save and fetch methods treat an id of 0 as
 * "not stored yet", inserting instead of updating. Nearly every database method opens its own
 * handle and closes it before returning.
 */
package caece.net.vitalsignmonitor.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import caece.net.vitalsignmonitor.entity.Eventpool;
import caece.net.vitalsignmonitor.entity.Patient;
import caece.net.vitalsignmonitor.entity.Record;
import caece.net.vitalsignmonitor.entity.User;
import caece.net.vitalsignmonitor.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Each instance is bound to the Context passed to its constructor and keeps its own token, so a
 * token obtained through one instance is not seen by another.
 */
public class DataManager {
    /**
     * Column names of the records table. PULSE names the column filled from setNIBP_PR and
     * exported as PR, while PR names the column filled from setResp and exported as RR, so the
     * constant names do not line up with the exported keys.
     */
    public static final String DETECTION_TIME = "detectionTime";
    public static final String DEVICE_UUID = "uuid";
    public static final String USER = "user";
    public static final String PATIENT = "patient";
    public static final String SYS = "sys";
    public static final String DIA = "dia";
    public static final String MAP = "map";
    public static final String DEVICE_MAC = "deviceMac";
    public static final String SPO2PR = "spo2pr";
    public static final String SPO2 = "spo2";
    public static final String BT = "bt";
    public static final String PULSE = "pulse";
    public static final String PR = "pr";
    public static final String RR = "rr";
    public static final String PAIN = "pain";
    /**
     * Shared handle that getEventpoolByReportId and fetchEventpools both assign. fetchEventpools
     * calls the lookup, which closes its handle, before it opens its own writable one, so the two
     * uses do not overlap.
     */
    SQLiteDatabase db;
    Cursor cursor;
    /**
     * Every method that opens a database first replaces this with a new DBHelper, so no method
     * relies on the previous value.
     */
    DBHelper dbHelper;
    Record record;
    /**
     * fetchEventpools sets this to the local patient matched by the current item's patientId; its
     * id becomes the row's patient reference.
     */
    Patient patient;
    User user;
    /**
     * fetchEventpools sets this to the local match for the current item; an id of 0 means no match
     * and leads to an insert.
     */
    Eventpool meventpool;
    Context context;
    String TAG = "DataManager";

    /**
     * Starts empty. userAuthorization replaces it with the server's token, or with the marker
     * "error" on any failure, and callapi sends it unchanged as the Authorization header.
     */
    String token = "";
    String username = "demo";
    String userpassword = "YOUR_PASSWORD";


    /**
     * Stored in the VITALSIGN_SETTING file that also holds credentials, device MACs, model names
     * and floors. apply() writes to disk in the background, but a following getServerIP in the
     * same process already sees the new value.
     */
    public void setServerIP(String ip) {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("serverIP",ip);
        edit.apply();
    }

    /**
     * Returns an empty string until an IP has been stored. callapi, userAuthorization and logoPush
     * all take the host from here.
     */
    public  String getServerIP() {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        String serverIP = sp.getString("serverIP","");
        return serverIP;
    }

    /**
     * The port is fixed here. The serverPort preference that test() removes is never read.
     */
    public  String getServerPort() {
        return "443";
    }

    /**
     * Read by userAuthorization for the login form; empty if never stored.
     */
    public String getUsername() {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        String username = sp.getString("username","");
        return username;
    }

    /**
     * Sent URL-encoded as the password field by userAuthorization; empty if never stored.
     */
    public String getUserpassword() {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        String userpassword = sp.getString("userpassword","");
        return userpassword;
    }

    //设备
    public void setDeviceMAC(String type,String deviceMAC) {
        // The key is the type followed by "_MAC", e.g. type "nibp" stores under "nibp_MAC".
        // getDeviceMAC must be called with the same type string.
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(type+"_MAC",deviceMAC);
        edit.apply();
    }

    /**
     * Returns an empty string when no MAC has been stored for this type.
     */
    public String getDeviceMAC(String type) {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        String deviceMAC = sp.getString(type+"_MAC","");
        return deviceMAC;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * userAuthorization also stores "error" through this, so callers that check the token must
     * treat that value as a failed login, not only an empty one.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Flattens the map into indexed entries in a separate preferences file. For example, two
     * entries give devices_size=2 plus 0_modelKey, 0_modelValue, 1_modelKey and 1_modelValue,
     * numbered in the map's iteration order. Entries written earlier beyond the new size stay in
     * the file, but getDeviceInfo ignores them because it stops at devices_size.
     */
    public void setDeviceInfo(Map<String,String> deviceInfo) {
        SharedPreferences sp = this.context.getSharedPreferences("device_info_list",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        int size = deviceInfo.size();
        edit.putInt("devices_size", size);
        int index = 0;
        // The index must advance in step with the keys so that each key and its value share the
        // same numeric prefix.
        for (String s : deviceInfo.keySet()) {
            edit.putString(index + "_modelKey", s);
            edit.putString(index + "_modelValue", deviceInfo.get(s));
            index++;
        }
        edit.apply();
    }

    /**
     * Rebuilds the map by reading indices 0 to devices_size-1. A missing size gives an empty map,
     * and if two indices hold the same key, the later index wins.
     */
    public Map<String,String> getDeviceInfo() {
        SharedPreferences sp = this.context.getSharedPreferences("device_info_list",Context.MODE_PRIVATE);
        int size = sp.getInt("devices_size",0);
        Map<String,String> devices = new HashMap<>(size);
        for (int index = 0; index < size; index++) {
            String key = sp.getString(index + "_modelKey", "");
            String value = sp.getString(index + "_modelValue", "");
            // An entry whose key is missing or empty is skipped rather than stored under an empty
            // key.
            if (!key.isEmpty()) {
                devices.put(key, value);
            }
        }
        return devices;
    }


    /**
     * The key is the type followed by "_ModelName", mirroring setDeviceMAC's scheme. getModelName
     * must be given the same type.
     */
    public void setModelName(String type,String localName) {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(type+"_ModelName",localName);
        edit.apply();
    }

    /**
     * Returns an empty string when nothing has been stored for this type.
     */
    public String getModelName(String type) {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        String localName = sp.getString(type+"_ModelName","");
        return localName;
    }

    /**
     * Parses the floors preference as a JSON array of objects with selected and id fields, and
     * keeps the ids of selected entries wrapped in single quotes. For example,
     * [{"id":"3F","selected":true},{"id":"5F","selected":false}] yields "['3F']", and an array
     * with nothing selected yields "[]". A missing or malformed preference, or an object without
     * selected or id, is logged and the method returns an empty string.
     */
    public String getFloors()  {
        String s = "";
        try {
            SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING", Context.MODE_PRIVATE);
            String floors = sp.getString("floors", "");
            JSONArray ja = new JSONArray(floors);
            Vector<String> v = new Vector<String>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject b = ja.getJSONObject(i);
                // Only the text "true", in any letter case, counts as selected; any other value
                // means not selected.
                Boolean selected = Boolean.parseBoolean(b.get("selected").toString());
                if (selected) {
                    String id = ("'" + b.get("id").toString() + "'");
                    v.add(id);
                }
            }
            String[] myf = v.toArray(new String[v.size()]);
            // Arrays.toString separates items with a comma and a space, giving a bracketed, quoted
            // list such as "['3F', '5F']".
            s = Arrays.toString(myf);
        } catch (Exception e) {
            Log.d(TAG,"getFloors err="+e.toString());
        }
        return s;
    }

    /**
     * Writes under the plain key deviceMAC. getDeviceMAC reads type-prefixed keys, so it never
     * returns this value.
     */
    public void simulationDeviceMAC() {
        SharedPreferences sp = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("deviceMAC","00:11:22:33:44:55");
        edit.apply();
    }


    /**
     * This context supplies every SharedPreferences file and every DBHelper the instance creates.
     */
    public DataManager(Context context) {
        this.context = context;
    }

    /**
     * Copies the app's vitalsign.db to a file of the same name at the root of external storage,
     * overwriting any earlier copy. Nothing is copied when external storage is not writable or the
     * database file does not exist. Any exception is only logged.
     */
    public void copyDBtoSDCard(){
       try {
           Log.d(TAG, "copyDBtoSDCard :3 ");
           File sd = null;
           File data = null;
           File currentDB = null;
           File backupDB = null;
           // The source path is the data directory plus data/<package>/databases/vitalsign.db;
           // File treats the doubled slashes as single separators.
           sd = Environment.getExternalStorageDirectory();
           data = Environment.getDataDirectory(); //存放app私有数据的保存路径
           if (sd.canWrite()) {
               Log.d(TAG, "copyDBtoSDCard sd can write");
               String currentDBPath = null;
               String backupDBPath = null;
               String databaseName = "vitalsign.db";
               String packageName = "caece.net.vitalsignmonitor";
               currentDBPath = "//data//" + packageName + "//databases//" + databaseName;
               backupDBPath = "vitalsign.db";
               currentDB = new File(data, currentDBPath);
               backupDB = new File(sd, backupDBPath);
               if (currentDB.exists()) {
                   FileChannel src = new FileInputStream(currentDB)
                           .getChannel();
                   FileChannel dst = new FileOutputStream(backupDB)
                           .getChannel();
                   // Copies src.size() bytes into dst starting at position 0. Both channels are
                   // closed only after the copy returns.
                   dst.transferFrom(src, 0, src.size());
                   src.close();
                   dst.close();
                   Log.d(TAG, "copyDBtoSDCard : "+databaseName + " copy to SD");
               } else {
                   Log.d(TAG, "copyDBtoSDCard : currentDB not found");
               }
           }
       } catch (Exception e) {
           Log.d(TAG,"copyDBtoSDCard err ="+e.getMessage());
       }
    }

    /**
     * Reads one records row by primary key and resolves the user, patient and optional event-pool
     * ids through getUserById, getPatientById and getEventpoolById. Each of those opens and closes
     * its own handle while this cursor is still open. With no matching row, the Record is returned
     * as constructed. A null or non-numeric user or patient column makes Long.parseLong throw, and
     * that exception reaches the caller.
     */
    public Record getRecordById(long rowId) throws SQLException {
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Record record = new Record();
        Cursor cursor =db.query(true, "records", new String[]{
                        "_id", "detectionTime", "deviceMac", "user", "patient", "sys", "dia", "map", "spo2", "spo2pr", "bt", "pulse", "pr", "pain", "eventpool", "uploadFlag", "completeFlag", "saveFlag", "uuid"}, "_id=" + rowId,
                null, null,null, null, null);
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if(rows_num!=0){
                cursor.moveToFirst();
                record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                record.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                record.setNIBP_Format_Date_Time(cursor.getString(cursor.getColumnIndex("detectionTime")));
                record.setDeviceMac(cursor.getString(cursor.getColumnIndex("deviceMac")));
                String  userId = cursor.getString(cursor.getColumnIndex("user"));
                // getUserById returns an empty User rather than null when the id is unknown, so
                // the record still gets a user object.
                User user = getUserById(Long.parseLong(userId));
                record.setUser(user);
                String patientId = cursor.getString(cursor.getColumnIndex("patient"));
                Patient patient = getPatientById(Long.parseLong(patientId));
                record.setPatient(patient);
                // saveRecord stores these as 0–255 via & 0xFF, and the byte cast folds them back.
                // For example, 200 becomes -56 here, and fetchUploadRecordsJSON adds 256 to turn
                // it back into 200.
                record.setSys_value((byte)cursor.getInt(cursor.getColumnIndex("sys")));
                record.setDia_value((byte)cursor.getInt(cursor.getColumnIndex("dia")));
                record.setSPO2((byte)cursor.getInt(cursor.getColumnIndex("spo2")));
                record.setSPO2PR((byte)cursor.getInt(cursor.getColumnIndex("spo2pr")));
                record.setTemp(cursor.getDouble(cursor.getColumnIndex("bt")));
                record.setNIBP_PR((byte)cursor.getInt(cursor.getColumnIndex("pulse")));
                record.setResp((byte)cursor.getInt(cursor.getColumnIndex("pr")));
                record.setPain(cursor.getInt(cursor.getColumnIndex("pain")));
                record.setUploadFlag(cursor.getInt(cursor.getColumnIndex("uploadFlag")));
                record.setCompleteFlag(cursor.getInt(cursor.getColumnIndex("completeFlag")));
                record.setSaveFlag(cursor.getInt(cursor.getColumnIndex("saveFlag")));
                String eventpoolId = cursor.getString(cursor.getColumnIndex("eventpool"));
                // The eventpool column is null when the record was saved without an event pool,
                // because saveRecord and updateRecord only write it when one is set.
                if(eventpoolId == null ) {
                    record.setEventpool(null);
                }else {
                    Eventpool mEventpool = getEventpoolById(Long.parseLong(eventpoolId));
                    record.setEventpool(mEventpool);
                }
            }
        }
        cursor.close();
        db.close();
        return record;
    }

    /**
     * Same mapping as getRecordById but matched by uuid through a bound parameter, and this one
     * also fills the map value.
     */
    public Record getRecordByUUId(String uuid) throws SQLException {
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Record record = new Record();
        Cursor cursor =db.query(true, "records", new String[]{
                        "_id", "detectionTime", "deviceMac", "user", "patient", "sys", "dia", "map", "spo2", "spo2pr", "bt", "pulse", "pr", "pain", "eventpool", "uploadFlag", "completeFlag", "saveFlag", "uuid"}, "uuid=?",
                new String[]{String.valueOf(uuid)}, null,null, null, "1");
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if(rows_num!=0){
                cursor.moveToFirst();
                record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                record.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                record.setNIBP_Format_Date_Time(cursor.getString(cursor.getColumnIndex("detectionTime")));
                record.setDeviceMac(cursor.getString(cursor.getColumnIndex("deviceMac")));
                String  userId = cursor.getString(cursor.getColumnIndex("user"));
                User user = getUserById(Long.parseLong(userId));
                record.setUser(user);
                String patientId = cursor.getString(cursor.getColumnIndex("patient"));
                Patient patient = getPatientById(Long.parseLong(patientId));
                record.setPatient(patient);
                record.setSys_value((byte)cursor.getInt(cursor.getColumnIndex("sys")));
                record.setDia_value((byte)cursor.getInt(cursor.getColumnIndex("dia")));
                record.setMap_value((byte)cursor.getInt(cursor.getColumnIndex("map")));
                record.setSPO2((byte)cursor.getInt(cursor.getColumnIndex("spo2")));
                record.setSPO2PR((byte)cursor.getInt(cursor.getColumnIndex("spo2pr")));
                record.setTemp(cursor.getDouble(cursor.getColumnIndex("bt")));
                record.setNIBP_PR((byte)cursor.getInt(cursor.getColumnIndex("pulse")));
                record.setResp((byte)cursor.getInt(cursor.getColumnIndex("pr")));
                record.setPain(cursor.getInt(cursor.getColumnIndex("pain")));
                record.setUploadFlag(cursor.getInt(cursor.getColumnIndex("uploadFlag")));
                record.setCompleteFlag(cursor.getInt(cursor.getColumnIndex("completeFlag")));
                record.setSaveFlag(cursor.getInt(cursor.getColumnIndex("saveFlag")));
                String eventpoolId = cursor.getString(cursor.getColumnIndex("eventpool"));
                if(eventpoolId == null ) {
                    record.setEventpool(null);
                }else {
                    Eventpool mEventpool = getEventpoolById(Long.parseLong(eventpoolId));
                    record.setEventpool(mEventpool);
                }
            }
        }
        cursor.close();
        db.close();
        return record;
    }
    /**
     * Loads one patient by primary key; an empty Patient is returned when no row matches. The
     * cursor is closed inside the null check, and the database after it.
     */
    public Patient getPatientById(long rowId) throws SQLException {
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Patient patient = new Patient();
        Cursor cursor =db.query(true, "patients", new String[]{
                        "_id", "name", "room", "bed","cardNo","reportId", "status", "createdTime"}, "_id=" + rowId,
                null, null,null, null, null);
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if(rows_num!=0){
                cursor.moveToFirst();
                patient.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                patient.setName(cursor.getString(cursor.getColumnIndex("name")));
                patient.setRoom(cursor.getString(cursor.getColumnIndex("room")));
                patient.setBed(cursor.getString(cursor.getColumnIndex("bed")));
                patient.setCardNo(cursor.getString(cursor.getColumnIndex("cardNo")));
                patient.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                // Only status 1 is active; any other stored value, including 0 or null read as 0,
                // maps to false.
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                if(status == 1) {
                    patient.setStatus(true);
                }else {
                    patient.setStatus(false);
                }
            }
            cursor.close();
        }
        db.close();
        return patient;
    }
    /**
     * Looks up a patient by the server's id. fetchPatients and fetchEventpools read the returned
     * id and treat 0 as "not stored yet". Any exception is caught and logged, so a failed query
     * reaches callers as an empty Patient, just like a missing row.
     */
    public Patient getPatientByReportId(String reportId) throws SQLException {
        Patient patient = new Patient();
        try {
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            Cursor cursor = db.query(true, "patients", new String[]{
                            "_id", "name", "room", "bed", "cardNo", "reportId", "status", "createdTime"}, "reportId=?",
                    new String[]{String.valueOf(reportId)}, null, null, null, null);
            if (cursor != null) {
                int rows_num = cursor.getCount();
                if (rows_num != 0) {
                    cursor.moveToFirst();
                    patient.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    patient.setName(cursor.getString(cursor.getColumnIndex("name")));
                    patient.setRoom(cursor.getString(cursor.getColumnIndex("room")));
                    patient.setBed(cursor.getString(cursor.getColumnIndex("bed")));
                    patient.setCardNo(cursor.getString(cursor.getColumnIndex("cardNo")));
                    patient.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    if (status == 1) {
                        patient.setStatus(true);
                    } else {
                        patient.setStatus(false);
                    }
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"getPatientByReportId err="+e.toString());
        }

        return patient;
    }

    /**
     * Returns every active patient (status 1) sorted by room and then bed. The floors argument
     * does not enter the query, so the result matches getPatientList's.
     */
    public ArrayList<Patient> getPatientFloorList(String  floors) throws SQLException {
        ArrayList<Patient> patients = new ArrayList<Patient>();
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor =db.query(true, "patients", new String[]{
                        "_id", "name", "room", "bed","cardNo","reportId", "status", "createdTime"}, "status=1 ",
                null, null,null, "room asc,bed asc", null );
        // moveToFirst returns false on an empty result, so no patients are added and an empty list
        // is returned. rows_num is read only for the log line.
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    patient.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    patient.setName(cursor.getString(cursor.getColumnIndex("name")));
                    patient.setRoom(cursor.getString(cursor.getColumnIndex("room")));
                    patient.setBed(cursor.getString(cursor.getColumnIndex("bed")));
                    patient.setCardNo(cursor.getString(cursor.getColumnIndex("cardNo")));
                    patient.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                    patients.add(patient);
                } while (cursor.moveToNext());
            }
            Log.d(TAG, "getPatientList rows_num=" + rows_num);
        }
        cursor.close();
        db.close();
        return patients;
    }

    /**
     * Active patients only, sorted by room then bed. These objects carry id, name, room, bed, card
     * number and report id, but their status is not set.
     */
    public ArrayList<Patient> getPatientList() throws SQLException {
        ArrayList<Patient> patients = new ArrayList<Patient>();
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor =db.query(true, "patients", new String[]{
                        "_id", "name", "room", "bed","cardNo","reportId", "status", "createdTime"}, "status=1",
                null, null,null,"room asc,bed asc", null );
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    patient.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    patient.setName(cursor.getString(cursor.getColumnIndex("name")));
                    patient.setRoom(cursor.getString(cursor.getColumnIndex("room")));
                    patient.setBed(cursor.getString(cursor.getColumnIndex("bed")));
                    patient.setCardNo(cursor.getString(cursor.getColumnIndex("cardNo")));
                    patient.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                    patients.add(patient);
                } while (cursor.moveToNext());
            }
            Log.d(TAG,"getPatientList rows_num="+rows_num);
        }
        cursor.close();
        db.close();
        return patients;
    }
    /**
     * Active users only. With no ORDER BY, the row order is whatever SQLite returns.
     */
    public ArrayList<User> getUserList() throws SQLException {
        ArrayList<User> users = new ArrayList<User>();
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor =db.query(true, "users", new String[]{
                        "_id", "name", "cardNo", "reportId", "status", "createdTime"}, "status=1",
                null, null,null,null, null );
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    User user = new User();
                    user.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    user.setName(cursor.getString(cursor.getColumnIndex("name")));
                    user.setCardNo(cursor.getString(cursor.getColumnIndex("cardNo")));
                    user.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                    users.add(user);
                } while (cursor.moveToNext());
            }
            Log.d(TAG,"getUserList rows_num="+rows_num);
        }
        cursor.close();
        db.close();
        return users;
    }
    /**
     * Returns the event pools for today's date, as formatted by Tools.dateToString2, whose status
     * is 0. fetchEventpools writes that status when the server item has no reportId. The date
     * filter is an exact text match, so stored dates must use the same format.
     */
    public ArrayList<Eventpool> getEventpoolList() throws SQLException {
        ArrayList<Eventpool> eventpools = new ArrayList<Eventpool>();
        long current = Tools.getCurrentTimestamp();
        String date =  Tools.dateToString2(current);
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor =db.query(true, "eventpools", new String[]{
                        "_id", "patient", "date", "onsetTime","reportId", "status"}, "status='0' and date='"+date+"' ",
                null, null,null, null, null );
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    Eventpool eventpool = new Eventpool();
                    eventpool.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    eventpool.setDate(cursor.getString(cursor.getColumnIndex("date")));
                    eventpool.setOnsetTime(cursor.getInt(cursor.getColumnIndex("onsetTime")));
                    eventpool.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                    // Each row triggers getPatientById, which opens and closes another database
                    // handle while this cursor stays open.
                    Patient patient = getPatientById(cursor.getLong(cursor.getColumnIndex("patient")));
                    eventpool.setPatient(patient);
                    Log.d(TAG, "eventpool.date=" + eventpool.getDate() + "---eventpool.OnsetTime=" + eventpool.getOnsetTime());
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    if (status == 1) {
                        eventpool.setStatus(true);
                    } else {
                        eventpool.setStatus(false);
                    }
                    eventpools.add(eventpool);
                } while (cursor.moveToNext());
            }
            Log.d(TAG,"getEventpoolList rows_num="+rows_num);
        }
        cursor.close();
        db.close();
        return eventpools;
    }

    /**
     * Loads one user by primary key; an empty User is returned when no row matches. Status 1 maps
     * to true and anything else to false.
     */
    public User getUserById(long rowId) throws SQLException {
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        User user = new User();
        Cursor cursor =db.query(true, "users", new String[]{
                        "_id", "name", "cardNo", "reportId", "status", "createdTime"}, "_id="+rowId,
                null, null,null, null, null );
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if(rows_num!=0) {
                cursor.moveToFirst();
                user.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                user.setName(cursor.getString(cursor.getColumnIndex("name")));
                user.setCardNo(cursor.getString(cursor.getColumnIndex("cardNo")));
                user.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                if (status == 1) {
                    user.setStatus(true);
                } else {
                    user.setStatus(false);
                }
            }
        }
        cursor.close();
        db.close();
        return user;
    }
    /**
     * Uses the caller's open database and leaves it open. This lets fetchUsers run every lookup
     * and write of its loop on a single writable handle.
     */
    public User getUserByReportId(SQLiteDatabase db,String reportId) throws SQLException {
        User user = new User();
        Cursor cursor =db.query(true, "users", new String[]{
                        "_id", "name", "cardNo", "reportId", "status", "createdTime"}, "reportId=?",
                new String[]{String.valueOf(reportId)}, null,null, null, null );
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if(rows_num!=0) {
                cursor.moveToFirst();
                user.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                user.setName(cursor.getString(cursor.getColumnIndex("name")));
                user.setCardNo(cursor.getString(cursor.getColumnIndex("cardNo")));
                user.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                if (status == 1) {
                    user.setStatus(true);
                } else {
                    user.setStatus(false);
                }
            }
        }
        cursor.close();
        return user;
    }


    /**
     * Loads one event pool by primary key and resolves its patient through getPatientById. A null
     * or non-numeric patient column makes Long.parseLong throw to the caller.
     */
    public Eventpool getEventpoolById(long rowId) throws SQLException {
        dbHelper = new DBHelper(this.context);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Eventpool eventpool = new Eventpool();
        Cursor cursor =db.query(true, "eventpools", new String[]{
                        "_id", "patient", "date","onsetTime", "reportId", "status"}, "_id=" +rowId,
                null, null,null, null, null );
        if (cursor != null) {
            int rows_num = cursor.getCount();
            if(rows_num!=0) {
                cursor.moveToFirst();
                eventpool.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                // The patient is read as text and parsed here, whereas getEventpoolByReportId
                // reads the same column with getLong.
                String patientId = cursor.getString(cursor.getColumnIndex("patient"));
                Patient patient = getPatientById(Long.parseLong(patientId));
                eventpool.setPatient(patient);
                eventpool.setDate(cursor.getString(cursor.getColumnIndex("date")));
                eventpool.setOnsetTime(cursor.getInt(cursor.getColumnIndex("onsetTime")));
                eventpool.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                if (status == 1) {
                    eventpool.setStatus(true);
                } else {
                    eventpool.setStatus(false);
                }
            }
        }
        cursor.close();
        db.close();
        return eventpool;
    }
    /**
     * Matches on report id, date and onsetTime together, all bound as strings, so the same event
     * on another date or at another onset time counts as a separate row. Any exception is logged
     * and an empty Eventpool is returned, which fetchEventpools then handles as a new row to
     * insert.
     */
    public Eventpool getEventpoolByReportId(String reportId,String date,String onsetTime) throws SQLException {
        Eventpool eventpool = new Eventpool();
        try {
            dbHelper = new DBHelper(this.context);
            // Assigns the shared db field rather than a local, and closes it before returning.
            db = this.dbHelper.getReadableDatabase();
            Cursor cursor = db.query(true, "eventpools", new String[]{
                            "_id", "patient", "date", "onsetTime", "reportId", "status"}, "reportId=? and date=? and onsetTime=?",
                    new String[]{String.valueOf(reportId), String.valueOf(date), String.valueOf(onsetTime)}, null, null, null, null);
            if (cursor != null) {
                int rows_num = cursor.getCount();
                Log.d(TAG, "getEventpoolByReportId =" + rows_num);
                if (rows_num != 0) {
                    cursor.moveToFirst();
                    eventpool.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    eventpool.setDate(cursor.getString(cursor.getColumnIndex("date")));
                    eventpool.setPatient(getPatientById(cursor.getLong(cursor.getColumnIndex("patient"))));
                    eventpool.setOnsetTime(cursor.getInt(cursor.getColumnIndex("onsetTime")));
                    eventpool.setReportId(cursor.getString(cursor.getColumnIndex("reportId")));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    if (status == 1) {
                        eventpool.setStatus(true);
                    } else {
                        eventpool.setStatus(false);
                    }
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"getEventpoolByReportId err="+e.toString());
        }
        return eventpool;
    }
    /**
     * Runs the three syncs in order: patients first, because users need nothing from them but
     * event pools look up local patients by remote id. Their 0/1 results are ignored. Each method
     * catches its own exceptions, so a failed step does not stop the next. The work blocks on
     * network I/O, so the runnable must run off the main thread.
     */
    public Runnable fetchData = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG,"[1].fetchPatients");
                fetchPatients();
                Log.d(TAG,"[2].fetchUsers");
                fetchUsers();
                Log.d(TAG,"[3].fetchEventpools");
                fetchEventpools();
            } catch (Exception e) {
                Log.d(TAG,"fetchData err="+e.toString());
            }

        }
    };
    /**
     * Fetches today's event pools and, for each item whose formName is VitalSign, updates the
     * matching local row or inserts a new one. Returns 1 when the list was processed, and 0 when
     * the request returns nothing or any exception occurs. Because the try block wraps the whole
     * loop, an exception on one item also skips every item after it.
     */
    public int fetchEventpools() {
        int status = 1;
        try {
            long current = Tools.getCurrentTimestamp();
            String date =  Tools.dateToString2(current);
            // Passes the date formatted by dateToString2 as the date query parameter of the
            // request.
            String json = callapi("eventpools?date="+date);
            if (json != null) {
                JSONArray eventpools = new JSONArray(json);
                for (int i = 0; i < eventpools.length(); i++) {
                    JSONObject eventpool = eventpools.getJSONObject(i);
                    // The match uses today's date, while the row stores the item's own date field.
                    // The two must agree for later syncs to update the row instead of inserting a
                    // duplicate.
                    meventpool = getEventpoolByReportId(eventpool.optString("eventId"),date,eventpool.optString("onsetTime"));
                    // If the patient has not been synced, this returns an empty Patient and its id
                    // is stored as the reference.
                    patient = getPatientByReportId(eventpool.optString("patientId"));
                    String formName = eventpool.optString("formName");
                    // Items whose formName is not VitalSign are skipped and never stored locally.
                    if(formName.equals("VitalSign")) {
                        ContentValues cv = new ContentValues();
                        cv.put("date", eventpool.optString("date"));
                        cv.put("reportId", eventpool.optString("eventId"));
                        cv.put("patient", patient.getId());
                        cv.put("onsetTime", eventpool.optString("onsetTime"));
                        String reportId = eventpool.optString("reportId");
                        // The server's reportId decides the status: empty gives false (stored as
                        // 0, and picked up by getEventpoolList), anything else gives true.
                        if (reportId.equals("")) {
                            cv.put("status", false);
                        } else {
                            cv.put("status", true);
                        }
                        Log.d(TAG, "eventpool.reportId=" + eventpool.optString("reportId") + "--meventpool.id=" + meventpool.getId() + " data sync ok.");
                        dbHelper = new DBHelper(this.context);
                        db = dbHelper.getWritableDatabase();
                        // An id of 0 from getEventpoolByReportId means no match, so a new row is
                        // inserted; otherwise that row is overwritten. A writable handle is opened
                        // and closed for each item.
                        if (meventpool.getId() == 0) {
                            db.insert("eventpools", null, cv);
                        } else {
                            db.update("eventpools", cv, "_id=" + meventpool.getId(), null);
                        }
                        db.close();
                    }
                }
            } else {
                status =0;
            }
        } catch (Exception e) {
            Log.d(TAG,"fetchEventpools err="+e.toString());
            status = 0;
        }
        return status;
    }

    /**
     * Syncs users from the users endpoint into the users table, keyed by the server's _id. Returns
     * 1 after the loop, or 0 when the request returns nothing or the body is not a JSON array.
     */
    public int fetchUsers() {
        int status = 1;
        try {
            String json = callapi("users");
            if (json != null) {
                JSONArray users = new JSONArray(json);
                dbHelper = new DBHelper(this.context);
                // One writable handle serves the whole loop. The inner try means a bad item is
                // logged and skipped without stopping the others.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (int i = 0; i < users.length(); i++) {
                    try {
                        JSONObject user = users.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("name", user.optString("displayName"));
                        cv.put("reportId", user.optString("_id"));
                        // Only the exact text "true" enables a user. A missing enable field gives
                        // an empty string and therefore status false.
                        String enable = user.optString("enable");
                        if (enable.equals("true")) {
                            cv.put("status", true);
                        } else {
                            cv.put("status", false);
                        }
                        // Uses the same open handle, so this lookup reads the rows written earlier
                        // in the loop.
                        User muser = getUserByReportId(db, user.optString("_id"));
                        if (muser.getId() == 0) {
                            db.insert("users", null, cv);
                        } else {
                            db.update("users", cv, "_id=" + muser.getId(), null);
                        }
                        Log.d(TAG, "users.reportId=" + user.optString("reportId") + " data sync ok.");
                    } catch (Exception e) {
                        Log.d(TAG,"fetchUsers save err="+e.toString());
                    }
                }
                db.close();
            } else {
                status = 0;
            }
        } catch (Exception e) {
            Log.d(TAG,"fetchUsers err="+e.toString());
            status = 0;
        }
        return status;
    }

    /**
     * Serializes records into a JSON array indented by 2, keyed by the names the server expects.
     * Each record needs a detection time, a user and a patient: a null in any of them throws, the
     * exception is caught, and the method returns an empty string for the whole batch.
     */
    public String fetchUploadRecordsJSON(ArrayList<Record> records) {
        String json = "";
        try {
            JSONArray ls = new JSONArray();
            for(int i=0;i<records.size();i++) {
                Record record = records.get(i);
                JSONObject item = new JSONObject();
                item.put("uuid",record.getUuid());
                item.put("deviceTime",record.getDetectionTime().getTime());
                item.put("deviceMac",record.getDeviceMac());
                item.put("user",record.getUser().getReportId());
                item.put("patient",record.getPatient().getReportId());
                // Undoes the signed byte storage. For example, -56 + 256 = 200, while non-negative
                // values pass through unchanged. DIA and PR are converted the same way.
                int SYS = record.getSys_value() < 0? record.getSys_value()+256: record.getSys_value();
                item.put("SYS",SYS);
                int DIA = record.getDia_value() < 0? record.getDia_value()+256: record.getDia_value();
                item.put("DIA",DIA);
                int PR  = record.getNIBP_PR() < 0? record.getNIBP_PR()+256: record.getNIBP_PR();
                item.put("PR",PR);
                item.put("SPO2",record.getSPO2());
                // A temperature above 100 is taken to be in tenths and divided by 10; for example,
                // 365 becomes "36.5". The result is sent as a string.
                if(record.getTemp() > 100) {
                    item.put("TP", String.valueOf(record.getTemp()/10));
                }else {
                    item.put("TP", String.valueOf(record.getTemp()));
                }
                item.put("PAIN",record.getPain());
                item.put("RR",record.getResp());
                ls.put(item);
                Log.d(TAG,"fetchUploadRecordsJSON _id="+ record.getId()+"--UUID="+record.getUuid());
            }
            // Reached only when every record serialized without an exception.
            json = ls.toString(2);
        } catch (Exception e) {
            Log.d(TAG,"fetchUploadRecordsJSON err="+e.toString());
        }
        return json;
    }


    /**
     * Loads records for upload or listing. A null startDate selects records that are complete and
     * saved but not yet uploaded. A given startDate selects records from that day to the next,
     * whatever their flags. Joined user, patient and event-pool objects come from separate lookups
     * per row. Any exception is logged and the rows collected up to that point are returned.
     */
    public ArrayList<Record> fetchUploadRecords(String startDate,String order) {
        ArrayList<Record> records = new ArrayList<Record>();
        try {
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = null;
            String[] args = null;
            // LEFT JOIN keeps records even when their patient row is missing, though the later
            // getPatientById then returns an empty Patient.
            if(startDate == null) {
                sql = "select records._id,detectionTime,deviceMac,user,patient,sys,dia,map,spo2,spo2pr,bt,pulse,pr,pain,uuid,eventpool,uploadFlag,saveFlag from records LEFT JOIN patients ON records.patient = patients._id where completeFlag='1' and uploadFlag='0' " +
                        "and saveFlag='1' ";
            }else {
                // endDate is startDate plus one day. convertToDate3 must parse startDate's format,
                // and dateToString2 formats the result for the second bound.
                String endDate = Tools.dateToString2(Tools.dateAddDays(Tools.convertToDate3(startDate),1).getTime());
                sql = "select records._id,detectionTime,deviceMac,user,patient,sys,dia,map,spo2,spo2pr,bt,pulse,pr,pain,uuid,eventpool,uploadFlag,saveFlag from records INNER JOIN patients ON records.patient = patients._id where  detectionTime BETWEEN date(?) AND date(?) ";
                args = new String[]{startDate, String.valueOf(endDate)};
                Log.d(TAG,"fetchUploadRecords sql="+sql);
            }
            // "time" sorts by ascending detection time and "bedno" by room text followed by bed
            // text. Any other value leaves the order unspecified, and a null order throws here,
            // which yields an empty list.
            if(order.equals("time")) {
                sql = sql + " order by detectionTime asc ";
            }


            if(order.equals("bedno")) {
                sql = sql + " order by room||bed asc ";
            }
            Log.d(TAG,"fetchUploadRecords.[sql]"+sql);
            // args is null on the undated path, which is valid because that query has no
            // placeholders.
            Cursor cursor = db.rawQuery(sql, args);
            int i = 0;
            while(cursor.moveToNext()){
                Log.d(TAG,"cursor="+i);
                Record record = new Record();
                record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                record.setNIBP_Format_Date_Time(cursor.getString(cursor.getColumnIndex("detectionTime")));
                record.setDeviceMac(cursor.getString(cursor.getColumnIndex("deviceMac")));
                String  userId = cursor.getString(cursor.getColumnIndex("user"));
                User user = getUserById(Long.parseLong(userId));
                record.setUser(user);
                String patientId = cursor.getString(cursor.getColumnIndex("patient"));
                Patient patient = getPatientById(Long.parseLong(patientId));
                record.setPatient(patient);
                // This parsed Date is what fetchUploadRecordsJSON sends as deviceTime.
                record.setDetectionTime(Tools.convertToDate4(cursor.getString(cursor.getColumnIndex("detectionTime"))));
                String eventpoolId = cursor.getString(cursor.getColumnIndex("eventpool"));
                if(eventpoolId == null ) {
                    record.setEventpool(null);
                }else {
                   Eventpool mEventpool = getEventpoolById(Long.parseLong(eventpoolId));
                   record.setEventpool(mEventpool);
                }
                record.setSys_value((byte)cursor.getInt(cursor.getColumnIndex("sys")));
                record.setDia_value((byte)cursor.getInt(cursor.getColumnIndex("dia")));
                record.setDia_value((byte)cursor.getInt(cursor.getColumnIndex("dia")));
                record.setMap_value((byte)cursor.getInt(cursor.getColumnIndex("map")));
                record.setSPO2((byte)cursor.getInt(cursor.getColumnIndex("spo2")));
                record.setSPO2PR((byte)cursor.getInt(cursor.getColumnIndex("spo2pr")));
                Log.d(TAG,"fetchUploadRecords.[bt]="+cursor.getDouble(cursor.getColumnIndex("bt")));
                record.setTemp(cursor.getDouble(cursor.getColumnIndex("bt")));
                record.setNIBP_PR((byte)cursor.getInt(cursor.getColumnIndex("pulse")));
                record.setResp((byte)cursor.getInt(cursor.getColumnIndex("pr")));
                record.setPain(cursor.getInt(cursor.getColumnIndex("pain")));
                record.setUploadFlag(cursor.getInt(cursor.getColumnIndex("uploadFlag")));
                record.setSaveFlag(cursor.getInt(cursor.getColumnIndex("saveFlag")));
                record.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                records.add(record);
                i++;
            }
            cursor.close();
            db.close();
            Log.d(TAG,"fetchUploadRecords records.size()="+records.size());
        } catch (Exception e) {
            Log.d(TAG,"fetchUploadRecords err="+e.toString());
        }
        // Records here have no completeFlag set, since that column is not selected.
        return records;
    }

    /**
     * Syncs patients from the patient endpoint into the patients table, keyed by the server's _id.
     * It updates the matching row or inserts a new one. Returns 1 after the loop, or 0 when the
     * request returns nothing or the body is not a JSON array. A bad item is logged and skipped.
     */
    public int fetchPatients() {
        int status = 1;
        String json = "";
        try {
            json = callapi("patient");
            if(json!=null) {
                Log.d(TAG,"fetchPatients json="+json);
                JSONArray patients = new JSONArray(json);
                dbHelper = new DBHelper(this.context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (int i = 0; i < patients.length(); i++) {
                    Log.d(TAG,"patient i="+i);
                    try {
                        JSONObject patient = patients.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // The name is lastName followed directly by firstName with no separator;
                        // for example, lastName "A" and firstName "B" give "AB".
                        cv.put("name", patient.optString("lastName") + patient.optString("firstName"));
                        cv.put("room", patient.optString("room"));
                        cv.put("bed", patient.optString("bed"));
                        cv.put("reportId", patient.optString("_id"));
                        // Only "death" or "withdraw" deactivate a patient, which removes them from
                        // getPatientList. Any other status, including a missing one, keeps them
                        // active.
                        String leave = patient.optString("status");
                        if (leave.equals("death") || leave.equals("withdraw")) {
                            cv.put("status", false);
                        } else {
                            cv.put("status", true);
                        }
                        // Opens a separate readable handle while the loop's writable handle is
                        // still open. Because that lookup swallows errors, a failed query leads to
                        // an insert.
                        Patient p = getPatientByReportId(patient.optString("_id"));
                        if (p.getId() == 0) {
                            db.insert("patients", null, cv);
                        } else {
                            db.update("patients", cv, "_id=" + p.getId(), null);
                        }
                    } catch (Exception e) {
                        Log.d(TAG,"fetchPatients insert err="+e.toString());
                    }
                }
                db.close();
            }else {
                Log.d(TAG,"fetchPatients err");
                status = 0;
            }
        } catch (Exception e) {
            Log.d(TAG,"fetchPatients err="+e.toString());
            status = 0;
        }
        return status;
    }

    /**
     * Sends a GET to /api/<api> on the stored host and port, with the token as the Authorization
     * header. Returns the body only on HTTP 200 and null otherwise, and also null on an
     * IOException such as a timeout.
     */
    public String callapi(String api) {
        String response = null;
        try {
            String ip = this.getServerIP();
            String port = this.getServerPort();
            // api may carry a query string, as in fetchEventpools, and is appended without further
            // encoding.
            String server_url = "https://"+ip+":"+port +"/api/" + api;
            Log.d(TAG,"callapi server_url ="+server_url);
            URL url = new URL(server_url);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            // The token is sent exactly as stored; if userAuthorization failed, this is the text
            // "error".
            conn.setRequestProperty("Authorization", this.token);
            conn.setRequestMethod("GET");
            // Both timeouts are 1500 ms, so a slow server makes the call return null rather than
            // block for long.
            conn.setReadTimeout(1500);
            conn.setConnectTimeout(1500);
            String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36";
            conn.addRequestProperty("User-Agent", userAgent);
            conn.setInstanceFollowRedirects(true);
            // Any status other than 200, including redirects that are not followed, leaves
            // response null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                response = convertStreamToString(in);
            }
        } catch (IOException e) {
            Log.d(TAG,"fetchData err ="+e.getMessage());
        }
        Log.d(TAG,"callapi response ="+response);
        return response;
    }

    /**
     * Reads the stream line by line and adds '\n' after each line, so a one-line body comes back
     * ending in a newline. Decoding uses the platform default charset. A read error returns
     * whatever was read before it, and the stream is closed in finally.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    //更新记录的心跳
    public  int updateRecordPR(long id,int pulse) {

        // Writes the pulse column, which getRecordById maps to setNIBP_PR. Returns the number of
        // rows updated, 0 when no record has this id, or -1 on exception.
        int result = -1;
        try {
            ContentValues args = new ContentValues();
            Log.d(TAG,"updateRecordPR pulse="+pulse+"--id="+id);
            args.put("pulse",pulse);
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.update("records", args, "_id="+id, null);
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"updateRecordPR err ="+e.toString());
        }
        return result;
    }

    public  int updateRecordSpo2(long id,int spo2) {

        int result = -1;
        try {
            ContentValues args = new ContentValues();
            Log.d(TAG,"updateRecordSpo2 spo2="+spo2);
            // A zero reading is skipped. That leaves no values to write, so SQLiteDatabase.update
            // throws on the empty set and the method returns -1.
            if(spo2 != 0) {
                args.put("spo2",spo2);
            }
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.update("records", args, "_id="+id, null);
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"updateRecordSpo2 err ="+e.toString());
        }
        return result;
    }
    //更新温度
    public int updateRecordTemp(long id,float temp,int pain,int pr,int spo2) {
        // Finishes a measurement: it stores temperature, pain and the pr value, and sets
        // completeFlag and saveFlag to 1. That makes the record eligible for fetchUploadRecords'
        // undated query while uploadFlag is 0. Returns the number of rows updated, or -1 on
        // exception.
        int result = -1;
        try {
            ContentValues args = new ContentValues();
            String s = String.valueOf(temp) ;
            Log.d(TAG,"updateRecordTemp temp="+temp+"---s="+s+"---spo2="+spo2);
            args.put("bt",String.valueOf(temp));
            args.put("pain",pain);
            args.put("pr",pr);
            // Both flags are set together because the upload query requires completeFlag 1 and
            // saveFlag 1.
            args.put("completeFlag",1);
            args.put("saveFlag",1);
            if(spo2 != 0) {
                args.put("spo2",spo2);
            }
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result =  db.update("records", args, "_id="+id, null);
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"updateRecordTemp err ="+e.toString());
        }
        return result;

    }

    /**
     * Inserts when the record's id is 0 and updates otherwise, so the return value is either the
     * new row id (-1 if the insert fails) or the number of rows updated. Returns 0 when an
     * exception occurs, for example a null user or patient.
     */
    public long saveRecord(Record mRecord) {
        String table = "records";
        long recordId = 0;
        try {
            Log.d(TAG, "saveRecord mRecord.id="+mRecord.getId());
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("deviceMac", mRecord.getDeviceMac());
            cv.put("detectionTime", mRecord.getNIBP_Format_Date_Time());
            cv.put("user", mRecord.getUser().getId());
            cv.put("patient",mRecord.getPatient().getId());
            // The cast applies before the mask, so a byte of -56 becomes int -56 and then -56 &
            // 0xFF = 200. Stored values are therefore always in the range 0–255.
            cv.put("sys", (int) mRecord.getSys_value()&0xFF);
            cv.put("dia",(int) mRecord.getDia_value()&0xFF);
            cv.put("map",(int) mRecord.getMap_value()&0xFF);
            cv.put("pr",(int) mRecord.getResp()&0xFF);
            cv.put("pulse",(int) mRecord.getNIBP_PR()&0xFF);
            cv.put("spo2pr",(int) mRecord.getSPO2PR()&0xFF);
            cv.put("spo2", (int)mRecord.getSPO2()&0xFF);
            cv.put("bt", mRecord.getTemp());
            cv.put("uuid", mRecord.getUuid());
            cv.put("uploadFlag", mRecord.getUploadFlag());
            cv.put("saveFlag", mRecord.getSaveFlag());
            cv.put("completeFlag", mRecord.getCompleteFlag());
            // Without an event pool the column is left out. An insert then stores null, and an
            // update keeps the existing value.
            if(mRecord.getEventpool() != null) {
                cv.put("eventpool", mRecord.getEventpool().getId());
            }
            cv.put("uploadFlag",mRecord.getUploadFlag());
            cv.put("completeFlag",mRecord.getCompleteFlag());
            Log.d(TAG,"cv.toString() ="+cv.toString());
            if(mRecord.getId() == 0) {
                recordId = db.insert(table, null, cv);
            } else {
                recordId = db.update(table, cv, "_id=" + mRecord.getId(), null);
            }
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"saveRecord err ="+e.toString());
        }
        return recordId;
    }

    /**
     * Same as saveRecord, except the eventpool column is never written.
     */
    public long saveSimulation(Record mRecord) {
        String table = "records";
        long recordId = 0;
        try {
            Log.d(TAG, "saveRecord mRecord.id="+mRecord.getId());
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("deviceMac", mRecord.getDeviceMac());
            cv.put("detectionTime", mRecord.getNIBP_Format_Date_Time());
            cv.put("user", mRecord.getUser().getId());
            cv.put("patient",mRecord.getPatient().getId());
            cv.put("sys", (int) mRecord.getSys_value()&0xFF);
            cv.put("dia",(int) mRecord.getDia_value()&0xFF);
            cv.put("map",(int) mRecord.getMap_value()&0xFF);
            cv.put("pr",(int) mRecord.getResp()&0xFF);
            cv.put("pulse",(int) mRecord.getNIBP_PR()&0xFF);
            cv.put("spo2pr",(int) mRecord.getSPO2PR()&0xFF);
            cv.put("spo2", (int)mRecord.getSPO2()&0xFF);
            cv.put("bt", mRecord.getTemp());
            cv.put("uuid", mRecord.getUuid());
            cv.put("uploadFlag", mRecord.getUploadFlag());
            cv.put("saveFlag", mRecord.getSaveFlag());
            cv.put("completeFlag", mRecord.getCompleteFlag());
            if(mRecord.getId() == 0) {
                recordId = db.insert(table, null, cv);
            } else {
                recordId = db.update(table, cv, "_id=" + mRecord.getId(), null);
            }
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"saveSimulation err ="+e.toString());
        }
        return recordId;
    }


    /**
     * Only updates the row whose id matches and never inserts, so an event pool with id 0 changes
     * nothing and returns 0. Returns the number of rows changed, or 0 on exception.
     */
    public long saveEventpool(Eventpool meventpool) {
        String table = "eventpools";
        long eventpoolId = 0;
        try {
            Log.d(TAG, "saveEventpool");
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("patient", meventpool.getPatient().getId());
            cv.put("date", meventpool.getDate());
            cv.put("onsetTime", meventpool.getOnsetTime());
            cv.put("reportId", meventpool.getReportId());
            // Status is written as the text "1" or "0". Readers compare it with 1
            // (getEventpoolById) or '0' (getEventpoolList).
            cv.put("status", meventpool.isStatus()?"1":"0");
            eventpoolId =  db.update(table, cv, "_id=" + meventpool.getId(), null);
            db.close();
        } catch (Exception e) {
            Log.d(TAG,"saveEventpool err ="+e.toString());
        }
        return eventpoolId;
    }

    /**
     * Writes the full set of measurement columns, including pain, to the row with the record's id.
     * It does not write uuid or saveFlag, which keep their stored values.
     */
    public int updateRecord(Record record) {
        int result = 1;
        try {
            ContentValues args = new ContentValues();
            args.put("detectionTime", record.getNIBP_Format_Date_Time());
            args.put("deviceMac", record.getDeviceMac());
            args.put("user", record.getUser().getId());
            args.put("patient",record.getPatient().getId());
            args.put("sys", (int) record.getSys_value()&0xFF);
            args.put("dia",(int) record.getDia_value()&0xFF);
            args.put("map",(int) record.getMap_value()&0xFF);
            args.put("spo2", (int)record.getSPO2()&0xFF);
            args.put("spo2pr", (int)record.getSPO2PR()&0xFF);
            args.put("bt", record.getTemp());
            args.put("pulse",(int) record.getNIBP_PR()&0xFF);
            args.put("pr",(int) record.getResp()&0xFF);
            args.put("pain",record.getPain());
            args.put("uploadFlag", record.getUploadFlag());
            args.put("completeFlag", record.getCompleteFlag());
            if(record.getEventpool() != null) {
                args.put("eventpool", record.getEventpool().getId());
            }
            dbHelper = new DBHelper(this.context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The number of rows updated is discarded, so 1 is returned even when no row has this
            // id. Only an exception gives -1.
            db.update("records", args, "_id="+record.getId(), null);
            db.close();
        } catch (Exception e) {
            result = -1;
            Log.d(TAG,"updateRecord err ="+e.toString());
        }
        return result;
    }

    /**
     * Logs in with the stored username and password and keeps the returned token for later callapi
     * requests. Any response other than 200, or any exception, sets the token to "error". The call
     * blocks on network I/O.
     */
    public void userAuthorization() {
        try
        {
            String ip = this.getServerIP();
            String port = this.getServerPort();
            String server_url = "https://"+ip+":"+port +"/api/jwt/auth/login";
            Log.d(TAG,"userAuthorization server_url="+server_url);
            URL url = new URL(server_url);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            // Both values are URL-encoded as UTF-8; for example, "a b&c" is sent as "a+b%26c".
            String urlParameters  = "username="+URLEncoder.encode(getUsername(), "UTF-8")+"&password="+URLEncoder.encode(getUserpassword(), "UTF-8");
            Log.d(TAG,"userAuthorization username="+getUsername());
            byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
            int    postDataLength = postData.length;
            conn.setRequestProperty( "charset", "utf-8");
            conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
            conn.setDoOutput( true );
            conn.setUseCaches( true );
            DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
            wr.write(postData);
            wr.close();
            // The request body is written and the stream closed before the response code is read.
            if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                Log.d(TAG,"userAuthorization conn.code= 200");
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the body is parsed, so the server's JSON containing token
                // must arrive on a single line.
                String response = reader.readLine();
                reader.close();
                JSONObject json_response = new JSONObject(response);
                String token = json_response.get("token").toString();
                this.setToken(token) ;
            }else {
                Log.d(TAG,"userAuthorization conn.code= 400");
                // The log message says 400, but this branch handles every status other than 200.
                this.setToken("error") ;
            }
            conn.disconnect();
        }
        catch (Exception  e)
        {
            System.out.println(e.toString());
            this.setToken("error") ;
        }
    }

    /**
     * Sends one GET to the logo endpoint on a new background thread and only logs the status code.
     * No token is sent and the body is not read.
     */
    public void logoPush() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ip = getServerIP();
                    String port = getServerPort();
                    String server_url = "https://"+ip+":"+port +"/api/myvitalsign/app/logo";
                    Log.d(TAG,"logoPush server_url="+server_url);
                    URL url = new URL(server_url);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    int status  = conn.getResponseCode();
                    Log.d(TAG,"logoPush status="+status);
                } catch (Exception e) {
                    Log.d(TAG,"status err="+e.toString());
                }
            }
        }).start();
    }


    /**
     * Removes serverIP and serverPort and commits each removal synchronously; afterwards
     * getServerIP returns an empty string.
     */
    public void test() {
        try {
            SharedPreferences preferences = this.context.getSharedPreferences("VITALSIGN_SETTING",Context.MODE_PRIVATE);
            preferences.edit().remove("serverIP").commit();
            preferences.edit().remove("serverPort").commit();
        } catch (Exception e) {
            Log.d(TAG,"test err ="+e.toString());
        }
    }


    /**
     * Returns a Single that inserts the values into records when subscribed, on the subscribing
     * thread. An empty ContentValues is rejected before any database is opened. Otherwise it emits
     * the new row id, or an error when the insert fails.
     */
    public Single<Long> save(final ContentValues values) {
        return Single.create(new Single.OnSubscribe<Long>() {
            @Override
            public void call(SingleSubscriber<? super Long> singleSubscriber) {
                // The early return keeps an empty insert from reaching SQLite.
                if(values.size() == 0) {
                    singleSubscriber.onError(new Throwable("The values is empty"));
                    return;
                }
                dbHelper = new DBHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    Long id = db.insert("records", null, values);
                    // SQLiteDatabase.insert reports failure as -1 rather than by throwing, so that
                    // case is turned into an error here.
                    if(id == -1) {
                        singleSubscriber.onError(new Throwable("Error: in the 'save' method"));
                    }
                    else {
                        singleSubscriber.onSuccess(id);
                    }
                } catch (Exception ex) {
                    singleSubscriber.onError(new Throwable(ex.toString()));
                }
                db.close();
            }
        });
    }

    /**
     * Returns a Single that updates the records row with this id when subscribed. It emits the
     * number of rows changed, which is 0, still delivered as success, when no row has the id.
     */
    public Single<Integer> update(final long id, final ContentValues values) {
        return Single.create(new Single.OnSubscribe<Integer>() {
            @Override
            public void call(SingleSubscriber<? super Integer> singleSubscriber) {
                if(values.size() == 0) {
                    singleSubscriber.onError(new Throwable("The values is empty"));
                    return;
                }
                dbHelper = new DBHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    Integer result = db.update("records", values, "_id="+id, null);
                    // The database is closed only after the result or error has been delivered to
                    // the subscriber.
                    singleSubscriber.onSuccess(result);
                } catch (Exception ex) {
                    singleSubscriber.onError(new Throwable(ex.toString()));
                }
                db.close();
            }
        });
    }
}
