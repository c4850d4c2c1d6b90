// Stand-in for the host platform: a data object whose properties come from its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                values.put(property.getName(), new DynamicObjectCollection(itemType, this));
            } else {
                values.put(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /**
     * This stub returns the property named "id"; the platform's DynamicObject reads whichever
     * property its type marks as the primary key.
     */
    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (!values.containsKey(name)) {
            int dot = name.indexOf('.');
            if (dot > 0 && values.containsKey(name.substring(0, dot))) {
                // a path through a referenced object, e.g. "bank.id" or "company.id"
                Object ref = get(name.substring(0, dot));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
            }
            throw new IllegalArgumentException("No property \"" + name + "\" on " + type.getName());
        }
        Object value = values.get(name);
        if (value instanceof Store.Ref) {
            value = Store.resolve((Store.Ref) value);
            values.put(name, value);
        }
        return value;
    }

    /** The stored value without loading a referenced object: a DynamicObject, a Store.Ref or null. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("No property \"" + name + "\" on " + type.getName());
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value instanceof Iterable) {
                    for (Object row : (Iterable<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
            return;
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject) && !(value instanceof Store.Ref)) {
            value = ((BasedataProp) property).refTo(this, value);
        }
        values.put(name, property.convert(value));
        state.markChanged(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
