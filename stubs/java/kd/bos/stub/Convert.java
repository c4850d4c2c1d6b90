// Stand-in for the host platform: the conversion (push) service. A rule file (metadata/<rule>.json) names the
// source and target entities, the target fields and the source paths they take ("mapping"), and the convert
// plug-ins ("plugins").
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Convert {

    private Convert() {
    }

    /**
     * Maps each source onto a new target as the rule says ("mapping": target field -> source path; "entryMapping":
     * target entry -> {"source": source entry, "mapping": ...}, one target row per source row), then runs
     * afterFieldMapping of the rule's plug-ins. Where header fields come from a source entry, each row of it gives
     * its own target. The targets are returned unsaved.
     */
    public static List<DynamicObject> push(String rule, DynamicObject[] sources, OperateOption option) {
        Meta.Form ruleForm = Meta.form(rule);
        JSONObject json = ruleForm.json;
        String target = json.getString("target");
        List<DynamicObject> targets = new ArrayList<>();
        List<ExtendedDataEntity> extended = new ArrayList<>();
        String byEntry = headerEntry(json.getString("source"), json.getJSONObject("mapping"));
        for (DynamicObject source : sources) {
            List<Map<String, DynamicObject>> headers = new ArrayList<>();
            if (byEntry == null) {
                headers.add(Collections.emptyMap());
            } else {
                source.getDynamicObjectCollection(byEntry).forEach(row -> headers.add(Collections.singletonMap(byEntry, row)));
            }
            for (Map<String, DynamicObject> header : headers) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(target);
                map(source, obj, json.getJSONObject("mapping"), header);
                JSONObject entries = json.getJSONObject("entryMapping");
                if (entries != null) {
                    for (String targetEntry : entries.keySet()) {
                        JSONObject entryRule = entries.getJSONObject(targetEntry);
                        String sourceEntry = entryRule.getString("source");
                        for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
                            DynamicObject row = obj.getDynamicObjectCollection(targetEntry).addNew();
                            map(source, row, entryRule.getJSONObject("mapping"), Collections.singletonMap(sourceEntry, sourceRow));
                        }
                    }
                }
                extended.add(new ExtendedDataEntity(obj));
                targets.add(obj);
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, extended);
        MainEntityType tgtType = Meta.type(target);
        for (String plugin : ruleForm.strings("plugins")) {
            AbstractConvertPlugIn convertPlugIn = create(plugin);
            convertPlugIn.initialize(tgtType, option == null ? OperateOption.create() : option);
            convertPlugIn.afterFieldMapping(new AfterFieldMappingEventArgs(set));
        }
        return targets;
    }

    /** The source entry the header fields are taken from (then each of its rows gives a target), or null. */
    private static String headerEntry(String source, JSONObject fields) {
        MainEntityType type = Meta.type(source);
        for (Object path : fields == null ? Collections.emptyList() : fields.values()) {
            String head = String.valueOf(path).split("\\.")[0];
            if (type != null && type.getProperty(head) instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    private static void map(DynamicObject source, DynamicObject target, JSONObject fields, Map<String, DynamicObject> rows) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            List<Object> values = Store.values(source, fields.getString(field), rows);
            target.set(field, values.isEmpty() ? null : values.get(0));
        }
    }

    private static AbstractConvertPlugIn create(String className) {
        try {
            return (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create convert plug-in " + className, e);
        }
    }
}
