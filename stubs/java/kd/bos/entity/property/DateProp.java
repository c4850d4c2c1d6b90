// Stand-in for the host platform: date field.
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return toDate(value);
    }
}
