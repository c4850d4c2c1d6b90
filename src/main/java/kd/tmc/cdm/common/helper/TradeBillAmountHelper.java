package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.BillMediumEnum;

/**
 * 票据交易单金额校验
 */
public final class TradeBillAmountHelper {

    private TradeBillAmountHelper() {
    }

    /**
     * Whether the discount interest of the trade bill agrees with its trial (no confirm needed): the interest paid by
     * the agreed payer and the own interest equal what the trial wrote (header, and each interest row when the rows
     * are edited). Paper drafts have no trial and always agree.
     */
    public static boolean notConfirmDisounctInterest(DynamicObject tradeBill) {
        DynamicObject draftType = tradeBill.getDynamicObject("drafttype");
        // A missing or non-electronic draft type has no trial, so it always agrees.
        if (draftType == null || !BillMediumEnum.ELECTRIC.getValue().equals(draftType.getString("billmedium"))) {
            return true;
        }
        // The header is compared first, and a mismatch there ends the check before any row is
        // read.
        if (!sameAmount(tradeBill, "payinterestamount", "payinteramount_bank")
                || !sameAmount(tradeBill, "alldiscountinterest", "owndiscountinterest")) {
            return false;
        }
        // Rows are compared only when the discount rows were edited. Otherwise the header alone
        // decides.
        if (tradeBill.getBoolean("iseditdiscountentry")) {
            for (DynamicObject row : tradeBill.getDynamicObjectCollection("discountentry")) {
                if (!sameAmount(row, "dis_payinterestamount", "dis_payinterest_bank")
                        || !sameAmount(row, "dis_interest", "dis_owninterest_bank")) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean sameAmount(DynamicObject obj, String actual, String trial) {
        // compareTo treats 1.0 and 1.00 as equal, where equals would not. Both amounts must be
        // non-null.
        return obj.getBigDecimal(actual).compareTo(obj.getBigDecimal(trial)) == 0;
    }
}
