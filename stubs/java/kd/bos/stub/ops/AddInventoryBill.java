// Stand-in for the host platform: the server operations "addchequedata" (cheque inventory range dialog) and
// "addinventorydata" (draft inventory range dialog): each creates its inventory bill from the dialog's org, currency,
// account and dates and returns the new bill's id under "inventoryBillId".
package kd.bos.stub.ops;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.OperationHandler;

public class AddInventoryBill implements OperationHandler {

    @Override
    public void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        boolean cheque = "addchequedata".equals(operateKey);
        DynamicObject range = dataEntities[0];
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(cheque ? "cdm_chequeinventory" : "cdm_businessnventory");
        bill.set("company", range.getDynamicObject("org"));
        bill.set("currency", range.getDynamicObject("currency"));
        bill.set("bankaccount", range.getDynamicObject("bankaccount"));
        bill.set("isbybankaccount", range.getBoolean("isbybankaccount"));
        bill.set("bizdate", range.getDate("datdate"));
        bill.set("inventorydate", range.getDate("inventorydate"));
        long id = DB.genGlobalLongId();
        bill.set("id", id);
        bill.set("billno", (cheque ? "CI-" : "BI-") + id);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        result.getBillNos().put("inventoryBillId", String.valueOf(id));
    }
}
