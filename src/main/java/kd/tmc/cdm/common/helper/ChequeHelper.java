package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 实物票据（支票、纸票）号码方法
 */
public final class ChequeHelper {

    private ChequeHelper() {
    }

    /**
     * The lowest blank paper number (cdm_actualchequef7) of the drawer account in the currency, or null. Only
     * paper draft types (billmedium "1") take their numbers from the paper stock.
     */
    public static Object getMinChequeNoBy(String draftBillTypeId, long drawerAccountId, long currencyId) {
        DynamicObject draftBillType = BusinessDataServiceHelper.loadSingle(draftBillTypeId, "cdm_draftbilltype");
        // An unknown draft type, or one not on paper, has no number to take from the stock.
        if (draftBillType == null || !"1".equals(draftBillType.getString("billmedium"))) {
            return null;
        }
        // Sorting by billno makes the first row the lowest number among blank cheques of that
        // account and currency.
        DynamicObject[] cheques = BusinessDataServiceHelper.load("cdm_actualchequef7", "id,billno", new QFilter[]{
                new QFilter("chequestatus", "=", "blank"), new QFilter("accountbank", "=", drawerAccountId),
                new QFilter("currency", "=", currencyId)}, "billno");
        // Returns the cheque record's pk, not its number text.
        return cheques.length == 0 ? null : cheques[0].getPkValue();
    }
}
