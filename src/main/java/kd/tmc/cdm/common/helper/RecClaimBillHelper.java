package kd.tmc.cdm.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;

/**
 * 收款认领通知单删除后的反写
 */
public final class RecClaimBillHelper {

    private RecClaimBillHelper() {
    }

    /**
     * Clears the claim-notice numbers written back after the claim-center bills are deleted: on the receivable bills
     * (their numbers in recClaimNos), on the receivable bills made from the e-sign deals (numbers in signClaimNos) and
     * on the deals. Throws when a receivable bill or deal is not stored, so that the caller rolls back.
     */
    public static void cancelWriteClaimNo(Object[] recBillIds, Object[] signDealIds, Set<String> recClaimNos, Set<String> signClaimNos) {
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "claimnoticebillno",
                new QFilter[]{new QFilter("id", "in", recBillIds)});
        // Duplicate ids count once. A missing bill throws before any claim number is changed.
        if (recBills.length != new HashSet<>(Arrays.asList(recBillIds)).size()) {
            throw new KDBizException(ResManager.loadKDString("应收票据不存在，不能取消认领通知。", "RecClaimBillHelper_0",
                    "tmc-cdm-common"));
        }
        // Bills made from the deals are matched both by sourcebillid and by holding one of
        // signClaimNos, so a bill holding another notice number is not loaded.
        DynamicObject[] fromDeals = BusinessDataServiceHelper.load("cdm_receivablebill", "claimnoticebillno",
                new QFilter[]{new QFilter("sourcebillid", "in", signDealIds), new QFilter("claimnoticebillno", "in", signClaimNos)});
        for (DynamicObject bill : recBills) {
            // Only numbers of the deleted notices are cleared. A bill holding another notice
            // number keeps it.
            if (recClaimNos.contains(bill.getString("claimnoticebillno"))) {
                bill.set("claimnoticebillno", "");
            }
        }
        for (DynamicObject bill : fromDeals) {
            bill.set("claimnoticebillno", "");
        }
        // Both receivable saves run before the deals are cleared.
        SaveServiceHelper.save(recBills);
        SaveServiceHelper.save(fromDeals);
        // Without deals there is nothing to write back on them.
        if (signDealIds.length > 0) {
            ElectRecClaimRuleHelper.cancelWriteClaimNo(signDealIds);
        }
    }
}
