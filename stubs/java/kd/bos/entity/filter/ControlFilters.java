// Stand-in for the host platform: the current filter state of a list: common filters and fast filters by field.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, ControlFilter> filters = new HashMap<>();
    private final Map<String, ControlFilter> fastFilters = new HashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? null : filter.getValue();
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ControlFilter(values));
    }

    public List<Object> getFastFilter(String fieldName) {
        ControlFilter filter = fastFilters.get(fieldName);
        return filter == null ? null : filter.getValue();
    }

    public void setFastFilter(String fieldName, List<Object> values) {
        fastFilters.put(fieldName, new ControlFilter(values));
    }
}
