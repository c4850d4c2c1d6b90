// Stand-in for the host platform: a base-data field whose entity is named by another field of the object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject holder) {
        return holder.getString(typePropName);
    }

    @Override
    protected void copyFrom(DynamicProperty other) {
        super.copyFrom(other);
        this.typePropName = ((ItemClassProp) other).typePropName;
    }
}
