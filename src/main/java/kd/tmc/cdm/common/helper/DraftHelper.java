package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 票据通用方法
 */
public final class DraftHelper {

    private DraftHelper() {
    }

    /** The id of the org's main (base) currency; 0 when it has none. Only the org's id is read. */
    public static long getMainCurrByOrg(DynamicObject org) {
        // Callers get 0 both for a null org and for an org without a base currency.
        if (org == null) {
            return 0L;
        }
        // The org is reloaded by pk, so the passed object need not have basecurrency loaded.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org", "basecurrency");
        if (stored == null || stored.getDynamicObject("basecurrency") == null) {
            return 0L;
        }
        return stored.getDynamicObject("basecurrency").getLong("id");
    }

    /**
     * The drafts that must be received first (预收/暂收) and are not: receivable drafts (rptype receivebill) of the rows
     * whose receivable bill has no cashier receipt (cas_recbill) linked and not refused. Empty when all are received
     * or when a receipt (isRec) refers to them.
     */
    public static String getNeedPreRecButNotRec(DynamicObjectCollection drafts, boolean isRec) {
        // When the referring bill is itself a receipt, no prior receipt is required.
        if (isRec || drafts == null) {
            return "";
        }
        // Only receivable drafts need a prior receipt. Payable rows are ignored.
        Set<Long> recDraftIds = drafts.stream()
                .filter(draft -> ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(draft.getString("rptype")))
                .map(draft -> draft.getLong("id")).collect(Collectors.toSet());
        if (recDraftIds.isEmpty()) {
            return "";
        }
        List<String> notReceived = new ArrayList<>();
        // The draft ids are looked up as cdm_receivablebill ids.
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,draftbillno,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_isrefuse",
                new QFilter[]{new QFilter("id", "in", recDraftIds)});
        for (DynamicObject recBill : recBills) {
            // Only a non-refused link to a cas_recbill counts as received. A refused link, or a
            // link to any other bill type, leaves the draft unreceived.
            boolean received = recBill.getDynamicObjectCollection("releatedcasbillentrys").stream()
                    .anyMatch(rel -> "cas_recbill".equals(rel.getString("rel_billtype")) && !rel.getBoolean("rel_isrefuse"));
            if (!received) {
                notReceived.add(recBill.getString("draftbillno"));
            }
        }
        if (notReceived.isEmpty()) {
            return "";
        }
        // The unreceived draft numbers are joined with 、 into one message.
        return String.format(ResManager.loadKDString("票据%s未做预收或暂收处理，请先收款后再引用。", "DraftHelper_0", "tmc-cdm-common"),
                String.join("、", notReceived));
    }

    /** Whether the draft type is a promissory note (本票). */
    public static boolean isPromissory(DynamicObject draftBillType) {
        return draftBillType != null
                && SettleMentTypeEnum.PROMISSORY.getValue().equals(draftBillType.getString("settlementtype"));
    }

    /** The drafts that a received cashier receipt (cas_recbill, status 已收款 "D") carries, as keys. */
    public static Map<Long, Boolean> existsRecBillByBatch(Object[] recBillIds) {
        // Only drafts that were found get an entry. A missing key means no received receipt, never
        // Boolean.FALSE.
        Map<Long, Boolean> exists = new HashMap<>();
        Set<Long> ids = new HashSet<>();
        // Ids may be Long or numeric String and are parsed through their text. Other text throws
        // NumberFormatException.
        for (Object id : recBillIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        for (Long draftId : draftsOnCasBills("cas_recbill", ids, new QFilter("billstatus", "=", "D")).keySet()) {
            exists.put(draftId, Boolean.TRUE);
        }
        return exists;
    }

    /**
     * Whether the drafts may be returned (退回): every one audited and held as registered; an e-draft (electag) only
     * when eleAllowed, since e-drafts are returned through the bank.
     */
    public static boolean isRefund(Object[] ids, boolean eleAllowed) {
        // Ids that are not stored simply do not load, so only the drafts found are checked.
        DynamicObject[] drafts = BusinessDataServiceHelper.load("cdm_receivablebill", "billstatus,draftbillstatus,electag",
                new QFilter[]{new QFilter("id", "in", ids)});
        // When no draft is found, the result is not refundable.
        if (drafts.length == 0) {
            return false;
        }
        for (DynamicObject draft : drafts) {
            // A single failing draft makes the whole batch non-refundable.
            if (!BillStatusEnum.AUDIT.getValue().equals(draft.getString("billstatus"))
                    || !DraftBillStatusEnum.REGISTERED.getValue().equals(draft.getString("draftbillstatus"))
                    || draft.getBoolean("electag") && !eleAllowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cashier bills (cas_paybill or cas_recbill) that carry drafts of the receive/pay type; fills param to show
     * them as a list in a new tab.
     */
    public static Set<Long> getCasBillId(Object[] draftIds, String rpType, String casEntity, ListShowParameter param) {
        Set<Long> ids = new HashSet<>();
        for (Object id : draftIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        Set<Long> casBillIds = new HashSet<>();
        // The rpType filter applies to the drafts carried by the cashier bill, so bills that carry
        // the drafts only under another type are left out.
        for (Set<Long> casIds : draftsOnCasBills(casEntity, ids, new QFilter("draftbill.rptype", "=", rpType)).values()) {
            casBillIds.addAll(casIds);
        }
        // bos_list with billFormId casEntity shows the cashier bills in their standard list,
        // restricted to the ids found.
        param.setFormId("bos_list");
        param.setBillFormId(casEntity);
        param.getListFilterParameter().setFilter(new QFilter("id", "in", casBillIds));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return casBillIds;
    }

    /** Rough discount interest: amount x rate% x discount days / interest days of a year (360 when not set). */
    public static BigDecimal calRoughlyInterest(DynamicObject discountApply) {
        // An interestday of 0 or less falls back to 360.
        int yearDays = discountApply.getInt("interestday") > 0 ? discountApply.getInt("interestday") : 360;
        // Example: 100000 × 3 × 90 / (100 × 360) = 750.00. Dividing by 100 × yearDays in one step
        // rounds only once, to 2 places HALF_UP.
        return discountApply.getBigDecimal("amount").multiply(discountApply.getBigDecimal("rate"))
                .multiply(BigDecimal.valueOf(discountApply.getInt("discountdays")))
                .divide(BigDecimal.valueOf(100L * yearDays), 2, RoundingMode.HALF_UP);
    }

    /** Discount amount: amount less the rough interest and the bank charge. */
    public static BigDecimal calDiscAmt(DynamicObject discountApply) {
        // Example: 100000 − 750.00 − 20.00 = 99230.00. Read roughlyinterest after it has been set
        // from calRoughlyInterest.
        return discountApply.getBigDecimal("amount").subtract(discountApply.getBigDecimal("roughlyinterest"))
                .subtract(discountApply.getBigDecimal("bankcharge")).setScale(2, RoundingMode.HALF_UP);
    }

    /** Draft id -> ids of the cashier bills of the entity that carry it (draftbill), among the given drafts. */
    private static Map<Long, Set<Long>> draftsOnCasBills(String casEntity, Set<Long> draftIds, QFilter filter) {
        Map<Long, Set<Long>> casBills = new HashMap<>();
        // The query returns every bill carrying any of the drafts, together with its other drafts,
        // hence the contains check on each row.
        DynamicObject[] bills = BusinessDataServiceHelper.load(casEntity, "draftbill",
                new QFilter[]{new QFilter("draftbill.fbasedataid", "in", draftIds), filter});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("draftbill")) {
                if (draftIds.contains(row.getLong("fbasedataid"))) {
                    // A draft on several bills maps to all of their ids.
                    casBills.computeIfAbsent(row.getLong("fbasedataid"), k -> new HashSet<>()).add(bill.getLong("id"));
                }
            }
        }
        return casBills;
    }
}
