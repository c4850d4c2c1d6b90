package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;

/**
 * 票据通用方法
 */
public final class DraftHelper {

    private DraftHelper() {
    }

    /** The id of the org's main (base) currency; 0 when it has none. Only the org's id is read. */
    public static long getMainCurrByOrg(DynamicObject org) {
        if (org == null) {
            return 0L;
        }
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
        if (isRec || drafts == null) {
            return "";
        }
        Set<Long> recDraftIds = drafts.stream()
                .filter(draft -> ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(draft.getString("rptype")))
                .map(draft -> draft.getLong("id")).collect(Collectors.toSet());
        if (recDraftIds.isEmpty()) {
            return "";
        }
        List<String> notReceived = new ArrayList<>();
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,draftbillno,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_isrefuse",
                new QFilter[]{new QFilter("id", "in", recDraftIds)});
        for (DynamicObject recBill : recBills) {
            boolean received = recBill.getDynamicObjectCollection("releatedcasbillentrys").stream()
                    .anyMatch(rel -> "cas_recbill".equals(rel.getString("rel_billtype")) && !rel.getBoolean("rel_isrefuse"));
            if (!received) {
                notReceived.add(recBill.getString("draftbillno"));
            }
        }
        if (notReceived.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("票据%s未做预收或暂收处理，请先收款后再引用。", "DraftHelper_0", "tmc-cdm-common"),
                String.join("、", notReceived));
    }

    /** Whether the draft type is a promissory note (本票). */
    public static boolean isPromissory(DynamicObject draftBillType) {
        return draftBillType != null
                && SettleMentTypeEnum.PROMISSORY.getValue().equals(draftBillType.getString("settlementtype"));
    }
}
