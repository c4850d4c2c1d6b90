package kd.tmc.cdm;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** Saves an object changed after it was seeded (entry rows added, values set). */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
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

    /** The date of a text such as "2024-01-31", at midnight. */
    public static Date date(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }
}
