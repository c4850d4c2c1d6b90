// Stand-in for the host platform: reads the metadata files (metadata/<form>.json) of forms and entities.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;

/**
 * Loads form and entity descriptions from JSON resources under /metadata and keeps each parsed
 * Form by name for the life of the class. read builds a MainEntityType from "fields", applies
 * "defaults" and adds one EntryProp per key of "entries", whose row type always carries id and
 * seq. Each field spec is a type word, an optional ":entity" suffix and an optional caption after
 * the first space. Form hands out plug-in class names, columns and operations read straight from
 * the JSON.
 */
public final class Meta {

    /** One metadata file: the entity type and what the host does with the form. */
    public static final class Form {
        public final String name;
        public final MainEntityType type;
        public final JSONObject json;

        Form(String name, MainEntityType type, JSONObject json) {
            this.name = name;
            this.type = type;
            this.json = json;
        }

        public List<String> billPlugins() {
            return strings("billPlugins");
        }

        public List<String> listPlugins() {
            return strings("listPlugins");
        }

        public List<String> filterColumns() {
            return strings("filterColumns");
        }

        public List<String> listColumns() {
            return strings("listColumns");
        }

        /** The operation type of an operation key, or null when the form has no such operation. */
        public String operationType(String key) {
            JSONObject ops = json.getJSONObject("operations");
            Object op = ops == null ? null : ops.get(key);
            return op instanceof JSONObject ? ((JSONObject) op).getString("type") : (String) op;
        }

        /** The operation's attributes: a plain type ("save") or an object with "type" and more. */
        public Map<String, Object> operation(String key) {
            Object op = json.getJSONObject("operations").get(key);
            return op instanceof JSONObject ? (JSONObject) op : Collections.singletonMap("type", op);
        }

        public List<String> strings(String key) {
            return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
        }
    }

    private static final Map<String, MainEntityType> PAGE_TYPES = new ConcurrentHashMap<>();

    /** The model type of a list page: its own fields ("pageFields"), not the listed entity's. */
    public static MainEntityType pageType(Form form) {
        // Built once per form name from "pageFields" and then reused from the cache.
        return PAGE_TYPES.computeIfAbsent(form.name, name -> {
            MainEntityType type = new MainEntityType(name);
            addFields(type, form.json.getJSONObject("pageFields"));
            return type;
        });
    }

    private static final Map<String, Form> FORMS = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static boolean exists(String name) {
        return name != null && (FORMS.containsKey(name) || Meta.class.getResource(path(name)) != null);
    }

    /** The form's metadata; throws when no file describes it. */
    public static Form form(String name) {
        Form form = FORMS.get(name);
        if (form == null) {
            form = read(name);
            FORMS.put(name, form);
        }
        return form;
    }

    public static MainEntityType type(String name) {
        return exists(name) ? form(name).type : null;
    }

    private static String path(String name) {
        return "/metadata/" + name + ".json";
    }

    private static Form read(String name) {
        try (InputStream in = Meta.class.getResourceAsStream(path(name))) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form or entity \"" + name + "\"");
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(name);
            type.setAlias(json.getString("alias") == null ? "t_" + name : json.getString("alias"));
            addFields(type, json.getJSONObject("fields"));
            JSONObject defaults = json.getJSONObject("defaults");
            if (defaults != null) {
                defaults.forEach((field, value) -> type.getProperty(field).setDefaultValue(value));
            }
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String entryKey : entries.keySet()) {
                    DynamicObjectType entryType = new DynamicObjectType(entryKey);
                    entryType.setParent(type);
                    entryType.addProperty(new LongProp().named("id", null));
                    entryType.addProperty(new IntegerProp().named("seq", null));
                    addFields(entryType, entries.getJSONObject(entryKey).getJSONObject("fields"));
                    EntryProp entry = new EntryProp();
                    entry.setName(entryKey);
                    entry.setDynamicCollectionItemPropertyType(entryType);
                    type.addProperty(entry);
                }
            }
            return new Form(name, type, json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (type.getProperty("id") == null) {
            type.addProperty(new LongProp().named("id", null));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // For example "basedata:bos_org Company" gives kind "basedata:bos_org" and caption
            // "Company", so property makes a BasedataProp whose base entity is bos_org; a spec
            // with no space has a null caption.
            String spec = field.getValue().toString().trim();
            int space = spec.indexOf(' ');
            String kind = space < 0 ? spec : spec.substring(0, space);
            String caption = space < 0 ? null : spec.substring(space + 1).trim();
            type.addProperty(property(field.getKey(), kind).named(field.getKey(), caption));
        }
    }

    /** Makes the property of a field type: text, decimal, int, long, boolean, date, basedata:entity ... */
    public static DynamicProperty property(String name, String kind) {
        String entity = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "text":
                return new TextProp();
            case "mulilang":
                return new MuliLangTextProp();
            case "decimal":
                return new DecimalProp();
            case "int":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "createdate":
                return new CreateDateProp();
            case "modifydate":
                return new ModifyDateProp();
            case "combo":
                return new ComboProp();
            case "mulcombo":
                return new MulComboProp();
            case "user":
                UserProp user = new UserProp();
                user.setBaseEntityId("bos_user");
                return user;
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(entity);
                return itemClass;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(entity);
                return basedata;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(entity);
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new LongProp().named("id", null));
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(entity);
                rowType.addProperty(ref.named("fbasedataid", null));
                mul.setDynamicCollectionItemPropertyType(rowType);
                return mul;
            default:
                throw new IllegalArgumentException("Unknown field type \"" + kind + "\" of " + name);
        }
    }
}
