// Stand-in for the host platform: text field; a null value reads as "".
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    protected Object typeDefault() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return toText(value);
    }
}
