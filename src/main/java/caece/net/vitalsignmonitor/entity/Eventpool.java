/*
 * Serializable value object mirroring a row of the eventpools table: an id, the owning patient, a
 * date string, an integer onset time, a status flag and the report id returned after upload.
 */
package caece.net.vitalsignmonitor.entity;

import java.io.Serializable;

/**
 * Serializing an instance also serializes the referenced Patient, which must itself be
 * Serializable for that to succeed.
 */
public class Eventpool implements Serializable {
    int id;
    Patient patient; // 外鍵1
    String date;
    int onsetTime;
    boolean status;
    String reportId;   //上傳後的 report id

    public Eventpool() {

    }

    /**
     * Leaves reportId null; it is filled in only through setReportId.
     */
    public Eventpool(int id, Patient patient, String date, int onsetTime, boolean status) {
        this.id = id;
        this.patient = patient;
        this.date = date;
        this.onsetTime = onsetTime;
        this.status = status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setOnsetTime(int onsetTime) {
        this.onsetTime = onsetTime;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Patient getPatient() {
        return patient;
    }

    public String getDate() {
        return date;
    }

    public int getOnsetTime() {
        return onsetTime;
    }

    public boolean isStatus() {
        return status;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getReportId() {
        return reportId;
    }
}
