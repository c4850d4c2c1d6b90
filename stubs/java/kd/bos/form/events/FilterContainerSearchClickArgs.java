// Stand-in for the host platform: raised when the user searches in a list's filter panel.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return searchClickEvent.getCurrentCommonFilter();
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return searchClickEvent.getFilterValues().get("fastfilter");
    }

    /** The values chosen for a common filter field: one value as itself, several as a list; null when none. */
    public Object getFilterValue(String fieldName) {
        List<Object> values = values(fieldName);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.size() == 1 ? values.get(0) : values;
    }

    /** The common filter of a field as a condition, or null when it has no value. */
    public QFilter getQFilter(String fieldName) {
        List<Object> values = values(fieldName);
        if (values == null || values.isEmpty() || values.size() == 1 && "".equals(values.get(0))) {
            return null;
        }
        return values.size() == 1 ? new QFilter(fieldName, "=", values.get(0)) : new QFilter(fieldName, "in", values);
    }

    /** One full-text condition per fast filter item: "field1,field2#text", the text in any of its fields. */
    public List<QFilter> getFastQFilters() {
        List<QFilter> filters = new ArrayList<>();
        List<Map<String, List<Object>>> fast = getFastFilterValues();
        if (fast != null) {
            for (Map<String, List<Object>> item : fast) {
                StringJoiner fields = new StringJoiner(",");
                item.get("FieldName").forEach(field -> fields.add(field.toString()));
                filters.add(new QFilter("1", "ftlike", fields + "#" + item.get("Value").get(0)));
            }
        }
        return filters;
    }

    private List<Object> values(String fieldName) {
        List<Map<String, List<Object>>> common = searchClickEvent.getFilterValues().get("customfilter");
        if (common == null) {
            return null;
        }
        for (Map<String, List<Object>> item : common) {
            if (fieldName.equals(item.get("FieldName").get(0))) {
                return item.get("Value");
            }
        }
        return null;
    }
}
