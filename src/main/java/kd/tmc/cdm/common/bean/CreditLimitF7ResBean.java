/*
 * Carries a chosen credit limit back to its caller: the limit id, the real business amount, the
 * target currency id and the exchanged amount, each a boxed value that stays null until set.
 */
package kd.tmc.cdm.common.bean;

import java.math.BigDecimal;

/**
 * 授信额度选择结果
 */
public class CreditLimitF7ResBean {

    private Long creditLimitId;
    /**
     * No relation between realBizAmt and exchangeAmt is computed here; callers set both.
     */
    private BigDecimal realBizAmt;
    private Long targetCurrencyId;
    private BigDecimal exchangeAmt;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    public Long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public void setTargetCurrencyId(Long targetCurrencyId) {
        this.targetCurrencyId = targetCurrencyId;
    }

    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }
}
