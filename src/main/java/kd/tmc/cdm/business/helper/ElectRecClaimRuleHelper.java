package kd.tmc.cdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 电票待签收单据按电票通知规则（cdm_ele_notice_rule）适配认领通知
 */
public final class ElectRecClaimRuleHelper {

    private ElectRecClaimRuleHelper() {
    }

    /** The e-draft notice rule entry that fits the e-sign deal for the handle scheme; null when none fits. */
    public static DynamicObject getClaimInfoByNoticeRule(long signDealId, String handleScheme) {
        // Uses the same lookup as receivable bills. Only the rule entity and the bill entity
        // differ.
        return RecBillAutoClaimNoticeHelper.findRuleEntry("cdm_ele_notice_rule", "cdm_electronic_sign_deal",
                signDealId, handleScheme);
    }

    /** Clears the claim-notice number (signnoticebill) of the deals; throws when one of them is not stored. */
    public static void cancelWriteClaimNo(Object[] signDealIds) {
        DynamicObject[] deals = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "signnoticebill",
                new QFilter[]{new QFilter("id", "in", signDealIds)});
        // If any id matches no stored deal, the counts differ and nothing is cleared or saved.
        // Repeated ids also make the counts differ.
        if (deals.length != signDealIds.length) {
            throw new KDBizException(ResManager.loadKDString("待签收单据不存在，不能取消认领通知。",
                    "ElectRecClaimRuleHelper_0", "tmc-cdm-business"));
        }
        for (DynamicObject deal : deals) {
            deal.set("signnoticebill", "");
        }
        // All deals are saved in one call, after every number has been cleared.
        SaveServiceHelper.save(deals);
    }
}
