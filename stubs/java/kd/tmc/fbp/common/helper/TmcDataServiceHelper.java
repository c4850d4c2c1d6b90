// Replacement for the vendor library: thin wrappers over the host data services.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    /** The whole object, or null when none is stored under the pk. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, selectFields);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
    }

    public static Object[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                return SaveServiceHelper.save(objs);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
