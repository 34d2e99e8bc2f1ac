/*
 * Stand-in for the platform's event before a picker list opens: the control, its field, the row
 * and the list to show; a listener may cancel it.
 */
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {
    private final Object source;
    private final DataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, DataEntityProperty property, int row,
        FormShowParameter formShowParameter) {
        this.source = source;
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public Object getSource() {
        return source;
    }

    public DataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
