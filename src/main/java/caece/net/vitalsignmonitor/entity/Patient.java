package caece.net.vitalsignmonitor.entity;

import java.io.Serializable;

/**
 * Mirrors a row of the patients table. Serializable so it can travel in a Bundle, alone or inside
 * a Record or Eventpool.
 */
public class Patient implements Serializable {
    int id;
    String name;
    String room;
    String bed;
    String cardNo;
    String reportId;
    boolean status;

    /**
     * Leaves id 0, which callers read as "not found", status false and the strings null.
     */
    public Patient() {

    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setBed(String bed) {
        this.bed = bed;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getRoom() {
        return room;
    }

    public String getBed() {
        return bed;
    }

    public String getReportId() {
        return reportId;
    }
}
