package kd.tmc.cdm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Host;

/**
 * Test data made through the platform's own services: a clean start, then objects saved field by field.
 */
public final class Seed {

    private Seed() {
    }

    /** An empty store, the default user and no app parameters. */
    public static void reset() {
        Host.reset();
        SystemParamServiceHelper.clear();
    }

    /** Saves a new object of the entity with the field values given as pairs (a basedata field takes an id). */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new row of the entity's entry (or multi-basedata field: "fbasedataid") with the field values given as pairs, to put in a list given to save. */
    public static DynamicObject row(String entity, String entry, Object... fieldValues) {
        DynamicObjectType rowType = ((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType(entity).getProperty(entry))
                .getDynamicCollectionItemPropertyType();
        DynamicObject row = new DynamicObject(rowType);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /** A fund org. */
    public static long org(String name) {
        return id(save("bos_org", "number", name, "name", name, "fisbankroll", true));
    }

    public static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    public static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }
}
