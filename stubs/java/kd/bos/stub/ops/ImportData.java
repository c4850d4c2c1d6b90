// Stand-in for the host platform: "importdata" of the bank-draft list reads the import parameters the list cached
// for the user and stores the bank-draft bill of that org, account, date and business type (its rows would come
// from the imported file, which this stand-in has none of).
package kd.bos.stub.ops;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.OperationHandler;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.util.DateUtils;

public class ImportData implements OperationHandler {

    @Override
    public void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        Map<?, ?> params = TmcAppCache.get("cdm", "inventory", "bankdraftparam")
                .get("importparam_" + RequestContext.get().getUserId(), Map.class);
        if (params == null) {
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(null, "没有导入参数。", null));
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cdm_bankdrafts");
        bill.set("org", params.get("orgid"));
        bill.set("bankaccount", params.get("bankaccid"));
        bill.set("datadate", DateUtils.stringToDate((String) params.get("datadate"), "yyyy-MM-dd"));
        bill.set("biztype", params.get("biztype"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        result.getSuccessPkIds().add(bill.getPkValue());
    }
}
