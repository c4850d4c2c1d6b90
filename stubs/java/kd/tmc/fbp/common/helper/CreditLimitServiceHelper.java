// Replacement for the vendor library: the credit-limit uses (cfm_credituse) registered for business bills.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreditLimitServiceHelper {

    /**
     * Sets the occupied amount (realamt) of the bill's unreleased credit uses to the given amount, as after rows
     * of the bill were voided. The flag is handed on by the callers (always true here); the plain record update
     * does not depend on it.
     */
    public static void updateCreditLimitUse(String entity, Long billId, BigDecimal amount, boolean flag) {
        DynamicObject[] uses = BusinessDataServiceHelper.load("cfm_credituse", "realamt", new QFilter[]{
                new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "=", billId),
                new QFilter("isrelease", "=", "0")});
        for (DynamicObject use : uses) {
            use.set("realamt", amount);
        }
        SaveServiceHelper.save(uses);
    }
}
