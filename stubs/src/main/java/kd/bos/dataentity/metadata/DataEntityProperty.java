/*
 * Stand-in for the platform's property metadata: a field or an entry, known by its name.
 */
package kd.bos.dataentity.metadata;

public class DataEntityProperty {
    private final String name;

    public DataEntityProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
