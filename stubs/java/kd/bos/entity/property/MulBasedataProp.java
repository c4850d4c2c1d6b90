// Stand-in for the host platform: multi-choice base-data field: rows holding fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected void copyFrom(DynamicProperty other) {
        super.copyFrom(other);
        this.baseEntityId = ((MulBasedataProp) other).baseEntityId;
    }
}
