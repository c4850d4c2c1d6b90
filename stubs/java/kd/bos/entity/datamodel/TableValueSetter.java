// Stand-in for the host platform: values of several new entry rows, field by field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field (after the fields given before it) with its value for each row. */
    public void addField(String field, Object... values) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        columns.put(field, new ArrayList<>(Arrays.asList(values)));
    }

    /** Adds a row of values for the fields in the order they were given (at construction, then addField). */
    public void addRow(Object... values) {
        rows.add(values);
    }

    public int getCount() {
        int count = rows.size();
        for (List<Object> values : columns.values()) {
            count = Math.max(count, values.size());
        }
        return count;
    }

    /** The values of one row, by field. */
    public Map<String, Object> getRow(int index) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (index < rows.size()) {
            for (int i = 0; i < fields.size() && i < rows.get(index).length; i++) {
                row.put(fields.get(i), rows.get(index)[i]);
            }
        }
        columns.forEach((field, values) -> {
            if (index < values.size()) {
                row.put(field, values.get(index));
            }
        });
        return row;
    }
}
