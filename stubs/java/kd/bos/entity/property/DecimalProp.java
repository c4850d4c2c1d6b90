// Stand-in for the host platform: decimal field; a null value reads as 0.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    @Override
    protected Object typeDefault() {
        return java.math.BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return toDecimal(value);
    }
}
