/*
 * Stand-in for the platform's row-added event: the entry, the new rows and the parent entry's row.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final DataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int parentRow;

    public AfterAddRowEventArgs(DataEntityProperty entryProp, RowDataEntity[] rowDataEntities, int parentRow) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.parentRow = parentRow;
    }

    public DataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getParentRow() {
        return parentRow;
    }
}
