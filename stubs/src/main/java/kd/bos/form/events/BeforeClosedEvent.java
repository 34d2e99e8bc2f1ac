/*
 * Stand-in for the platform's before-close event: whether closing asks about unsaved data.
 */
package kd.bos.form.events;

public class BeforeClosedEvent {
    private boolean checkDataChange = true;

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }
}
