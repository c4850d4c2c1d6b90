// Replacement for the vendor library: base of the treasury bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    /** The pks of the rows chosen in the bill list; when none is chosen a tip asks for one and the list is empty. */
    protected List<Long> getSelectedIdList() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "AbstractTmcListPlugin_0",
                    "tmc-fbp-formplugin"));
        }
        for (ListSelectedRow row : selectedRows) {
            idList.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }
        return idList;
    }

    /** The entity of the list's bill form. */
    public String getDataEntityName() {
        return ((IListView) getView()).getBillFormId();
    }
}
