package caece.net.vitalsignmonitor.entity.deviceData;

import android.content.ContentValues;

import caece.net.vitalsignmonitor.dao.DataManager;

/**
 * A blood pressure result from the BP monitor, together with the respiration, temperature and pain
 * read from the panel.
 */
public class BPData extends DeviceData {
    Short rr;
    String bt;
    Short pain;

    public void setRR(short rr) {
        this.rr = rr;
    }

    public void setBT(String bt) {
        this.bt = bt;
    }

    public void setPain(short pain) {
        this.pain = pain;
    }

    @Override
    void putValues(ContentValues values) {
        super.putValues(values);
        // Respiration is kept in "pr"; there is no "rr" column.
        if (rr != null) values.put(DataManager.PR, rr);
        if (bt != null) values.put(DataManager.BT, bt);
        if (pain != null) values.put(DataManager.PAIN, pain);
    }
}
