/*
 * Stand-in for the platform's transactions over the in-memory data store.
 */
package kd.bos.db.tx;

import kd.bos.host.DataStore;

public class TX {
    public static TXHandle requiresNew(String name) {
        DataStore.begin();
        return new TXHandle();
    }
}
