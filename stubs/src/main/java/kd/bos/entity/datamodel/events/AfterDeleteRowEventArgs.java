/*
 * Stand-in for the platform's row-deleted event: the entry the row was deleted from.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.DataEntityProperty;

public class AfterDeleteRowEventArgs {
    private final DataEntityProperty entryProp;

    public AfterDeleteRowEventArgs(DataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }

    public DataEntityProperty getEntryProp() {
        return entryProp;
    }
}
