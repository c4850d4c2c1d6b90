package kd.tmc.cdm.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 票据交易单通用方法
 */
public final class TradeBillHelper {

    private TradeBillHelper() {
    }

    /**
     * The sub-ticket ranges traded: for each entry of the trade bills whose draft is one of the drafts and which records
     * a range (subbillstartflag > 0), key "tradeBillId_draftBillId", value the entry row (subbillquantity,
     * subbillstartflag, subbillendflag, subbillrange).
     */
    public static Map<String, DynamicObject> getTradeBillIdAndSubBillMap(Set<Long> draftBillIds, Set<Long> tradeBillIds) {
        Map<String, DynamicObject> subBills = new HashMap<>(16);
        DynamicObject[] tradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill",
                "id,entrys.draftbill,entrys.subbillquantity,entrys.subbillstartflag,entrys.subbillendflag,entrys.subbillrange",
                new QFilter[]{new QFilter("id", "in", tradeBillIds)});
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                // Entries without a range (subbillstartflag 0 or less) and entries without a draft
                // are skipped.
                if (draft != null && draftBillIds.contains(draft.getLong("id")) && entry.getLong("subbillstartflag") > 0) {
                    // Key example: trade bill 10, draft 20 gives "10_20". A draft appearing twice
                    // in one trade bill keeps only its later entry.
                    subBills.put(tradeBill.getLong("id") + "_" + draft.getLong("id"), entry);
                }
            }
        }
        return subBills;
    }
}
