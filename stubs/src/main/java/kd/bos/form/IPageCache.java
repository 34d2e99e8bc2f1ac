/*
 * Stand-in for the platform's page cache: text values kept per view.
 */
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
