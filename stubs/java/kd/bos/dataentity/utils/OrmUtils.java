// Stand-in for the host platform: copies data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class OrmUtils {

    /** A deep copy into the type; with clearPrimaryKeyValue the copy and its rows take no ids (new ones on save). */
    public static Object clone(DynamicObject src, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored here, so every property is copied; the platform then copies
        // only stored properties.
        DynamicObject copy = Store.copy(src, type, false);
        copy.getDataEntityState().setFromDatabase(false);
        if (clearPrimaryKeyValue) {
            Store.clearIds(copy);
        }
        return copy;
    }
}
