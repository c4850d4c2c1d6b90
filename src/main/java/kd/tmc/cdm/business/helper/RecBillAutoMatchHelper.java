/*
 * Pairs receivable bills with receipts that carry no draft yet. autoMatch walks the bills in the
 * given order and loads each bill's company rules and the free receipts. It then asks findRec for
 * each rule entry. findRec filters by the entry's conditions through
 * RecBillAutoClaimNoticeHelper.meets and checks each match-plan row with rowMatches, which reads
 * both sides through value. A match is written to both records at once, one save each, and the
 * receipt id is remembered for the rest of the call. So an earlier bill can take a receipt that a
 * later bill would also fit.
 */
package kd.tmc.cdm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.MatchPlanEnum;
import kd.tmc.cdm.common.enums.RecTypeEnum;

/**
 * 应收票据按匹配规则（cdm_recbill_matchrule）匹配收款单
 */
public final class RecBillAutoMatchHelper {

    /**
     * Milliseconds in a day. DIFF rows divide the time gap by it, so partial days are truncated:
     * 36 hours counts as 1 day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private RecBillAutoMatchHelper() {
    }

    /**
     * Matches each receivable bill with a receipt (cas_recbill) that carries no draft yet, by the rule entries
     * (matchentity, in order) of the rules of the bill's company: the bill meets the entry's detail condition, the
     * receipt its business condition, and both meet every row of its match plan. A matched receipt takes the bill as
     * its draft; the bill is marked as linked by rule. Returns bill id -> receipt number of the matched bills.
     */
    public static Map<Long, String> autoMatch(List<Long> recBillIds) {
        Map<Long, String> matched = new LinkedHashMap<>();
        // Receipts matched earlier in this call. findRec skips them, so one receipt takes at most
        // one bill per call.
        Set<Object> usedRecIds = new HashSet<>();
        for (Long billId : recBillIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "cdm_receivablebill", "company,rectype,rulename");
            // A bill that is not stored, or has no company, is skipped and gets no entry in the
            // result.
            if (bill == null || bill.getDynamicObject("company") == null) {
                continue;
            }
            Object companyId = bill.getDynamicObject("company").getPkValue();
            DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_matchrule", "name,matchentity.e_matchplan_real_TAG,"
                    + "matchentity.detailcondition_real_TAG,matchentity.bizcondition_real_TAG",
                    new QFilter[]{new QFilter("company", "=", companyId).or(new QFilter("org_entry.u_org", "=", companyId))});
            DynamicObject[] freeRecs = BusinessDataServiceHelper.load("cas_recbill", "billno,draftbill",
                    new QFilter[]{QFilter.isNull("draftbill.fbasedataid")});
            DynamicObject rec = null;
            DynamicObject rule = null;
            // Stops at the first rule, in load order, that has a matching entry. The inner break
            // stops at that rule's first matching entry.
            for (int i = 0; i < rules.length && rec == null; i++) {
                for (DynamicObject entry : rules[i].getDynamicObjectCollection("matchentity")) {
                    rec = findRec(billId, entry, freeRecs, usedRecIds);
                    if (rec != null) {
                        rule = rules[i];
                        break;
                    }
                }
            }
            if (rec != null) {
                // Appends the bill as a new draftbill row of the receipt. The receipt is saved
                // before the bill's rectype and rulename are changed.
                rec.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", billId);
                SaveServiceHelper.save(new DynamicObject[]{rec});
                bill.set("rectype", RecTypeEnum.RULE_MATCH.getValue());
                bill.set("rulename", rule.getString("name"));
                SaveServiceHelper.save(new DynamicObject[]{bill});
                usedRecIds.add(rec.getPkValue());
                matched.put(billId, rec.getString("billno"));
            }
        }
        return matched;
    }

    private static DynamicObject findRec(Long billId, DynamicObject entry, DynamicObject[] freeRecs, Set<Object> usedRecIds) {
        // When the bill fails the entry's detail condition, the entry matches no receipt and no
        // receipt is checked for it.
        if (!RecBillAutoClaimNoticeHelper.meets("cdm_receivablebill", billId, entry.getString("detailcondition_real_TAG"))) {
            return null;
        }
        String plan = entry.getString("e_matchplan_real_TAG");
        List<Map<String, Object>> rows = StringUtils.isBlank(plan) ? null : SerializationUtils.fromJsonString(plan, List.class);
        for (DynamicObject rec : freeRecs) {
            if (usedRecIds.contains(rec.getPkValue())
                    || !RecBillAutoClaimNoticeHelper.meets("cas_recbill", rec.getPkValue(), entry.getString("bizcondition_real_TAG"))) {
                continue;
            }
            // A blank or empty plan matches nothing. The loop stops at the first row that fails.
            boolean all = rows != null && !rows.isEmpty();
            for (int i = 0; all && i < rows.size(); i++) {
                all = rowMatches(rows.get(i), value("cdm_receivablebill", billId, (String) rows.get(i).get("recbillfields")),
                        value("cas_recbill", rec.getPkValue(), (String) rows.get(i).get("bizfields")));
            }
            if (all) {
                return rec;
            }
        }
        return null;
    }

    /**
     * One plan row: equals, differs by fewer than num days, or one side contains the other (like: bill contains
     * receipt, likeright: receipt contains bill, likeboth: either). An empty side matches only when isnullmatch (the
     * bill side is empty) or isallnullmatch (both are empty) allows it.
     */
    private static boolean rowMatches(Map<String, Object> row, Object left, Object right) {
        boolean leftEmpty = left == null || "".equals(left.toString().trim());
        boolean rightEmpty = right == null || "".equals(right.toString().trim());
        if (leftEmpty || rightEmpty) {
            // The && parts bind first: both sides empty with isallnullmatch, or the left side
            // empty with isnullmatch. A right side that is empty alone never matches, and a
            // missing flag counts as false.
            return leftEmpty && rightEmpty && Boolean.TRUE.equals(row.get("isallnullmatch"))
                    || leftEmpty && Boolean.TRUE.equals(row.get("isnullmatch"));
        }
        String relation = (String) row.get("relation");
        String l = left.toString();
        String r = right.toString();
        if (MatchPlanEnum.DIFF.getValue().equals(relation)) {
            // Expects both values to be Dates. Example: with a 3-day gap and num 3, the test is 3
            // < 3, so no match; with num 4 it matches.
            long days = Math.abs(((Date) left).getTime() - ((Date) right).getTime()) / DAY;
            return days < Long.parseLong(String.valueOf(row.get("num")));
        } else if (MatchPlanEnum.LIKE.getValue().equals(relation)) {
            return l.contains(r);
        } else if (MatchPlanEnum.LIKERIGHT.getValue().equals(relation)) {
            return r.contains(l);
        } else if (MatchPlanEnum.LIKEBOTH.getValue().equals(relation)) {
            return l.contains(r) || r.contains(l);
        }
        // Numbers compare by BigDecimal value, so 10 and 10.00 match where string equality would
        // not.
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(l).compareTo(new BigDecimal(r)) == 0;
        }
        return l.equals(r);
    }

    private static Object value(String entity, Object pk, String path) {
        // Reads one field path of one record. A missing record gives null, which rowMatches treats
        // as empty.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, path, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.isEmpty() ? null : rows.get(0).get(path);
    }
}
