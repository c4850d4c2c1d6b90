// Stand-in for the host platform: the lock operation of pool drafts: stores the drafts handed to it with their lock
// user and org; a draft already locked in the store is refused.
package kd.bos.stub.ops;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationHandler;
import kd.bos.stub.Store;

public class PoolDraftLock implements OperationHandler {

    @Override
    public void execute(String operateKey, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        for (DynamicObject draft : dataEntities) {
            DynamicObject stored = Store.load("cdm_pooldraftbill", draft.getPkValue());
            if (stored != null && stored.getRaw("lockbilluser") != null) {
                result.addErrorInfo(new OperateErrorInfo(draft.getPkValue(),
                        String.format("票据%s已被加锁。", stored.getString("draftbillno")), "加锁"));
                continue;
            }
            Store.save(draft);
        }
    }
}
