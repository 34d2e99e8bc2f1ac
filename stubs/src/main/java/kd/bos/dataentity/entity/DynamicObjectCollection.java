/*
 * Stand-in for the platform's entry rows: a list of DynamicObject rows that knows the record which
 * owns it; a row added here gets that owner as its parent.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
