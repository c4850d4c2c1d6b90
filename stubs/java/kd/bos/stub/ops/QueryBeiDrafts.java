// Stand-in for the host platform: "querybeidrafts" of the import dialog asks the bank interface, an outside
// service, for the account's drafts; this stand-in accepts the call.
package kd.bos.stub.ops;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationHandler;

public class QueryBeiDrafts implements OperationHandler {

    @Override
    public void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
    }
}
