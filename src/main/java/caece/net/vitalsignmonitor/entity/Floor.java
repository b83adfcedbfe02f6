package caece.net.vitalsignmonitor.entity;

/**
 * A floor shown as a checkbox in FloorAdapter; selected holds whether its box is ticked.
 */
public class Floor {
    String name;
    boolean selected;

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
