/*
 * Bundles one credit use for the limit selection: the bill (id, number, entity), the org and the
 * financing org, the credit finance type, currency, credit type and variety, two amounts and a
 * term. Every field is a boxed value or a String that stays null until set. The bean checks
 * nothing, neither bizAmt against maxAmt nor startDate against endDate.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 授信占用参数：传给授信额度选择界面的单据、组织、币种、品种、金额与期限
 */
public class CreditLimitUseBean implements Serializable {

    /**
     * Kept fixed so that serialized copies stay readable. Changing it breaks deserialization of
     * instances already stored or sent.
     */
    private static final long serialVersionUID = 1L;

    /**
     * pkId, billNo and entityName identify the using bill by id, number and entity name.
     */
    private Long pkId;
    private String billNo;
    private String entityName;
    /**
     * Org and financing org ids, both Long and null when unset.
     */
    private Long orgId;
    private Long finOrgId;
    private String creditFinType;
    private Long currencyId;
    private Long creditTypeId;
    private String creditVariety;
    /**
     * Two separate amounts; this bean derives neither from the other.
     */
    private BigDecimal bizAmt;
    private BigDecimal maxAmt;
    /**
     * Term bounds as java.util.Date, which is mutable; the setters store the reference they are
     * given.
     */
    private Date startDate;
    private Date endDate;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
