// Stand-in for the host platform: one error of an operation's result.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements IOperateInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private Object pkValue;
    private String message;
    private String title;

    public OperateErrorInfo(Object pkValue, String message, String title) {
        this.pkValue = pkValue;
        this.message = message;
        this.title = title;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
