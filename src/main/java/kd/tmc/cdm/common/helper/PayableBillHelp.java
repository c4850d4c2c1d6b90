package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 票据收款方所属组织
 */
public final class PayableBillHelp {

    private PayableBillHelp() {
    }

    /** The org that receives the draft of a payable bill (its receiver); null when the receiver is not an org. */
    public static Object getCompanyIdByRec(DynamicObject payableBill) {
        // The receiver may be an org, a supplier or a customer. Any other type, or none, gives
        // null.
        return orgOf(payableBill.getDynamicObject("receiver"));
    }

    /** The org of the endorsee (beendorsor) of a trade bill; null when the endorsee is not an org. */
    public static Object getCompanyIdByBeen(DynamicObject tradeBill) {
        return orgOf(tradeBill.getDynamicObject("beendorsor"));
    }

    /** An org itself, or the internal org (internal_company) of a supplier or customer. */
    private static Object orgOf(DynamicObject party) {
        if (party == null) {
            return null;
        }
        // The kind of party is decided by its entity name, not by its fields.
        String entity = party.getDataEntityType().getName();
        if ("bos_org".equals(entity)) {
            return party.getPkValue();
        }
        if ("bd_supplier".equals(entity) || "bd_customer".equals(entity)) {
            // A supplier or customer without an internal company is outside the group, so there is
            // no org.
            DynamicObject internalOrg = party.getDynamicObject("internal_company");
            return internalOrg == null ? null : internalOrg.getPkValue();
        }
        return null;
    }
}
