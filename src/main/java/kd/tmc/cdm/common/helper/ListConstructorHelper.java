/*
 * Builds the list-picker parameters for choosing a payee account. Each public method names the
 * entity to list and a filter for one owner, and picker turns that into a modal lookup list
 * (bos_listf7).
 */
package kd.tmc.cdm.common.helper;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcAccountHelper;

/**
 * 收款人账户选择列表的参数
 */
public final class ListConstructorHelper {

    private ListConstructorHelper() {
    }

    /** The bank rows (entry_bank) of a supplier. */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        return picker("bd_supplier", new QFilter("id", "=", supplierId));
    }

    /** The bank rows (entry_bank) of a customer. */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return picker("bd_customer", new QFilter("id", "=", customerId));
    }

    /** The bank accounts (bd_accountbanks) of an org. */
    public static ListShowParameter getAccountbanksInfoShowParameter(Object orgId) {
        // The org id is parsed from its text, so it must be numeric. The org filter itself comes
        // from TmcAccountHelper.
        return picker("bd_accountbanks", TmcAccountHelper.getAccountBankFilterByOrg(Long.parseLong(orgId.toString())));
    }

    /** The payee accounts (er_payeer) of a user. */
    public static ListShowParameter getPayeerInfoShowParameter(Object userId) {
        return picker("er_payeer", new QFilter("payer", "=", userId));
    }

    private static ListShowParameter picker(String entity, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The filter is added to the list's existing filters rather than replacing them.
        parameter.getListFilterParameter().getQFilters().add(filter);
        return parameter;
    }
}
