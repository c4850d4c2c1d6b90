// Stand-in for the host platform: a condition expression (JSON) and its readable text.
package kd.bos.entity.botp;

public class CRCondition {

    private String expression;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran == null ? "" : exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
