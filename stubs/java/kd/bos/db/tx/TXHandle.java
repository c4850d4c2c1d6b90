// Stand-in for the host platform: a transaction over the in-memory store; closing after markRollback undoes its changes.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, LinkedHashMap<Object, DynamicObject>> before = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(before);
        }
    }
}
