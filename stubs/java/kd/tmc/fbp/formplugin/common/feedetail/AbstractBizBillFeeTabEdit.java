// Replacement for the vendor library: base of the fee tab of business bills: names the bill's amount and currency fields.
package kd.tmc.fbp.formplugin.common.feedetail;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn {

    /** The bill's amount field: key and caption. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The bill's currency field: key and caption. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();
}
