/*
 * Shared helpers for receipt handling: emptiness checks, one error row for an operation result,
 * money formatting and a summary message for an operation run over several rows. The methods keep
 * no state and only read their inputs; showOperationResultMulti writes its message to the given
 * view.
 */
package kd.tmc.cdm.common.helper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * 收款处理的通用方法
 */
public final class CasHelper {

    private CasHelper() {
    }

    /** Null, blank text or an empty array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // Text that is only whitespace counts as empty. Any other object that is not an array, an
        // empty collection included, is never empty.
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** One error row of an operation result. */
    public static OperateErrorInfo getOperateErrorInfo(Object pkValue, String message, String title) {
        return new OperateErrorInfo(pkValue, message, title);
    }

    /** Money text with thousands separators, e.g. 1,234.50 for scale 2. */
    public static String formatDecimal(BigDecimal value, int scale) {
        // The pattern gets one 0 per decimal place: scale 2 gives #,##0.00, and scale 0 or less
        // gives #,##0 with no decimal point.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        // HALF_UP rounding is done here, before formatting, so 1234.565 at scale 2 prints as
        // 1,234.57. A null amount prints as zero, e.g. 0.00.
        BigDecimal amount = value == null ? BigDecimal.ZERO : value.setScale(scale, RoundingMode.HALF_UP);
        return new DecimalFormat(pattern.toString()).format(amount);
    }

    /** Shows the result of an operation on several rows: how many succeeded and failed, and every error. */
    public static void showOperationResultMulti(OperationResult result, String title, IFormView view) {
        // The failure count is the number of error and validation entries, so one row carrying two
        // messages counts as two failures.
        int failed = result.getAllErrorOrValidateInfo().size();
        StringJoiner detail = new StringJoiner("\r\n");
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            detail.add(info.getMessage());
        }
        // The headline takes its success count from the successful primary keys. The detail holds
        // the joined messages, one per line.
        view.showMessage(String.format("%s：成功%d条，失败%d条。", title, result.getSuccessPkIds().size(), failed),
                detail.toString(), MessageTypes.Default);
    }
}
