// Stand-in for the host platform: pages the rows of a list: the list columns of the stored objects that pass the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class ListDataProvider {

    private String entityName;
    private List<String> columns = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Set by the host before the list pages rows. */
    public void setQuery(String entityName, List<String> columns, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.columns = columns;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Rows start .. start+limit-1; a column written "key:type" is a list-only column holding that type's default. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<String> real = new ArrayList<>();
        List<String[]> virtual = new ArrayList<>();
        for (String column : columns) {
            if (column.contains(":")) {
                virtual.add(column.split(":", 2));
            } else {
                real.add(column);
            }
        }
        if (!real.contains("id")) {
            real.add(0, "id");
        }
        DynamicObjectCollection queried = Store.query(entityName, String.join(",", real),
                filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectType type = queried.getDynamicObjectType();
        if (!virtual.isEmpty()) {
            DynamicObjectType rowType = new DynamicObjectType(entityName);
            for (IDataEntityProperty property : type.getProperties()) {
                rowType.addProperty(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).copy());
            }
            for (String[] column : virtual) {
                rowType.addProperty(Meta.property(column[0], column[1]).named(column[0], null));
            }
            type = rowType;
        }
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (int i = start; i < queried.size() && i - start < limit; i++) {
            DynamicObject row = queried.get(i);
            page.add(virtual.isEmpty() ? row : Store.copy(row, type, false));
        }
        return page;
    }
}
