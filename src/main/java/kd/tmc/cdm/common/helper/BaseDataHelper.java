package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 供应商、客户与内部组织的基础资料方法
 */
public final class BaseDataHelper {

    private BaseDataHelper() {
    }

    /** The internal org (bos_org) a supplier or customer stands for, or null. */
    public static DynamicObject getInternalOrg(DynamicObject supplierOrCustomer) {
        // Reloads under the object's own entity name, so the same call serves suppliers and
        // customers. Gives null when the object is not stored.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(supplierOrCustomer.getPkValue(),
                supplierOrCustomer.getDataEntityType().getName(), "internal_company");
        return stored == null ? null : stored.getDynamicObject("internal_company");
    }

    /** Whether the org is an internal company: a supplier or customer stands for it. */
    public static boolean isInternalOrg(DynamicObject org) {
        // A null org is not internal, and no query is made.
        if (org == null) {
            return false;
        }
        QFilter[] filters = new QFilter[]{new QFilter("internal_company", "=", org.getPkValue())};
        // Suppliers are checked first. Customers are queried only when no supplier names the org.
        return QueryServiceHelper.exists("bd_supplier", filters) || QueryServiceHelper.exists("bd_customer", filters);
    }

    /** Refuses, with a KDBizException, a supplier or customer that the org may not use. */
    public static void checkCustomerOrSupplyAuth(String bizKey, String entityNumber, long receiverId, long orgId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", receiverId),
                BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId)};
        if (!QueryServiceHelper.exists(entityNumber, filters)) {
            // Any entity number other than bd_supplier gets the customer message.
            throw new KDBizException("bd_supplier".equals(entityNumber) ? "该组织无权使用此供应商。" : "该组织无权使用此客户。");
        }
    }
}
