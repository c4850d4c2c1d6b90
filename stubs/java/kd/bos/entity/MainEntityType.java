// Stand-in for the host platform: the type of a form's main entity, built from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private String alias;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** A header field, an entry, or a field of an entry. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType entryType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicProperty found = entryType.getProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
