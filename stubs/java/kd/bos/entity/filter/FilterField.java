// Stand-in for the host platform: a field that can be filtered on: a header field, a field of a referenced object, or an entry field.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fullFieldName;
    private final LocaleString caption;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fullFieldName, LocaleString caption, IDataEntityProperty fieldProp) {
        this.fullFieldName = fullFieldName;
        this.caption = caption;
        this.fieldProp = fieldProp;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** Whether the field has no database column (every metadata field here has one). */
    public boolean isFieldPropAliasEmpty() {
        return fieldProp.getAlias() == null || fieldProp.getAlias().isEmpty();
    }
}
