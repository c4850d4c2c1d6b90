/*
 * Supplies the prompt texts of the draft-bill business, each from a getter that loads a localized
 * string through ResManager.loadKDString with a fixed resource key and the PROJECT name, passing
 * the Chinese text as the default. The getters keep no state, so any instance serves. Callers show
 * the returned text in checks and tips, and must first format the texts that hold %s.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据业务的提示文本
 */
public class CdmBizResource {

    /**
     * Resource project passed with every key; the keys CdmBizResource_0 to CdmBizResource_20 are
     * looked up under it, so changing it changes every lookup.
     */
    private static final String PROJECT = "tmc-cdm-common";

    public String getRbDraftBillExpiredateCheck() {
        return ResManager.loadKDString("到期日超过了票据类型允许的最长期限。", "CdmBizResource_0", PROJECT);
    }

    public String getRbDraftBillExpiredateCheck2() {
        return ResManager.loadKDString("到期日必须晚于出票日。", "CdmBizResource_1", PROJECT);
    }

    public String getRbSourceCheck() {
        // Holds one %s for the bill's source, so the caller formats it before showing. The text
        // asks whether to go on deleting a bill that was not registered by hand.
        return ResManager.loadKDString("该单据不是手工登记的单据（来源：%s），是否继续删除？", "CdmBizResource_2", PROJECT);
    }

    public String getPbCurrencyChecknull() {
        return ResManager.loadKDString("请先填写币种。", "CdmBizResource_3", PROJECT);
    }

    public String getTipCsNull() {
        return ResManager.loadKDString("该供应商/客户没有维护银行账户。", "CdmBizResource_4", PROJECT);
    }

    public String getTipReceiverShort() {
        return ResManager.loadKDString("请先选择收款人。", "CdmBizResource_5", PROJECT);
    }

    public String getTipInvalidCheck() {
        return ResManager.loadKDString("作废只能选择一行数据。", "CdmBizResource_6", PROJECT);
    }

    public String getNobatchReFund() {
        return ResManager.loadKDString("退回只能选择一行数据。", "CdmBizResource_7", PROJECT);
    }

    public String getNoReFund() {
        return ResManager.loadKDString("该票据不能退回。", "CdmBizResource_8", PROJECT);
    }

    public String getSplitNumWrong() {
        return ResManager.loadKDString("拆分只能选择一行数据。", "CdmBizResource_9", PROJECT);
    }

    public String getTipInvalidNorow() {
        return ResManager.loadKDString("请先选择一行数据。", "CdmBizResource_10", PROJECT);
    }

    public String getNotMulitSelected() {
        return ResManager.loadKDString("不支持多选。", "CdmBizResource_11", PROJECT);
    }

    public String getIsDoWhat() {
        // The %s takes the bill that is a promissory note, which this operation refuses.
        return ResManager.loadKDString("%s是本票，不能执行该操作。", "CdmBizResource_12", PROJECT);
    }

    public String getTipSelectDraftBillShort() {
        return ResManager.loadKDString("请先选择票据。", "CdmBizResource_13", PROJECT);
    }

    public String getTipCompany() {
        return ResManager.loadKDString("请先填写资金组织。", "CdmBizResource_14", PROJECT);
    }

    public String getTipDrafttypeShort() {
        return ResManager.loadKDString("请先填写票据类型。", "CdmBizResource_15", PROJECT);
    }

    public String getTipCurrCheck() {
        // Same text as getPbCurrencyChecknull but under key CdmBizResource_16, so the two can be
        // translated apart.
        return ResManager.loadKDString("请先填写币种。", "CdmBizResource_16", PROJECT);
    }

    public String getTipMustSelectInquiryShort() {
        return ResManager.loadKDString("请选择一行询价信息。", "CdmBizResource_17", PROJECT);
    }

    public String getCreditAmountChecknull() {
        return ResManager.loadKDString("占用授信的金额不能为空或零。", "CdmBizResource_18", PROJECT);
    }

    public String getPbDraftChecknull() {
        return ResManager.loadKDString("请先添加票据。", "CdmBizResource_19", PROJECT);
    }

    public String getTbDiscountBodyChecknull() {
        return ResManager.loadKDString("请先填写贴现机构。", "CdmBizResource_20", PROJECT);
    }
}
