// Stand-in for the host platform: a simple property; subclasses convert values to their type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private String alias;
    private Object presetDefault;

    public DynamicProperty() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    @Override
    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Names this property and gives it a caption (null keeps the name as caption). */
    public DynamicProperty named(String name, String caption) {
        this.name = name;
        if (caption != null) {
            this.displayName = new LocaleString(caption);
        }
        return this;
    }

    /** The value a new object or row starts with: the metadata's default, else the type's. */
    public Object getDefaultValue() {
        return presetDefault != null ? convert(presetDefault) : typeDefault();
    }

    public void setDefaultValue(Object presetDefault) {
        this.presetDefault = presetDefault;
    }

    protected Object typeDefault() {
        return null;
    }

    /** Converts a value set on this property to the property's type. */
    public Object convert(Object value) {
        return value;
    }

    /** A copy of this property, to be put into another (partial) type. */
    public DynamicProperty copy() {
        try {
            DynamicProperty copy = (DynamicProperty) getClass().getDeclaredConstructor().newInstance();
            copy.copyFrom(this);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void copyFrom(DynamicProperty other) {
        this.name = other.name;
        this.displayName = other.displayName;
        this.alias = other.alias;
        this.presetDefault = other.presetDefault;
    }

    protected static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        return value.toString();
    }

    protected static BigDecimal toDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    protected static Date toDate(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    @Override
    public String toString() {
        return name;
    }
}
