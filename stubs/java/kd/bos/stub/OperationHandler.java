// Stand-in for the host platform: the server work of an operation whose outcome a plug-in reads
// (named in the form's metadata as {"type": "handler", "handler": "<class>"}).
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface OperationHandler {

    void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result);
}
