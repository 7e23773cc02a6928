/*
 * Stand-in for the host platform's TXHandle: when the outermost handle closes after a rollback was
 * marked, the store goes back to what it held when the transaction opened.
 */
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private int depth = 1;
    private boolean rollback;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    void join() {
        depth++;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth > 0) {
            return;
        }
        TX.end(this);
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
