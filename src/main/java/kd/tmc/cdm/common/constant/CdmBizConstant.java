package kd.tmc.cdm.common.constant;

/**
 * 应收票据的单据类型（bos_billtype）id
 */
public class CdmBizConstant {

    /** 银行承兑汇票 */
    public static final long RECEIVABLEBILL_BANK = 1001L;

    /** 商业承兑汇票 */
    public static final long RECEIVABLEBILL_BUSINESS = 1002L;

    /** 支票 */
    public static final long RECEIVABLEBILL_CHECK = 1003L;

    /** 本票 */
    public static final long RECEIVABLEBILL_PROMISSORY = 1004L;
}
