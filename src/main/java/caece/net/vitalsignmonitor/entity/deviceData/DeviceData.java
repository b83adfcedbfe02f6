package caece.net.vitalsignmonitor.entity.deviceData;

import android.content.ContentValues;

import caece.net.vitalsignmonitor.dao.DataManager;

import rx.Single;

/**
 * One reading from a device, written into an existing row of the records table. A value is null
 * until its setter is called, and only the values that were set are saved, so a field whose panel
 * could not be read does not overwrite the row or keep the others from being saved.
 */
public abstract class DeviceData {
    Short sys;
    Short dia;
    Short meanAp;
    Short pulseRate;
    Short spo2;

    public void setSys(short sys) {
        this.sys = sys;
    }

    public void setDia(short dia) {
        this.dia = dia;
    }

    public void setMeanAp(short meanAp) {
        this.meanAp = meanAp;
    }

    public void setPulseRate(short pulseRate) {
        this.pulseRate = pulseRate;
    }

    public void setSpo2(short spo2) {
        this.spo2 = spo2;
    }

    /**
     * The getters give 0 for a value that was never set.
     */
    public short getSys() {
        return sys == null ? 0 : sys;
    }

    public short getDia() {
        return dia == null ? 0 : dia;
    }

    public short getMeanAp() {
        return meanAp == null ? 0 : meanAp;
    }

    public short getPulseRate() {
        return pulseRate == null ? 0 : pulseRate;
    }

    public short getSpo2() {
        return spo2 == null ? 0 : spo2;
    }

    /**
     * Adds the values that were set to the records columns they belong to.
     */
    void putValues(ContentValues values) {
        if (sys != null) values.put(DataManager.SYS, sys);
        if (dia != null) values.put(DataManager.DIA, dia);
        if (meanAp != null) values.put(DataManager.MAP, meanAp);
        // The pulse rate goes to "pulse"; "pr" holds the respiration rate.
        if (pulseRate != null) values.put(DataManager.PULSE, pulseRate);
        if (spo2 != null) values.put(DataManager.SPO2, spo2);
    }

    /**
     * Writes the values that were set into records row id and emits id, which callers keep as the
     * row for the next reading. With nothing set the row is left as it is.
     */
    public Single<Long> save(long id, DataManager dataManager) {
        ContentValues values = new ContentValues();
        putValues(values);
        // DataManager.update reports an error for empty values.
        if (values.size() == 0) {
            return Single.just(id);
        }
        return dataManager.update(id, values).map(n -> id);
    }
}
