package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收票据按收款通知规则（cdm_recbill_noticerule）适配认领通知
 */
public final class RecBillAutoClaimNoticeHelper {

    /** One clause of a rule condition: field path, compare operator, value ('text' or number). */
    private static final Pattern CLAUSE = Pattern.compile("([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|like)\\s*(.+)",
            Pattern.CASE_INSENSITIVE);

    private RecBillAutoClaimNoticeHelper() {
    }

    /** The notice rule entry that fits the receivable bill for the handle scheme; null when none fits. */
    public static DynamicObject getClaimInfoByNoticeRule(long recBillId, String handleScheme) {
        return findRuleEntry("cdm_recbill_noticerule", "cdm_receivablebill", recBillId, handleScheme);
    }

    /**
     * The notice targets of a rule entry whose group is the dynamic representative ("D"): the users the entry names
     * and the creator of the bill.
     */
    public static Map<String, Object> getNoticeObjectExt(Map<String, Object> data) {
        // A missing entry or a blank tag leaves no stored users, so only the bill's creator is
        // notified.
        DynamicObject entry = QueryServiceHelper.queryOne("cdm_recbill_noticerule", "rule_entity.e_savenotifi_TAG",
                new QFilter[]{new QFilter("rule_entity.id", "=", data.get("ruleentryid"))});
        String tag = entry == null ? null : entry.getString("rule_entity.e_savenotifi_TAG");
        Map<String, Object> saved = StringUtils.isBlank(tag) ? new HashMap<>() : SerializationUtils.fromJsonString(tag, Map.class);
        // Works on a copy, so adding the creator never changes the list parsed from the tag.
        List<Object> userIds = saved.get("userids") == null ? new ArrayList<>() : new ArrayList<>((List<Object>) saved.get("userids"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(data.get("billid"), "cdm_receivablebill", "creator");
        // The creator is added once and skipped when the entry already names them. A missing bill
        // or creator leaves only the entry's users.
        if (bill != null && bill.getDynamicObject("creator") != null && !userIds.contains(bill.getDynamicObject("creator").getPkValue())) {
            userIds.add(bill.getDynamicObject("creator").getPkValue());
        }
        // The other target kinds are always present as empty lists, never as absent keys.
        Map<String, Object> targets = new HashMap<>(4);
        targets.put("userids", userIds);
        targets.put("usergroupids", new ArrayList<>());
        targets.put("orgids", new ArrayList<>());
        targets.put("roleids", new ArrayList<>());
        return targets;
    }

    /**
     * The first entry (rule_entity, in order) of a rule of the bill's company (header company or an org_entry row)
     * with the handle scheme and whose condition (e_datafilter_TAG) the bill meets; null when none.
     */
    static DynamicObject findRuleEntry(String ruleEntity, String billEntity, long billId, String handleScheme) {
        // Only the company is loaded. A bill that is gone or has no company fits no rule.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billEntity, "company");
        if (bill == null || bill.getDynamicObject("company") == null) {
            return null;
        }
        Object companyId = bill.getDynamicObject("company").getPkValue();
        // A rule serves a company when the company is its own or appears in one of its org_entry
        // rows.
        QFilter orgFilter = new QFilter("company", "=", companyId).or(new QFilter("org_entry.u_org", "=", companyId));
        DynamicObject[] rules = BusinessDataServiceHelper.load(ruleEntity, "rule_entity.e_datafilter_TAG,"
                + "rule_entity.e_handlescheme,rule_entity.e_savenotifi_TAG,rule_entity.e_noticegroup,rule_entity.e_rulesname",
                new QFilter[]{orgFilter});
        // The first fitting entry is returned, so later rules and entries are not tried.
        for (DynamicObject rule : rules) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("rule_entity")) {
                // The scheme is checked first, so the condition query runs only for entries of
                // that scheme.
                if (StringUtils.equals(handleScheme, entry.getString("e_handlescheme"))
                        && meets(billEntity, billId, entry.getString("e_datafilter_TAG"))) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Whether the stored object meets a rule condition: the JSON of a CRCondition whose expression joins clauses
     * such as {@code draftbillstatus = 'registered'} or {@code amount > 1000} with "and". No condition: met.
     */
    static boolean meets(String entity, Object pk, String condition) {
        List<QFilter> filters = new ArrayList<>();
        // The id filter limits the check to this one object. With no clauses the check only asks
        // whether the object exists, so an object that is gone never meets even an empty
        // condition.
        filters.add(new QFilter("id", "=", pk));
        String expression = StringUtils.isBlank(condition) ? null
                : SerializationUtils.fromJsonString(condition, CRCondition.class).getExpression();
        if (StringUtils.isNotBlank(expression)) {
            // Clauses are joined only by "and", in any letter case, and every clause must hold.
            for (String clause : expression.trim().split("(?i)\\s+and\\s+")) {
                Matcher matcher = CLAUSE.matcher(clause.trim());
                // An unreadable clause throws rather than being skipped, so a bad condition stops
                // the whole check.
                if (!matcher.matches()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("规则条件无法识别：%s",
                            "RecBillAutoClaimNoticeHelper_0", "tmc-cdm-business"), clause));
                }
                String value = matcher.group(3).trim();
                // Quotes are stripped only when both ends have one, e.g. 'registered' ->
                // registered. A lone ' is kept, and numbers stay text, e.g. "1000".
                if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                // The operator is passed on as written, e.g. "<>" or "like".
                filters.add(new QFilter(matcher.group(1), matcher.group(2), value));
            }
        }
        return QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]));
    }
}
