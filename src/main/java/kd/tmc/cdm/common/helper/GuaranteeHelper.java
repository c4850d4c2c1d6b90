/*
 * Checks drafts (cdm_receivablebill) before a guarantee or a release and returns the reasons as
 * one text, one line per failing draft. Both checks load through the same query, narrowed by an
 * extra filter. An opKey of "guarantee" means guaranteeing; any other key is treated as a release.
 */
package kd.tmc.cdm.common.helper;

import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 票据担保/解除担保校验
 */
public final class GuaranteeHelper {

    private static final String GUARANTEE = "guarantee";

    private GuaranteeHelper() {
    }

    /**
     * Why the drafts of the receive/pay type cannot take the operation: a guarantee needs audited drafts held as
     * registered; a release needs guaranteed drafts. Empty when all pass.
     */
    public static String validatedGuaranteeTrade(Set<Object> draftIds, String rpType, String opKey) {
        StringJoiner message = new StringJoiner("\r\n");
        // Drafts of another receive/pay type, and ids that are not stored, are never loaded, so
        // they raise no message.
        for (DynamicObject draft : load(draftIds, new QFilter("rptype", "=", rpType))) {
            String billNo = draft.getString("billno");
            // The audit check comes first. An unaudited draft gets only this message, and the
            // operation-specific rules below are not checked for it.
            if (!BillStatusEnum.AUDIT.getValue().equals(draft.getString("billstatus"))) {
                message.add(String.format(ResManager.loadKDString("%s：未审核的票据不能担保或解除担保。", "GuaranteeHelper_0",
                        "tmc-cdm-common"), billNo));
            } else if (GUARANTEE.equals(opKey) && !DraftBillStatusEnum.REGISTERED.getValue().equals(draft.getString("draftbillstatus"))) {
                message.add(String.format(ResManager.loadKDString("%s：只有已登记的票据才能担保。", "GuaranteeHelper_1",
                        "tmc-cdm-common"), billNo));
            } else if (!GUARANTEE.equals(opKey) && !draft.getBoolean("isguarantee")) {
                message.add(String.format(ResManager.loadKDString("%s：票据未担保，不能解除担保。", "GuaranteeHelper_2",
                        "tmc-cdm-common"), billNo));
            }
        }
        return message.toString();
    }

    /** Why drafts cannot be guaranteed again: their guarantee is not released yet. Empty when all pass. */
    public static String validatedIsReleaseGuaranteeBill(Set<Object> draftIds, String opKey) {
        StringJoiner message = new StringJoiner("\r\n");
        // Only a guarantee can be blocked here. For any other key no query runs and the result is
        // empty.
        if (GUARANTEE.equals(opKey)) {
            for (DynamicObject draft : load(draftIds, new QFilter("isguarantee", "=", true))) {
                message.add(String.format(ResManager.loadKDString("%s：票据已担保且未解除担保，不能再次担保。", "GuaranteeHelper_3",
                        "tmc-cdm-common"), draft.getString("billno")));
            }
        }
        return message.toString();
    }

    private static DynamicObject[] load(Set<Object> draftIds, QFilter filter) {
        // The id filter and the extra filter both apply, so only drafts matching both are
        // returned.
        return BusinessDataServiceHelper.load("cdm_receivablebill", "billno,billstatus,draftbillstatus,isguarantee",
                new QFilter[]{new QFilter("id", "in", draftIds), filter});
    }
}
