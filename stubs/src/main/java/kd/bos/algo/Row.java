/*
 * Stand-in for the platform's query result row: the selected fields by the names they were
 * selected under.
 */
package kd.bos.algo;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);
}
