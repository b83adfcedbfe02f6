/*
 * Serializable value object matching the users table: an id, a name, a card number, a report id
 * and a status flag, exposed through plain getters and setters.
 */
package caece.net.vitalsignmonitor.entity;

import java.io.Serializable;

public class User implements Serializable {
    int id;
    String name;
    String cardNo;
    String reportId;
    boolean status;

    /**
     * The no-argument constructor leaves id at 0, status false and every string null, so callers
     * fill the fields through the setters.
     */
    public User() {

    }

    public User(int id, String name, String cardNo, String reportId, boolean status) {
        this.id = id;
        this.name = name;
        this.cardNo = cardNo;
        this.reportId = reportId;
        this.status = status;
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

    public String getCardNo() {
        return cardNo;
    }

    public String getReportId() {
        return reportId;
    }

    public boolean isStatus() {
        return status;
    }
}
