// Stand-in for the host platform: a query condition, evaluated in memory against stored objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Joins a condition with AND; changes this filter and returns it. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins a condition with OR; changes this filter and returns it. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A new filter with this condition and the same joined ones, whose value changes apart. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.nests.addAll(nests);
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object meets this condition and the joined ones, read left to right. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rowContext) {
        boolean result = testSelf(obj, rowContext);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                result = result && other.test(obj, rowContext);
            } else {
                result = result || other.test(obj, rowContext);
            }
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> rowContext) {
        if ("ftlike".equals(cp) && String.valueOf(value).contains("#")) {
            // full-text form "field1,field2#text": the text in any of the fields the entity has (none: no restriction)
            String text = String.valueOf(value);
            boolean searched = false;
            for (String field : text.substring(0, text.indexOf('#')).split(",")) {
                String head = field.trim().split("\\.")[0];
                if (obj.getDataEntityType().getProperty(head) != null) {
                    searched = true;
                    if (new QFilter(field.trim(), "ftlike", text.substring(text.indexOf('#') + 1)).testSelf(obj, rowContext)) {
                        return true;
                    }
                }
            }
            return !searched;
        }
        for (Object candidate : Store.values(obj, property, rowContext)) {
            if (meets(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean meets(Object candidate) {
        switch (cp) {
            case "is null":
                return candidate == null;
            case "is not null":
                return candidate != null;
            case "=":
                return candidate != null && same(candidate, value);
            case "!=":
            case "<>":
                return candidate != null && !same(candidate, value);
            case ">":
                return candidate != null && Store.compare(candidate, plain(value)) > 0;
            case ">=":
                return candidate != null && Store.compare(candidate, plain(value)) >= 0;
            case "<":
                return candidate != null && Store.compare(candidate, plain(value)) < 0;
            case "<=":
                return candidate != null && Store.compare(candidate, plain(value)) <= 0;
            case "in":
                return candidate != null && values().stream().anyMatch(v -> same(candidate, v));
            case "not in":
                return candidate != null && values().stream().noneMatch(v -> same(candidate, v));
            case "like":
                return candidate != null && like(candidate.toString(), String.valueOf(value));
            case "ftlike":
                return candidate != null && candidate.toString().toLowerCase()
                        .contains(String.valueOf(value).replace("%", "").toLowerCase());
            default:
                throw new IllegalArgumentException("Unknown compare operator \"" + cp + "\"");
        }
    }

    private Collection<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object candidate, Object expected) {
        expected = plain(expected);
        return expected != null && Store.compare(candidate, expected) == 0;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
