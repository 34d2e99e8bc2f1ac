/*
 * Stand-in for the platform's query result: rows read in order, counted or cut down.
 */
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    public int count(String field, boolean distinct) {
        if (!distinct) {
            return (int) rows.stream().filter(row -> row.get(field) != null).count();
        }
        HashSet<String> values = new HashSet<>();
        rows.stream().map(row -> row.get(field)).filter(Objects::nonNull).forEach(v -> values.add(v.toString()));
        return values.size();
    }

    public DataSet limit(int start, int length) {
        return new DataSet(rows.subList(Math.min(start, rows.size()), Math.min(start + length, rows.size())));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.listIterator(position);
    }

    /**
     * Closing releases nothing in this stub, unlike the platform's DataSet, which frees the
     * query's resources.
     */
    @Override
    public void close() {
    }
}
