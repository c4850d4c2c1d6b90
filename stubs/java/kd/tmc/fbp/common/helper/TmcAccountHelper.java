// Replacement for the vendor library: bank accounts an org may use.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TmcAccountHelper {

    /** A new filter on bd_accountbanks: the accounts of the org. */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgId);
    }
}
