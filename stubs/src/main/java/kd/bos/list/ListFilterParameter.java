/*
 * Stand-in for the platform's list filters: a live list of filters and one replaceable filter.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Every filter in force, for selecting the records the list shows. */
    public QFilter[] toArray() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.add(filter);
        return all.toArray(new QFilter[0]);
    }
}
