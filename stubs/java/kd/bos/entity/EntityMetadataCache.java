// Stand-in for the host platform: entity types and operations from the metadata files.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

    /** The entity type, or null when no metadata file describes it. */
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    /** The operation of a form as a map (key, type), or null when the form has no such operation. */
    public static Map<String, Object> getDataEntityOperate(String entity, String opKey) {
        String type = Meta.exists(entity) ? Meta.form(entity).operationType(opKey) : null;
        if (type == null) {
            return null;
        }
        Map<String, Object> op = new HashMap<>(Meta.form(entity).operation(opKey));
        op.put("key", opKey);
        op.put("type", type);
        return op;
    }
}
