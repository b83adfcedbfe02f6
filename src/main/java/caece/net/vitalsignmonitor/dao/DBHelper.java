/*
 * Defines the SQLite schema for patients, users, measurement records and event pools, and lets
 * Android's SQLiteOpenHelper build it on first open and rebuild it on a version change. The helper
 * calls onCreate when the database has no tables yet, and onUpgrade when the stored version is
 * below DATABASE_VERSION. onUpgrade runs onDropTable and then onCreate, so every stored row is
 * discarded on upgrade.
 */
package caece.net.vitalsignmonitor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    public static String DATABASE_NAME = "vitalsign.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes and recreates every
     * table.
     */
    public static final int DATABASE_VERSION = 16;

    public static final String CREATE_PATIENTS = "CREATE TABLE patients (_id INTEGER PRIMARY KEY, name NVARCHAR(50), room NVARCHAR(50), bed NVARCHAR(50), cardNo NVARCHAR(50),reportId NVARCHAR(100),status BOOLEAN, createdTime TIMESTAMP default CURRENT_TIMESTAMP);";
    public static final String CREATE_USERS = "CREATE TABLE users (_id INTEGER PRIMARY KEY, name VARCHAR(50), cardNo VARCHAR(50) , reportId VARCHAR(100) , status BOOLEAN , createdTime TIMESTAMP default CURRENT_TIMESTAMP); ";
    /**
     * The user, patient and eventpool columns hold plain integer ids with no foreign-key
     * constraint, so deleting a patient row leaves its records in place.
     */
    public static final String CREATE_RECORDS = "CREATE TABLE records (_id INTEGER PRIMARY KEY, detectionTime  DATETIME, deviceMac VARCHAR(50), user INTEGER, patient INTEGER , sys INTEGER , dia INTEGER , map INTEGER, spo2 INTEGER , spo2pr INTEGER, bt NVARCHAR(10) , pulse INTEGER , pr INTEGER , pain INTEGER, uploadFlag INTEGER , completeFlag INTEGER, saveFlag INTEGER , eventpool INTEGER, uuid VARCHAR(50)); ";
    public static final String CREATE_EVENTPOOLS = "CREATE TABLE eventpools (_id INTEGER PRIMARY KEY, patient INTEGER , date VARCHAR(50) ,onsetTime INTEGER, reportId VARCHAR(100) , status BOOLEAN); ";
    public static final String DROP_PATIENTS = "DROP TABLE IF EXISTS patients";
    public static final String DROP_USERS = "DROP TABLE IF EXISTS users";
    public static final String DROP_RECORDS = "DROP TABLE IF EXISTS records";
    public static final String DROP_EVENTPOOLS = "DROP TABLE IF EXISTS eventpools";


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            Log.d("onCreate", "DBHelp create tables");
            db.execSQL(CREATE_PATIENTS);
            db.execSQL(CREATE_USERS);
            db.execSQL(CREATE_RECORDS);
            db.execSQL(CREATE_EVENTPOOLS);
        } catch (Exception ex) {
            Log.d("onCreate", ex.toString());
            // Rethrowing lets the exception reach SQLiteOpenHelper, which then rolls back its
            // transaction, so a half-built schema is not kept.
            throw ex;
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("onUpgrade", "DBHelp onUpgrade tables");
        // 刪除所有資料表
        onDropTable(db);
        //再重新建立
        onCreate(db);
    }

    /**
     * Each DROP uses IF EXISTS, so it succeeds even when a table was never created.
     */
    public void onDropTable(SQLiteDatabase db) {
        Log.d("onDropTable", "DBHelp Drop tables");
        db.execSQL(DROP_PATIENTS);
        db.execSQL(DROP_USERS);
        db.execSQL(DROP_RECORDS);
        db.execSQL(DROP_EVENTPOOLS);

    }
}
