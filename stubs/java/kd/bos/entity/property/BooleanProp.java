// Stand-in for the host platform: check box field; "1" and "true" read as true.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    protected Object typeDefault() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
