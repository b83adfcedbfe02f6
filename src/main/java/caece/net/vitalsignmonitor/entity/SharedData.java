package caece.net.vitalsignmonitor.entity;

/**
 * Holds the signed-in user and the chosen patient for the whole process. Both stay null until set.
 */
public class SharedData {
    private static final SharedData instance = new SharedData();

    private User user;
    private Patient patient;

    private SharedData() {

    }

    public static SharedData getInstance() {
        return instance;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Patient getPatient() {
        return patient;
    }
}
