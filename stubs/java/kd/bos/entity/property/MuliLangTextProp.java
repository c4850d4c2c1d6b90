// Stand-in for the host platform: multi-language text field, holding an OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

    @Override
    protected Object typeDefault() {
        return new OrmLocaleValue("");
    }

    @Override
    public Object convert(Object value) {
        return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(toText(value));
    }
}
