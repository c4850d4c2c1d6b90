// Stand-in for the host platform: a property holding a collection of rows (entries, multi-basedata).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    protected void copyFrom(DynamicProperty other) {
        super.copyFrom(other);
        this.itemType = ((DynamicCollectionProperty) other).itemType;
    }
}
