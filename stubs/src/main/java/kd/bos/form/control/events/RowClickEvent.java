/*
 * Stand-in for the platform's grid row click: the grid and the clicked row.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object grid, int row) {
        super(grid);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
