// Stand-in for the host platform: a forward-only set of query rows.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final Iterator<DynamicObject> rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Empty here; the platform's DataSet frees query resources when closed.
     */
    @Override
    public void close() {
    }
}
