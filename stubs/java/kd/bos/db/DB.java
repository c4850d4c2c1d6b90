// Stand-in for the host platform: id generation.
package kd.bos.db;

import kd.bos.stub.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
