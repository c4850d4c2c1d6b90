// Replacement for the vendor library: runs operations through the host operation service.
package kd.tmc.fbp.common.helper;

import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /** Runs the operation on stored bills; throws when it fails. */
    public static OperationResult execOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return checked(OperationServiceHelper.executeOperate(operateKey, entity, pks, option));
    }

    /** Runs the operation on the given objects; throws when it fails. */
    public static OperationResult execOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        return checked(OperationServiceHelper.executeOperate(operateKey, entity, objs, option));
    }

    /** Runs the operation on stored bills; a failure, thrown or not, comes back in the result. */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] pks, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operateKey, entity, pks, option);
        } catch (RuntimeException e) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }

    /** Every error and validation message of the result, one per line. */
    public static String decodeMultiErrorMsg(OperationResult result) {
        StringJoiner text = new StringJoiner("\r\n");
        if (result.getMessage() != null && !result.isSuccess()) {
            text.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.add(info.getMessage());
        }
        return text.toString();
    }

    private static OperationResult checked(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(decodeMultiErrorMsg(result));
        }
        return result;
    }
}
