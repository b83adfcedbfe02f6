/*
 * Serializable holder for one vital-sign measurement: blood pressure, SpO2, pulse rates,
 * temperature, respiration and pain score. It also links to the patient, user and event pool the
 * measurement belongs to and keeps the MAC of the measuring device. Progress flags record whether
 * the NIBP and SpO2 parts are finished and whether the whole record is complete, saved and
 * uploaded, alongside a uuid string. All state is plain fields with getters and setters, none of
 * which validate their input.
 */
package caece.net.vitalsignmonitor.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * The patient, user and eventpool references are serialized along with the record, so those
 * classes must also be Serializable.
 */
public class Record implements Serializable {
    int id;
    Patient patient;    //外鍵1
    User user;          //外鍵2
    Eventpool eventpool;
    String deviceMac;      //量測當下的儀器序號
    /**
     * The vital-sign readings are signed Java bytes holding -128 to 127, so a raw value of 0x82
     * (130) read back through a getter gives -126 unless the caller masks it with 0xFF.
     */
    byte NIBP_PR;        // NIBP Pulse rate
    byte sys_value;      // BP systolic value
    byte map_value;      // BP mean value
    byte dia_value;      // BP diastolic value
    byte SPO2PR;         // SPO2 Pulse rate
    byte SPO2;           // SPO2 value
    /**
     * Temperature is the only reading kept as a double, so fractional values such as 36.5 are
     * preserved.
     */
    double Temp;         // body temperature value
    byte Resp;           // Respiration value
    /**
     * NIBP_Format_Date_Time is stored in the records table's detectionTime column, and Resp in its
     * pr column.
     */
    String NIBP_Format_Date_Time;
    /**
     * These flags are plain ints that stay 0 until set. The records table has columns for
     * uploadFlag, completeFlag and saveFlag, but none for nibpFlag or spo2Flag.
     */
    int uploadFlag;
    int completeFlag; // 是否完成採集數據
    int saveFlag;

    int nibpFlag; // 是否完成nibp
    int spo2Flag; // 是否完成 spo2

    /**
     * Both NIBP booleans start false, so a new record counts as neither interrupted nor holding an
     * NIBP result until the setters say otherwise.
     */
    boolean NIBPStop = false; // 是否中斷的 NIBP
    boolean NIBPResult = false;

    int pain; // 痛苦指數 表情

    /**
     * Unlike NIBP_Format_Date_Time, this holds the time as a Date object rather than formatted
     * text.
     */
    Date detectionTime; //採集資料的時間

    String uuid; // 唯一ID

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getId() {
        return id;
    }

    public int getPain() {
        return pain;
    }

    public Patient getPatient() {
        return patient;
    }

    public Eventpool getEventpool() {
        return eventpool;
    }

    public User getUser() {
        return user;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public byte getNIBP_PR() {
        return NIBP_PR;
    }

    public byte getSys_value() {
        return sys_value;
    }

    public byte getMap_value() {
        return map_value;
    }

    public byte getDia_value() {
        return dia_value;
    }

    public byte getSPO2PR() {
        return SPO2PR;
    }

    public byte getSPO2() {
        return SPO2;
    }

    public double getTemp() {
        return Temp;
    }

    public byte getResp() {
        return Resp;
    }

    public String getNIBP_Format_Date_Time() {
        return NIBP_Format_Date_Time;
    }

    public int getUploadFlag() {
        return uploadFlag;
    }

    public Date getDetectionTime() {
        return detectionTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPain(int pain) {
        this.pain = pain;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public void setEventpool(Eventpool eventpool) {
        this.eventpool = eventpool;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setNIBP_PR(byte NIBP_PR) {
        this.NIBP_PR = NIBP_PR;
    }

    public void setSys_value(byte sys_value) {
        this.sys_value = sys_value;
    }

    public void setMap_value(byte map_value) {
        this.map_value = map_value;
    }

    public void setDia_value(byte dia_value) {
        this.dia_value = dia_value;
    }

    public void setSPO2PR(byte SPO2PR) {
        this.SPO2PR = SPO2PR;
    }

    public void setSPO2(byte SPO2) {
        this.SPO2 = SPO2;
    }

    public void setTemp(double temp) {
        Temp = temp;
    }

    public void setResp(byte resp) {
        Resp = resp;
    }

    public void setNIBP_Format_Date_Time(String NIBP_Format_Date_Time) {
        this.NIBP_Format_Date_Time = NIBP_Format_Date_Time;
    }

    public void setUploadFlag(int uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public void setCompleteFlag(int completeFlag) {
        this.completeFlag = completeFlag;
    }

    public int getCompleteFlag() {
        return completeFlag;
    }

    public void setDetectionTime(Date detectionTime) {
        this.detectionTime = detectionTime;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getNibpFlag() {
        return nibpFlag;
    }

    public int getSpo2Flag() {
        return spo2Flag;
    }

    public void setNibpFlag(int nibpFlag) {
        this.nibpFlag = nibpFlag;
    }

    public void setSpo2Flag(int spo2Flag) {
        this.spo2Flag = spo2Flag;
    }

    public void setSaveFlag(int saveFlag) {
        this.saveFlag = saveFlag;
    }

    public int getSaveFlag() {
        return this.saveFlag;
    }

    public boolean isNIBPStop() {
        return NIBPStop;
    }

    public boolean isNIBPResult() {
        return NIBPResult;
    }

    public void setNIBPStop(boolean NIBPStop) {
        this.NIBPStop = NIBPStop;
    }

    public void setNIBPResult(boolean NIBPResult) {
        this.NIBPResult = NIBPResult;
    }
}
