// Stand-in for the host platform: reference to a base-data object; ids given are loaded when the value is read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The entity a value of this field refers to, on the given object. */
    public String getBaseEntityId(DynamicObject holder) {
        return baseEntityId;
    }

    /** A reference from the object to the stored base data of the id (null for an empty id). */
    public Object refTo(DynamicObject holder, Object value) {
        Object id = Store.normalizeId(value);
        return id == null || Long.valueOf(0L).equals(id) ? null : new Store.Ref(getBaseEntityId(holder), id);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Store.Ref) {
            return value;
        }
        Object id = Store.normalizeId(value);
        if (id == null || Long.valueOf(0L).equals(id)) {
            return null;
        }
        return new Store.Ref(baseEntityId, id);
    }

    @Override
    protected void copyFrom(DynamicProperty other) {
        super.copyFrom(other);
        this.baseEntityId = ((BasedataProp) other).baseEntityId;
    }
}
