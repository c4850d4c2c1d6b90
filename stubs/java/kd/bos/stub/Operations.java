// Stand-in for the host platform: the standard work of operations, by the type their metadata gives.
package kd.bos.stub;

import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {

    private Operations() {
    }

    /** The type of an operation of a form, or null when the form has none of that key. */
    public static String type(String entity, String operateKey) {
        return Meta.exists(entity) ? Meta.form(entity).operationType(operateKey) : null;
    }

    /**
     * Runs the operation's work on the objects: save stores them; submit/unsubmit/audit/unaudit set billstatus
     * B/A/C/B and store them; delete removes them; enable/disable set enable; a handler does its own work;
     * push converts them by the operation's rule and stores the targets; donothing, refresh and the view-only types
     * change no data. An object the work reported an error for is not among the successful ones.
     */
    public static OperationResult execute(String entity, String operateKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        String type = type(entity, operateKey);
        if (type == null) {
            throw new IllegalArgumentException("Form \"" + entity + "\" has no operation \"" + operateKey + "\"");
        }
        switch (type) {
            case "save":
                objs = saveAll(objs, null, null);
                break;
            case "submit":
                objs = saveAll(objs, "billstatus", "B");
                break;
            case "unsubmit":
                objs = saveAll(objs, "billstatus", "A");
                break;
            case "audit":
                objs = saveAll(objs, "billstatus", "C");
                break;
            case "unaudit":
                objs = saveAll(objs, "billstatus", "B");
                break;
            case "enable":
                objs = saveAll(objs, "enable", "1");
                break;
            case "disable":
                objs = saveAll(objs, "enable", "0");
                break;
            case "delete":
                for (DynamicObject obj : objs) {
                    Store.delete(entity, obj.getPkValue());
                }
                break;
            case "push":
                for (DynamicObject target : Convert.push(String.valueOf(Meta.form(entity).operation(operateKey).get("rule")),
                        objs, option)) {
                    Store.save(target);
                }
                break;
            case "handler":
                handler(entity, operateKey).execute(operateKey, objs, option == null ? OperateOption.create() : option, result);
                break;
            default:
                break;
        }
        for (DynamicObject obj : objs) {
            boolean failed = result.getAllErrorInfo().stream()
                    .anyMatch(error -> Objects.equals(Store.normalizeId(error.getPkValue()), Store.normalizeId(obj.getPkValue())));
            if (!failed && !result.getSuccessPkIds().contains(obj.getPkValue())) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            if (obj.containsProperty("billno")) {
                result.getBillNos().putIfAbsent(obj.getPkValue(), obj.getString("billno"));
            }
        }
        result.setBillCount(objs.length);
        return result;
    }

    private static DynamicObject[] saveAll(DynamicObject[] objs, String field, String value) {
        for (DynamicObject obj : objs) {
            if (field != null && obj.containsProperty(field)) {
                obj.set(field, value);
            }
            Store.save(obj);
        }
        return objs;
    }

    private static OperationHandler handler(String entity, String operateKey) {
        Object name = Meta.form(entity).operation(operateKey).get("handler");
        try {
            return (OperationHandler) Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No handler " + name + " for " + entity + "." + operateKey, e);
        }
    }
}
