/*
 * Stand-in for the host platform: runs an entity operation on records given by key or as objects.
 * Operations: save (writes the records, see BusinessDataWriter; the option variable
 * bos_save_appendentryrows=true only appends entry rows), delete, submit / unsubmit / audit /
 * unaudit on "billstatus" (A saved, B submitted, C audited) and enable / disable on "enable"
 * ("1" / "0"). The host's rules: save is refused for an audited bill, delete for a bill that is not
 * saved (A), submit needs A, unsubmit and audit need B, unaudit needs C (and goes back to A),
 * enable/disable refuse a record already in that state; a key with no record is refused. Each
 * refusal is an error info (title: the record's number, or its key) in the OperationResult. With
 * the option variable strictvalidation=true one refusal stops the whole run; otherwise the other
 * records go on. The operation plug-ins that the entity's metadata names for the operation are
 * made (and given the options) before the run, which is one transaction; after it they get
 * afterExecuteOperationTransaction with the records done.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class OperationServiceHelper {

    private static final String BILL_STATUS = "billstatus";
    private static final String ENABLE = "enable";

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject[] found = BusinessDataReader.load(new Object[]{pk}, type, true);
            if (found.length == 0) {
                result.addErrorInfo(new OperateErrorInfo(String.valueOf(pk),
                        String.format("数据不存在，可能已经被删除（主键：%s）。", pk)));
            } else {
                objects.add(found[0]);
            }
        }
        return run(operationKey, type, objects, result, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject obj : dataEntities == null ? new DynamicObject[0] : dataEntities) {
            if (obj != null) {
                objects.add(obj);
            }
        }
        return run(operationKey, type, objects, new OperationResult(), option);
    }

    private static OperationResult run(String operationKey, MainEntityType type, List<DynamicObject> objects,
                                       OperationResult result, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        String key = operationKey == null ? "" : operationKey;
        // Only these eight operation keys are accepted in this stub; the host platform runs
        // whatever operations the entity's metadata defines, including custom ones, so any other
        // key is refused here as if the entity lacked it.
        if (!isKnown(key)) {
            result.setSuccess(false);
            result.setMessage(String.format("实体“%1$s”没有操作“%2$s”。", type.getName(), operationKey));
            return result;
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject obj : objects) {
            String error = validate(key, type, obj);
            if (error == null) {
                valid.add(obj);
            } else {
                result.addErrorInfo(new OperateErrorInfo(title(obj), error));
            }
        }
        boolean strict = "true".equalsIgnoreCase(opt.getVariableValue("strictvalidation"));
        if (!result.getAllErrorOrValidateInfo().isEmpty() && (strict || valid.isEmpty())) {
            finish(result);
            return result;
        }
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(key, type, opt);
        try (TXHandle tx = TX.required()) {
            try {
                execute(key, type, valid, opt);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject obj : valid) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (!valid.isEmpty()) {
            // The args are built empty here, and afterExecuteOperationTransaction is the only
            // plug-in event raised. The host platform passes the operated records in these args
            // and also raises the earlier plug-in events, such as onAddValidators,
            // beforeExecuteOperationTransaction and endOperationTransaction.
            AfterOperationArgs args = new AfterOperationArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(args);
            }
        }
        finish(result);
        return result;
    }

    private static boolean isKnown(String key) {
        switch (key) {
            case "save":
            case "delete":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                return true;
            default:
                return false;
        }
    }

    /** The reason the operation is refused for the record, or null. */
    private static String validate(String key, MainEntityType type, DynamicObject obj) {
        switch (key) {
            case "save": {
                String stored = storedValue(type, obj, BILL_STATUS);
                return "C".equals(stored) ? "单据已审核，不能保存。" : null;
            }
            case "delete": {
                if (BusinessDataReader.load(new Object[]{obj.getPkValue()}, type, false).length == 0) {
                    return "数据不存在，可能已经被删除。";
                }
                String stored = storedValue(type, obj, BILL_STATUS);
                return stored != null && !"A".equals(stored) ? "只有暂存状态的单据才能删除。" : null;
            }
            case "submit":
                return checkStatus(type, obj, BILL_STATUS, "A", "只有暂存状态的单据才能提交。");
            case "unsubmit":
                return checkStatus(type, obj, BILL_STATUS, "B", "只有已提交状态的单据才能撤销提交。");
            case "audit":
                return checkStatus(type, obj, BILL_STATUS, "B", "只有已提交状态的单据才能审核。");
            case "unaudit":
                return checkStatus(type, obj, BILL_STATUS, "C", "只有已审核状态的单据才能反审核。");
            case "enable":
                return checkEnable(type, obj, false, "数据已是可用状态，不需要启用。");
            case "disable":
                return checkEnable(type, obj, true, "数据已是禁用状态，不需要禁用。");
            default:
                return null;
        }
    }

    private static String checkStatus(MainEntityType type, DynamicObject obj, String field, String required, String message) {
        if (type.getProperty(field) == null) {
            return String.format("实体“%s”没有单据状态字段，不支持该操作。", type.getName());
        }
        if (BusinessDataReader.load(new Object[]{obj.getPkValue()}, type, false).length == 0) {
            return "数据不存在，请先保存。";
        }
        return required.equals(storedValue(type, obj, field)) ? null : message;
    }

    private static String checkEnable(MainEntityType type, DynamicObject obj, boolean enabledRequired, String message) {
        if (type.getProperty(ENABLE) == null) {
            return String.format("实体“%s”没有使用状态字段，不支持该操作。", type.getName());
        }
        DynamicObject[] stored = BusinessDataReader.load(new Object[]{obj.getPkValue()}, type, false);
        if (stored.length == 0) {
            return "数据不存在，请先保存。";
        }
        return stored[0].getBoolean(ENABLE) == enabledRequired ? null : message;
    }

    /** The stored value of a field (as text) of the record; null when the entity or record has none. */
    private static String storedValue(MainEntityType type, DynamicObject obj, String field) {
        if (type.getProperty(field) == null || isEmptyKey(obj.getPkValue())) {
            return null;
        }
        DynamicObject[] stored = BusinessDataReader.load(new Object[]{obj.getPkValue()}, type, false);
        return stored.length == 0 ? null : stored[0].getString(field);
    }

    private static void execute(String key, MainEntityType type, List<DynamicObject> objects, OperateOption option) {
        if (objects.isEmpty()) {
            return;
        }
        switch (key) {
            case "save":
                BusinessDataWriter.save(objects.toArray(new DynamicObject[0]),
                        "true".equalsIgnoreCase(option.getVariableValue("bos_save_appendentryrows")));
                break;
            case "delete": {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject obj : objects) {
                    pks.add(obj.getPkValue());
                }
                BusinessDataWriter.delete(type, pks);
                break;
            }
            case "submit":
                setField(type, objects, BILL_STATUS, "B");
                break;
            case "unsubmit":
            case "unaudit":
                setField(type, objects, BILL_STATUS, "A");
                break;
            case "audit":
                setField(type, objects, BILL_STATUS, "C");
                break;
            case "enable":
                setField(type, objects, ENABLE, "1");
                break;
            case "disable":
                setField(type, objects, ENABLE, "0");
                break;
            default:
                break;
        }
    }

    private static void setField(MainEntityType type, List<DynamicObject> objects, String field, Object value) {
        DynamicProperty property = type.getProperty(field);
        for (DynamicObject obj : objects) {
            BusinessDataWriter.update(type, obj.getPkValue(), property, value);
            if (obj.getDataEntityType().getProperty(field) != null) {
                obj.set(field, value);
            }
        }
    }

    /** One instance of each plug-in class the metadata names for the operation, given the options. */
    private static List<AbstractOperationServicePlugIn> createPlugIns(String key, MainEntityType type, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : type.getOperationPlugIns(key)) {
            AbstractOperationServicePlugIn plugIn;
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class<?> cls = Class.forName(className, true, cl != null ? cl : OperationServiceHelper.class.getClassLoader());
                plugIn = (AbstractOperationServicePlugIn) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot create the operation plug-in " + className + " of "
                        + type.getName() + "." + key + ": " + e, e);
            }
            plugIn.setOperateOption(option);
            plugIns.add(plugIn);
        }
        return plugIns;
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || pk.toString().trim().isEmpty();
    }

    private static String title(DynamicObject obj) {
        if (obj.getDataEntityType().getProperty("number") != null) {
            String number = obj.getString("number");
            if (number != null && !number.isEmpty()) {
                return number;
            }
        }
        return String.valueOf(obj.getPkValue());
    }

    private static void finish(OperationResult result) {
        if (result.getAllErrorOrValidateInfo().isEmpty()) {
            return;
        }
        result.setSuccess(false);
        StringBuilder sb = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(info -> {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            sb.append(info.getTitle()).append(' ').append(info.getMessage());
        });
        result.setMessage(sb.toString());
    }
}
