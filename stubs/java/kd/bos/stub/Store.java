// Stand-in for the host platform: the in-memory data store (entity -> rows) behind the data services.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    /** A reference to a stored object, loaded when the field is read. */
    public static final class Ref {
        final String entity;
        final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public Object getId() {
            return id;
        }
    }

    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, LinkedHashMap<Object, DynamicObject>> data = new HashMap<>();
    private static final Map<String, DynamicObjectType> PARTIAL_TYPES = new HashMap<>();

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store (tests start from a clean store). */
    public static synchronized void clear() {
        data = new HashMap<>();
    }

    /** A copy of the whole store, to roll back to. */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        data.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        data = snapshot;
    }

    public static Object normalizeId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Ref) {
            value = ((Ref) value).id;
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    public static DynamicObject resolve(Ref ref) {
        return load(ref.entity, ref.id);
    }

    private static Map<Object, DynamicObject> rows(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- load and save

    /** A full copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = rows(entity).get(normalizeId(pk));
        return stored == null ? null : copy(stored, stored.getDataEntityType(), false);
    }

    /** Stored objects of the entity that match all filters, copied into the given (partial) type. */
    public static synchronized List<DynamicObject> load(String entity, DynamicObjectType type, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(rows(entity).values())) {
            if (matches(stored, filters, Collections.emptyMap())) {
                result.add(copy(stored, type, false));
            }
        }
        return result;
    }

    /** All stored objects of the entity (the store's own copies: read only). */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(rows(entity).values());
    }

    /** Stores the object: a new one takes an id, entry rows take ids and seq; a partial object keeps the fields it lacks. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Object pk = normalizeId(obj.getPkValue());
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            pk = nextId();
            obj.set("id", pk);
        }
        assignEntryIds(obj);
        MainEntityType full = Meta.type(entity);
        DynamicObject stored = rows(entity).get(pk);
        DynamicObject snapshot;
        if (full == null || obj.getDataEntityType() == full) {
            snapshot = copy(obj, obj.getDataEntityType(), true);
        } else {
            snapshot = stored == null ? new DynamicObject(full) : copy(stored, full, true);
            merge(snapshot, obj);
        }
        rows(entity).put(pk, snapshot);
        obj.getDataEntityState().setFromDatabase(true);
    }

    /**
     * Writes the fields a partial object holds over the stored copy (of a loaded object, only the fields set since
     * it was loaded, so a stale value read before another save does not undo it); entry rows are matched by id.
     */
    private static void merge(DynamicObject target, DynamicObject part) {
        for (IDataEntityProperty property : part.getDataEntityType().getProperties()) {
            DynamicProperty targetProperty = target.getDataEntityType().getProperty(property.getName());
            if (targetProperty == null) {
                continue;
            }
            if (!(targetProperty instanceof EntryProp)) {
                if (!part.getDataEntityState().getFromDatabase() || property instanceof DynamicCollectionProperty
                        || part.getDataEntityState().isChanged(property.getName())) {
                    target.set(property.getName(), copyValue(part, property, targetProperty, true));
                }
                continue;
            }
            DynamicObjectType rowType = ((EntryProp) targetProperty).getDynamicCollectionItemPropertyType();
            Map<Object, DynamicObject> old = new HashMap<>();
            target.getDynamicObjectCollection(property.getName()).forEach(row -> old.put(row.getPkValue(), row));
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject partRow : part.getDynamicObjectCollection(property.getName())) {
                DynamicObject row = old.containsKey(partRow.getPkValue()) ? old.get(partRow.getPkValue()) : new DynamicObject(rowType);
                merge(row, partRow);
                rows.add(row);
            }
            target.set(property.getName(), rows);
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return rows(entity).remove(normalizeId(pk)) != null;
    }

    private static void assignEntryIds(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(property.getName());
                int seq = 1;
                for (DynamicObject row : entryRows) {
                    if (row.containsProperty("id") && row.getLong("id") == 0L) {
                        row.set("id", nextId());
                    }
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignEntryIds(row);
                }
            }
        }
    }

    /** Clears the ids of an object and of its entry rows, so that saving stores it as new. */
    public static void clearIds(DynamicObject obj) {
        if (obj.containsProperty("id")) {
            obj.set("id", 0L);
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                obj.getDynamicObjectCollection(property.getName()).forEach(Store::clearIds);
            }
        }
    }

    /** Copies an object into the given type (same names); references become Refs when asRefs is set. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean asRefs) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (src.containsProperty(property.getName())) {
                copy.set(property.getName(), copyValue(src, src.getDataEntityType().getProperty(property.getName()),
                        (DynamicProperty) property, asRefs));
            }
        }
        copy.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase() || !asRefs);
        copy.getDataEntityState().clearChanged();
        return copy;
    }

    private static Object copyValue(DynamicObject src, IDataEntityProperty srcProperty, DynamicProperty target, boolean asRefs) {
        String name = srcProperty.getName();
        if (target instanceof DynamicCollectionProperty) {
            DynamicObjectType rowType = ((DynamicCollectionProperty) target).getDynamicCollectionItemPropertyType();
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                rows.add(copy(row, rowType, asRefs));
            }
            return rows;
        }
        Object raw = src.getRaw(name);
        if (target instanceof BasedataProp && raw instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) raw;
            return asRefs ? new Ref(ref.getDataEntityType().getName(), normalizeId(ref.getPkValue())) : ref;
        }
        return raw;
    }

    /** The type of objects loaded with only the selected fields (id always). */
    public static synchronized DynamicObjectType partialType(String entity, String selectFields) {
        MainEntityType full = Meta.type(entity);
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.trim().equals("*")) {
            return full;
        }
        String key = entity + "|" + selectFields.replace(" ", "");
        DynamicObjectType known = PARTIAL_TYPES.get(key);
        if (known != null) {
            return known;
        }
        Map<String, List<String>> wanted = new LinkedHashMap<>();
        wanted.put("id", new ArrayList<>());
        for (String field : selectFields.split(",")) {
            String path = field.trim();
            if (path.isEmpty()) {
                continue;
            }
            String entry = entryHolding(full, path.contains(".") ? path.substring(0, path.indexOf('.')) : path);
            if (entry != null) {
                path = entry + "." + path;
            }
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            List<String> rest = wanted.computeIfAbsent(head, k -> new ArrayList<>());
            if (dot >= 0) {
                rest.add(path.substring(dot + 1));
            } else {
                rest.add("*");
            }
        }
        MainEntityType type = new MainEntityType(entity);
        type.setAlias(full.getAlias());
        for (Map.Entry<String, List<String>> field : wanted.entrySet()) {
            DynamicProperty property = full.getProperty(field.getKey());
            if (property == null) {
                throw new IllegalArgumentException("No field \"" + field.getKey() + "\" on " + entity);
            }
            DynamicProperty copy = property.copy();
            if (property instanceof EntryProp && !field.getValue().contains("*")) {
                DynamicObjectType rows = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DynamicObjectType partRows = new DynamicObjectType(rows.getName());
                partRows.setParent(type);
                partRows.addProperty(rows.getProperty("id").copy());
                partRows.addProperty(rows.getProperty("seq").copy());
                for (String sub : field.getValue()) {
                    String subHead = sub.contains(".") ? sub.substring(0, sub.indexOf('.')) : sub;
                    if (partRows.getProperty(subHead) == null && rows.getProperty(subHead) != null) {
                        partRows.addProperty(rows.getProperty(subHead).copy());
                    }
                }
                ((EntryProp) copy).setDynamicCollectionItemPropertyType(partRows);
            }
            type.addProperty(copy);
        }
        PARTIAL_TYPES.put(key, type);
        return type;
    }

    /** The entry whose rows hold a field named without its entry (as "bankaccount" for "entry_bank.bankaccount"), or null. */
    private static String entryHolding(MainEntityType type, String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return property.getName();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- paths and filters

    /** Whether the object passes every filter; entry rows named in rowContext stand for their entry. */
    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> rowContext) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(obj, rowContext)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The values a path reaches from an object: through basedata (loaded from the store), multi-basedata and
     * entries (every row unless rowContext fixes one). An empty basedata reads as id 0, as the database holds it.
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rowContext) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.trim().split("\\."), 0, rowContext, out);
        return out;
    }

    private static void walk(Object current, String[] parts, int index, Map<String, DynamicObject> rowContext, List<Object> out) {
        if (index == parts.length) {
            out.add(current instanceof DynamicObject ? normalizeId(((DynamicObject) current).getPkValue()) : current);
            return;
        }
        if (current == null) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        String part = parts[index];
        DynamicProperty property = obj.getDataEntityType().getProperty(part);
        if (property == null) {
            if (obj.containsProperty(part)) {
                walk(obj.get(part), parts, index + 1, rowContext, out);
                return;
            }
            throw new IllegalArgumentException("No field \"" + part + "\" on " + obj.getDataEntityType().getName());
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObject fixed = rowContext.get(part);
            if (fixed != null && property instanceof EntryProp) {
                walk(fixed, parts, index + 1, rowContext, out);
                return;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(part);
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (property instanceof MulBasedataProp) {
                    walk(row.get("fbasedataid"), parts, index + 1 < parts.length && "fbasedataid".equals(parts[index + 1])
                            ? index + 2 : index + 1, rowContext, out);
                } else {
                    walk(row, parts, index + 1, rowContext, out);
                }
            }
            return;
        }
        if (property instanceof BasedataProp) {
            Object raw = obj.getRaw(part);
            boolean wantsId = index + 1 == parts.length || index + 2 == parts.length && "id".equals(parts[index + 1]);
            if (wantsId) {
                Object id = normalizeId(raw);
                out.add(id == null ? 0L : id);
                return;
            }
            walk(obj.get(part), parts, index + 1, rowContext, out);
            return;
        }
        walk(obj.get(part), parts, index + 1, rowContext, out);
    }

    // ---------------------------------------------------------------- flat queries

    /**
     * Flat rows of the selected fields (keys as written), one per entry row when an entry field is selected; a
     * multi-basedata field selected whole keeps its rows (fbasedataid).
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType full = Meta.type(entity);
        if (full == null) {
            throw new IllegalArgumentException("No metadata for entity \"" + entity + "\"");
        }
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        String rowEntry = null;
        for (String field : fields) {
            DynamicProperty head = full.getProperty(field.contains(".") ? field.substring(0, field.indexOf('.')) : field);
            if (head instanceof EntryProp) {
                rowEntry = head.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields) {
            if (rowType.getProperty(field) == null) {
                rowType.addProperty(leaf(full, field).named(field, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject stored : new ArrayList<>(rows(entity).values())) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (rowEntry != null) {
                entryRows.addAll(stored.getDynamicObjectCollection(rowEntry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> context = entryRow == null ? Collections.emptyMap()
                        : Collections.singletonMap(rowEntry, entryRow);
                if (!matches(stored, filters, context)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String field : fields) {
                    List<Object> found = entryRow == null && field.startsWith(rowEntry + ".") ? Collections.singletonList(null)
                            : values(stored, field, context);
                    if (rowType.getProperty(field) instanceof MulBasedataProp) {
                        found.stream().filter(id -> id != null)
                                .forEach(id -> row.getDynamicObjectCollection(field).addNew().set("fbasedataid", id));
                    } else {
                        row.set(field, found.isEmpty() ? null : found.get(0));
                    }
                }
                result.add(row);
            }
        }
        sort(result, orderBy);
        return result;
    }

    private static DynamicProperty leaf(MainEntityType type, String path) {
        DynamicObjectType current = type;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            DynamicProperty property = current.getProperty(parts[i]);
            if (property == null) {
                throw new IllegalArgumentException("No field \"" + path + "\" on " + type.getName());
            }
            if (i == parts.length - 1) {
                return property instanceof BasedataProp || property instanceof EntryProp ? new LongProp() : property.copy();
            }
            if (property instanceof BasedataProp) {
                if (i + 1 == parts.length - 1 && "id".equals(parts[i + 1])) {
                    return new LongProp();
                }
                current = Meta.type(((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof MulBasedataProp) {
                if ("fbasedataid".equals(parts[i + 1]) && i + 1 == parts.length - 1) {
                    return new LongProp();
                }
                current = Meta.type(((MulBasedataProp) property).getBaseEntityId());
                if ("fbasedataid".equals(parts[i + 1])) {
                    i++;
                }
            } else {
                current = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            }
        }
        throw new IllegalArgumentException(path);
    }

    /** Sorts rows by an order text such as "billno desc, id". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = (a, b) -> compare(values(a, field, Collections.emptyMap()).get(0),
                    values(b, field, Collections.emptyMap()).get(0));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    /** Compares two stored values: numbers by value, dates by time, the rest as text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && !(a instanceof String && b instanceof String)) {
            return x.compareTo(y);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The number a value stands for (booleans as 1/0), or null. */
    public static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String || value instanceof Character) {
            String text = value.toString().trim();
            if (text.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(text);
            }
        }
        return null;
    }

    static Collection<Object> ids(Collection<?> values) {
        List<Object> ids = new ArrayList<>();
        values.forEach(v -> ids.add(normalizeId(v)));
        return ids;
    }
}
