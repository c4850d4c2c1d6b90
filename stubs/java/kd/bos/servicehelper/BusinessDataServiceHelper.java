// Stand-in for the host platform: loads whole or partial objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = Meta.type(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity \"" + entity + "\"");
        }
        return new DynamicObject(type);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.load(entity, Store.partialType(entity, selectFields), filters);
        Store.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(type.getName(), pk);
            if (row != null) {
                rows.add(type == row.getDataEntityType() ? row : Store.copy(row, type, false));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** The whole object, or null when none is stored under the pk. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        DynamicObject row = Store.load(entity, pk);
        return row == null ? null : Store.copy(row, Store.partialType(entity, selectFields), false);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        // Only the type's name is used here: the whole stored object comes back, not an object
        // shaped by the type's properties as the platform loads it.
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        // This stub has no cache: the store is read on every call, and the type again supplies
        // only its name.
        return loadSingle(pk, type.getName());
    }
}
