package kd.tmc.cdm;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;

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

    /**
     * Saves a new object of the entity with the field values given as pairs (a basedata field takes an id; a list
     * fills a mul-basedata field with ids, or an entry with rows: made by row(...) or one map of field values each).
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a name that is not a String throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            if (!(fieldValues[i + 1] instanceof List)) {
                obj.set((String) fieldValues[i], fieldValues[i + 1]);
                continue;
            }
            for (Object item : (List<Object>) fieldValues[i + 1]) {
                // Rows made by row(...) are added as they are, without copying.
                if (item instanceof DynamicObject) {
                    obj.getDynamicObjectCollection((String) fieldValues[i]).add((DynamicObject) item);
                    continue;
                }
                DynamicObject row = obj.getDynamicObjectCollection((String) fieldValues[i]).addNew();
                // A map fills the fields of a new entry row. Any other item becomes the
                // fbasedataid of a new mul-basedata row.
                if (item instanceof Map) {
                    ((Map<String, Object>) item).forEach(row::set);
                } else {
                    row.set("fbasedataid", item);
                }
            }
        }
        // The object is saved before it is returned, so getPkValue() is already set for the
        // caller.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Adds a row with the field values to an entry of a saved object and saves the object again. */
    public static DynamicObject addRow(DynamicObject obj, String entry, Object... fieldValues) {
        // The whole object is saved again, not just the new row.
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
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
        // fisbankroll true makes this a fund org. Tests add a non-fund org with false to check
        // that it gets filtered out.
        return id(save("bos_org", "number", name, "name", name, "fisbankroll", true));
    }

    public static long id(DynamicObject obj) {
        // Throws ClassCastException for an entity whose primary key is not a Long.
        return (Long) obj.getPkValue();
    }

    public static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The stored objects of the entity whose field holds the value, in the order they were made. */
    public static List<DynamicObject> find(String entity, String field, Object value) {
        List<DynamicObject> found = new ArrayList<>();
        // Only the ids are read, sorted by id, and each one is then loaded in full.
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)}, "id")) {
            found.add(load(entity, row.getPkValue()));
        }
        return found;
    }

    /** A row of an entry or mul-basedata field of the entity, with the field values given as pairs (for save). */
    public static DynamicObject row(String entity, String field, Object... fieldValues) {
        DynamicProperty collection = Meta.type(entity).getProperty(field);
        // The field must be a collection property, or the cast throws ClassCastException.
        DynamicObject row = new DynamicObject(((DynamicCollectionProperty) collection).getDynamicCollectionItemPropertyType());
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /**
     * With a repeated key, the last value wins.
     */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The date of a text such as "2024-01-31", at midnight. */
    public static Date date(String text) {
        // Midnight in the JVM's default zone, so one text gives a different instant on hosts set
        // to different zones.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static List<Object> list(Object... values) {
        // The list is fixed-size and cannot be added to.
        return Arrays.asList(values);
    }
}
