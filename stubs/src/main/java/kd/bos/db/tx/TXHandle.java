/*
 * Stand-in for the platform's transaction handle: a handle marked for rollback undoes, at close,
 * the saves made inside it.
 */
package kd.bos.db.tx;

import kd.bos.host.DataStore;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DataStore.end(rollback);
    }
}
