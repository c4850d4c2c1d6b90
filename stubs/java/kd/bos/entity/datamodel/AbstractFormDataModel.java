// Stand-in for the host platform: the data model of a form over one data entity; raises change events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.RowDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Store;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private IDataModelListener listener;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListener(IDataModelListener listener) {
        this.listener = listener;
    }

    /** Replaces the data entity (new or loaded); no change events. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores includeEntry because it keeps every entry row in the one data entity. On
     * the platform, passing true makes the returned object carry the entry rows as well.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    private DynamicProperty property(String key) {
        DynamicProperty property = type.findProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("No field \"" + key + "\" on " + type.getName());
        }
        return property;
    }

    /** The entry a field belongs to, or null for a header field. */
    private String entryOf(DynamicProperty property) {
        DynamicObjectType parent = property.getParent();
        return parent == type ? null : parent.getName();
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(property(key));
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(property(key));
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(property(key));
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty property = property(key);
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException("No row " + row + " for field \"" + key + "\"");
        }
        Object oldValue = holder.get(key);
        if (oldValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection old = (DynamicObjectCollection) oldValue;
            oldValue = new DynamicObjectCollection(old.getDynamicObjectType(), null, new ArrayList<>(old));
        }
        if (property instanceof MulBasedataProp) {
            setMulBasedata(holder, (MulBasedataProp) property, value);
        } else {
            if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                Object id = Store.normalizeId(value);
                value = id == null || Long.valueOf(0L).equals(id) ? null
                        : Store.load(((BasedataProp) property).getBaseEntityId(holder), id);
            }
            holder.set(key, value);
        }
        Object newValue = holder.get(key);
        if (!same(oldValue, newValue)) {
            dataChanged = true;
            if (listener != null) {
                ChangeData change = new ChangeData(holder, entryOf(property) == null ? 0 : row, oldValue, newValue);
                listener.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{change}));
            }
        }
    }

    private void setMulBasedata(DynamicObject holder, MulBasedataProp property, Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
            }
        } else if (value instanceof Object[]) {
            ids.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Iterable) {
            ((Iterable<?>) value).forEach(ids::add);
        } else if (value != null) {
            ids.add(value);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), holder);
        for (Object id : ids) {
            DynamicObject ref = id instanceof DynamicObject ? (DynamicObject) id : Store.load(property.getBaseEntityId(), id);
            if (ref != null) {
                rows.addNew().set("fbasedataid", ref);
            }
        }
        holder.set(property.getName(), new ArrayList<>(rows));
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(comparable(a), comparable(b));
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return Store.normalizeId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        }
        return value == null ? null : value.toString();
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(Store.normalizeId(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row)));
        return ids;
    }

    private EntryProp entryProp(String entryKey) {
        DynamicProperty property = type.getProperty(entryKey);
        if (!(property instanceof EntryProp)) {
            throw new IllegalArgumentException("No entry \"" + entryKey + "\" on " + type.getName());
        }
        return (EntryProp) property;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        entryProp(entryKey);
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return batchCreateNewEntryRow(entryKey, new TableValueSetter(), count);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        return batchCreateNewEntryRow(entryKey, values, values.getCount());
    }

    private int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> value : values.getRow(i).entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
            dataChanged = true;
            if (listener != null) {
                listener.afterAddRow(new AfterAddRowEventArgs(entryProp(entryKey), added));
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        dataChanged = true;
        if (listener != null) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(entryProp(entryKey), rows));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        if (listener != null) {
            listener.afterDeleteEntry(new AfterDeleteEntryEventArgs(entryProp(entryKey)));
        }
    }

    /** Drops entry rows that hold no value but their defaults. */
    public void forceClearNoDataRow() {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObject blank = new DynamicObject(((EntryProp) property).getDynamicCollectionItemPropertyType());
                getEntryEntity(property.getName()).removeIf(row -> {
                    for (IDataEntityProperty field : row.getDataEntityType().getProperties()) {
                        String name = field.getName();
                        if (!"id".equals(name) && !"seq".equals(name) && !same(row.get(name), blank.get(name))) {
                            return false;
                        }
                    }
                    return true;
                });
            }
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    /**
     * This stub leaves the body empty. The platform's model uses this call to write its current
     * data into the form's page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }
}
