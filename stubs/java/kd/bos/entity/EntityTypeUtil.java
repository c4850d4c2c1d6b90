// Stand-in for the host platform: lists the filter fields of an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Meta;

public class EntityTypeUtil {

    /**
     * Header fields, entry fields (entry.field), and the number and name of referenced base data
     * (company.number); the id fields are left out.
     */
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        add(fields, type, "", "");
        return fields;
    }

    private void add(List<FilterField> fields, DynamicObjectType type, String prefix, String captionPrefix) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "seq".equals(name) || property instanceof MulBasedataProp) {
                continue;
            }
            String caption = captionPrefix + property.getDisplayName();
            if (property instanceof EntryProp) {
                add(fields, ((EntryProp) property).getDynamicCollectionItemPropertyType(), prefix + name + ".", caption + ".");
            } else if (property instanceof BasedataProp) {
                DynamicObjectType ref = Meta.type(((BasedataProp) property).getBaseEntityId());
                for (String sub : new String[]{"number", "name"}) {
                    if (ref != null && ref.getProperty(sub) != null) {
                        fields.add(new FilterField(prefix + name + "." + sub, new LocaleString(caption + "." + ref.getProperty(sub)
                                .getDisplayName()), ref.getProperty(sub)));
                    }
                }
            } else {
                fields.add(new FilterField(prefix + name, new LocaleString(caption), property));
            }
        }
    }
}
