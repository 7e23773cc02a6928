/*
 * Stand-in for the host platform's TX: opens a transaction on the in-memory store, or joins the
 * one that is open.
 */
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TX {
    private static TXHandle current;

    public static synchronized TXHandle required() {
        if (current == null) {
            current = new TXHandle(DataStore.snapshot());
        } else {
            current.join();
        }
        return current;
    }

    static synchronized void end(TXHandle handle) {
        if (current == handle) {
            current = null;
        }
    }
}
