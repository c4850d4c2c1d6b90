package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 票据操作服务
 */
public final class OperateServiceHelper {

    private OperateServiceHelper() {
    }

    /** Runs the operation on the given (edited) objects; a refused object comes back as an error of the result. */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        // The objects are passed as given and nothing is reloaded, so their current in-memory
        // values are what the operation sees.
        return OperationServiceHelper.executeOperate(operateKey, entity, objs, option);
    }
}
