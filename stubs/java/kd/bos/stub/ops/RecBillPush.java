// Stand-in for the host platform: the cashier's push of receivable drafts into receipts (pushandsaverecbill): a draft
// that a receipt already carries is refused; the others are converted by the operation's rule, take the receipt
// values of the option (e_receivingtype, e_payer, ... into the receipt's field of the name without "e_") and are saved.
package kd.bos.stub.ops;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Convert;
import kd.bos.stub.Meta;
import kd.bos.stub.OperationHandler;
import kd.bos.stub.Store;

public class RecBillPush implements OperationHandler {

    @Override
    public void execute(String operateKey, DynamicObject[] sources, OperateOption option, OperationResult result) {
        for (DynamicObject source : sources) {
            if (QueryServiceHelper.exists("cas_recbill", new QFilter[]{new QFilter("draftbill.fbasedataid", "=", source.getPkValue())})) {
                result.addErrorInfo(new OperateErrorInfo(source.getPkValue(), "票据已关联收款单，不能再生成收款单。", "生成收款单"));
                continue;
            }
            String rule = (String) Meta.form(source.getDataEntityType().getName()).operation(operateKey).get("rule");
            DynamicObject rec = Convert.push(rule, new DynamicObject[]{source}, option).get(0);
            for (Map.Entry<String, String> variable : option.getVariables().entrySet()) {
                String field = variable.getKey().startsWith("e_") ? variable.getKey().substring(2) : null;
                if (field != null && rec.getDataEntityType().getProperty(field) != null) {
                    rec.set(field, variable.getValue());
                }
            }
            rec.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", source.getPkValue());
            Store.save(rec);
        }
    }
}
