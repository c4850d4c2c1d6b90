// Stand-in for the host platform: the confirm-drawing operation of payable drafts: marks the drafts handed to it as
// traded (draftbilltranstatus success) and stores them; with the option "ischekrepeat" a draft number already held by
// another payable draft is refused.
package kd.bos.stub.ops;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.OperationHandler;
import kd.bos.stub.Store;

public class PayableDrawBillSave implements OperationHandler {

    @Override
    public void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        boolean checkRepeat = "true".equals(option.getVariableValue("ischekrepeat", "false"));
        for (DynamicObject bill : dataEntities) {
            String draftBillNo = bill.getString("draftbillno");
            if (checkRepeat && draftBillNo != null && !draftBillNo.isEmpty() && QueryServiceHelper.exists("cdm_payablebill",
                    new QFilter[]{new QFilter("draftbillno", "=", draftBillNo), new QFilter("id", "!=", bill.getPkValue())})) {
                result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(),
                        String.format("票据号码%s已存在。", draftBillNo), "确认出票"));
                continue;
            }
            bill.set("draftbilltranstatus", "success");
            Store.save(bill);
        }
    }
}
