/*
 * Stand-in for the platform's entry grid: its selected rows (the first one is the entry's current
 * row) and its row click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * click selects the row before telling each listener, in the order added; selecting an empty array
 * leaves the current-row setter uncalled.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Consumer<Integer> currentRowSetter;

    public EntryGrid(String key, Consumer<Integer> currentRowSetter) {
        super(key);
        this.currentRowSetter = currentRowSetter;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows;
        if (rows.length > 0) {
            currentRowSetter.accept(rows[0]);
        }
    }

    public void selectRows(int row, boolean focus) {
        selectRows(new int[] {row});
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void click(int row) {
        selectRows(row, true);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
