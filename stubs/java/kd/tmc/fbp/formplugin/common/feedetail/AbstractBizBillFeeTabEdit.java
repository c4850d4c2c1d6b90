// Replacement for the vendor library: base of the fee tab of business bills: names the bill's amount and currency fields, which a new fee row (feedetail) takes.
package kd.tmc.fbp.formplugin.common.feedetail;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.RowDataEntity;

public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn {

    /** The bill's amount field: key and caption. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The bill's currency field: key and caption. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if ("feedetail".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                row.getDataEntity().set("bizamount", getModel().getValue(getBizBillFeeAmtFieldProp().getLeft()));
                row.getDataEntity().set("bizcurrency", getModel().getValue(getBizBillCurrencyFieldProp().getLeft()));
            }
        }
    }
}
