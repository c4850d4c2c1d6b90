// Stand-in for the host platform: integer field; a null value reads as 0.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    protected Object typeDefault() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return toDecimal(value).intValue();
    }
}
