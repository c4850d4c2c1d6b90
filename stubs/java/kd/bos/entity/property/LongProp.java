// Stand-in for the host platform: long field (ids); a null value reads as 0.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    @Override
    protected Object typeDefault() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        return toDecimal(value).longValue();
    }
}
