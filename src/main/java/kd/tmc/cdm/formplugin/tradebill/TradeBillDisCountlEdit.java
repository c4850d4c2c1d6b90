/*
 * Handles the discount trial-calculation toolbar button on the trade bill edit form. A click on
 * bar_discountcalc first runs validateDiscountCalc, then passes the whole bill to
 * EleBillDiscountHelper.getBillDiscountByTradeBill. It indexes the returned interest by bill
 * number and sub-bill range, and splits each amount into own and payer-borne interest when agreed
 * payment is on. If the bill links discount entry rows, it writes per-row values as well as
 * totals; otherwise it writes only totals. A failed check or calculation cancels the click and
 * shows a notification instead.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.EleBillDiscountHelper;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @Description: 票据交易单贴现试算编辑界面插件
 */
public class TradeBillDisCountlEdit extends AbstractTmcBillEdit {

    /**
     * Used only once, to log the interest map built from the calculation result.
     */
    private static Log logger = LogFactory.getLog(TradeBillDisCountlEdit.class);

    // 计算百分比
    private static final BigDecimal PERCENT = new BigDecimal("0.01");

    /**
     * Acts only on the bar_discountcalc item and leaves every other item click untouched. The
     * event is cancelled when validation fails or the helper reports failure, so the button's
     * default handling does not continue after an error.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("bar_discountcalc", itemKey)) {
            DynamicObject tradeBill = this.getModel().getDataEntity();
            // validateDiscountCalc already shows its own tip message, so this branch only needs to
            // cancel the event.
            boolean isValidateOk = validateDiscountCalc(tradeBill);
            if (!isValidateOk) {
                evt.setCancel(true);
                return;
            }

            // 进行贴现试算
            EleBillDiscountCalResult billDiscountByTradeBill = EleBillDiscountHelper.getBillDiscountByTradeBill(tradeBill);
            // Model fields are written only on success; on failure the form keeps whatever
            // interest values it had before.
            boolean successFlg = billDiscountByTradeBill.isSuccessFlg();
            if (successFlg) {
                List<EleBillDiscountCalDetail> details = billDiscountByTradeBill.getDetails();
                boolean iseditdiscountentry = tradeBill.getBoolean("iseditdiscountentry");
                // Every interest amount below is rounded HALF_UP to this currency precision, which
                // assumes the bill has a currency set.
                int amtprecision = tradeBill.getDynamicObject("currency").getInt("amtprecision");
                boolean ispaybyagree = tradeBill.getBoolean("ispaybyagree");
                // The stored agreed rate is a percentage, so it is scaled to a fraction; for
                // example 30 becomes 0.30.
                BigDecimal agreerate = tradeBill.getBigDecimal("agreerate").multiply(PERCENT);

                // Both accumulators start at zero and receive additions from whichever branch runs
                // below, so they become the header totals.
                BigDecimal ownInterestAmount_bank = BigDecimal.ZERO;
                BigDecimal payInterestAmount_bank = BigDecimal.ZERO;

                // 按票号及子票区间汇总试算返回的贴现利息
                Map<String/* noteno_startno_endno*/, String/* recint*/> billnoAndDiscountMap = new HashMap<>(16);
                // Keys are "noteNo" for unsplit bills, or "noteNo_start_end" for sub-bill ranges.
                // Long.parseLong drops leading zeros, so start "000001" and end "000100" give
                // "N1_1_100", which matches the getLong-based keys built for entry rows. A later
                // detail with the same key overwrites an earlier one.
                for (EleBillDiscountCalDetail detail : details) {
                    String noteNo = detail.getNoteNo();
                    String startNo = detail.getStartNo();
                    String endNo = detail.getEndNo();
                    String recInt = detail.getRecInt();
                    String keyStr = noteNo;
                    /**
                     * 子票区间为0或空时视为未拆票，仅以票号为键
                     */
                    if (!isNonSplitSubRange(startNo) || !isNonSplitSubRange(endNo)) {
                        // 存在子票区间时，以 票号_起始_截止 为键
                        keyStr = noteNo + "_" + Long.parseLong(startNo) + "_" + Long.parseLong(endNo);
                    }
                    billnoAndDiscountMap.put(keyStr, recInt);
                }
                logger.info("billnoAndDiscountMap is that:" + SerializationUtils.toJsonString(billnoAndDiscountMap));
                // Only one branch runs, so the totals are either summed from matched entry rows or
                // summed straight from the map, never both.
                if (iseditdiscountentry) {
                    // 关联票据时，需返写到明细中
                    DynamicObjectCollection discountentrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");
                    for (int i = 0; i < discountentrys.size(); i++) {
                        DynamicObject discountentry = discountentrys.get(i);
                        // 该分录行的子票按对应id进行组装
                        DynamicObject selectDraftDy = discountentry.getDynamicObject("dis_selectbillid");
                        // The lookup key must be built exactly like the map keys above: the bare
                        // bill number when unsplit, otherwise number plus start and end flags.
                        String draftbillno = selectDraftDy.getString("draftbillno");
                        boolean isSplit = selectDraftDy.getBoolean("issplit");
                        String key = draftbillno;
                        if (isSplit) {
                            long startFlag = selectDraftDy.getLong("subbillstartflag");
                            long endFlag = selectDraftDy.getLong("subbillendflag");
                            key = draftbillno + "_" + startFlag + "_" + endFlag;
                        }
                        // A row with no matching key, or with an empty interest string, is left
                        // unchanged and adds nothing to the totals.
                        String discountAmount_bankStr = billnoAndDiscountMap.get(key);
                        if (EmptyUtil.isNoEmpty(discountAmount_bankStr)) {
                            // Rounds the interest string to the currency precision first; for
                            // example "123.456" at precision 2 becomes 123.46.
                            BigDecimal discountAmount_bank = new BigDecimal(discountAmount_bankStr).setScale(amtprecision,
                                    RoundingMode.HALF_UP);

                            if (ispaybyagree) {
                                // The payer's share is rounded separately and the own share is
                                // taken by subtraction, so the two always add up to the rounded
                                // interest. For example 123.46 × 0.30 = 37.038 rounds to 37.04,
                                // leaving 86.42 as own interest.
                                BigDecimal dis_payInterestAmount = discountAmount_bank.multiply(agreerate).setScale(amtprecision,
                                        RoundingMode.HALF_UP);
                                BigDecimal dis_ownInterestAmount = discountAmount_bank.subtract(dis_payInterestAmount);
                                // dis_payinterest_bank,dis_payinterestamount
                                this.getModel().setValue("dis_payinterest_bank", dis_payInterestAmount, i);
                                this.getModel().setValue("dis_payinterestamount", dis_payInterestAmount, i);

                                // dis_owninterest_bank,dis_interest
                                this.getModel().setValue("dis_owninterest_bank", dis_ownInterestAmount, i);
                                this.getModel().setValue("dis_interest", dis_ownInterestAmount, i);

                                // Row values are added to the header totals only after they are
                                // written, so the totals equal the sum over the matched rows.
                                ownInterestAmount_bank = ownInterestAmount_bank.add(dis_ownInterestAmount);
                                payInterestAmount_bank = payInterestAmount_bank.add(dis_payInterestAmount);
                            } else {
                                // The interest was already rounded above. Without agreed
                                // payment, the whole amount is the bill holder's own interest.
                                BigDecimal dis_ownInterestAmount = discountAmount_bank.setScale(amtprecision, RoundingMode.HALF_UP);
                                // dis_owninterest_bank,dis_interest
                                this.getModel().setValue("dis_owninterest_bank", dis_ownInterestAmount, i);
                                this.getModel().setValue("dis_interest", dis_ownInterestAmount, i);
                                ownInterestAmount_bank = ownInterestAmount_bank.add(dis_ownInterestAmount);
                            }
                        }
                    }
                } else {
                    // 未关联票据时，只汇总表头利息
                    for (Map.Entry<String, String> entry : billnoAndDiscountMap.entrySet()) {
                        // Without linked rows, each distinct key in the map is counted once, and
                        // duplicates already collapsed while the map was built.
                        String discountAmountStr = entry.getValue();
                        if (EmptyUtil.isNoEmpty(discountAmountStr)) {
                            BigDecimal discountAmount_bank = new BigDecimal(discountAmountStr).setScale(amtprecision,
                                    RoundingMode.HALF_UP);
                            if (ispaybyagree) {
                                // payinterest_bank,interestamount
                                BigDecimal billPayInterestAmount = discountAmount_bank.multiply(agreerate).setScale(amtprecision,
                                        RoundingMode.HALF_UP);
                                BigDecimal ownPayInterestAmount = discountAmount_bank.subtract(billPayInterestAmount);
                                payInterestAmount_bank = payInterestAmount_bank.add(billPayInterestAmount);
                                ownInterestAmount_bank = ownInterestAmount_bank.add(ownPayInterestAmount);
                            } else {
                                BigDecimal ownPayInterestAmount = discountAmount_bank.setScale(amtprecision, RoundingMode.HALF_UP);
                                ownInterestAmount_bank = ownInterestAmount_bank.add(ownPayInterestAmount);
                            }
                        }
                    }
                }

                // payinteramount_bank,payinterestamount
                this.getModel().setValue("payinteramount_bank", payInterestAmount_bank);
                // Header totals are always written, even as zero, so they replace any values from
                // an earlier trial calculation.
                this.getModel().setValue("payinterestamount", payInterestAmount_bank);
                // owndiscountinterest,alldiscountinterest
                this.getModel().setValue("owndiscountinterest", ownInterestAmount_bank);
                this.getModel().setValue("alldiscountinterest", ownInterestAmount_bank);

                // The success notification appears only after every field has been written.
                this.getView().showSuccessNotification(ResManager.loadKDString("试算完成。", "TradeBillDisCountlEdit_1",
                        "tmc-cdm-formplugin", new Object[0]));
            } else {
                // The helper's response message is shown as returned.
                String responseMsg = billDiscountByTradeBill.getResponseMsg();
                this.getView().showErrorNotification(responseMsg);
                evt.setCancel(true);
            }
        }
    }

    /**
     * @description 贴现试算校验
     * @param tradeBill
     * @return boolean
     */
    private boolean validateDiscountCalc(DynamicObject tradeBill) {
        // Checks run in a fixed order, and the first failure shows a tip and returns false. A
        // missing draft type is reported as no bill selected.
        DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
        String draftbilltranstatus = tradeBill.getString("draftbilltranstatus");
        String tradeTypeStr = tradeBill.getString("tradetype");
        String billstatus = tradeBill.getString("billstatus");
        DynamicObject recbody = tradeBill.getDynamicObject("recbody");
        BigDecimal amount = tradeBill.getBigDecimal("amount");
        boolean ispaybyagree = tradeBill.getBoolean("ispaybyagree");

        if (EmptyUtil.isNoEmpty(drafttype)) {
            // Only billmedium "2" is accepted; the message says only electronic bills may be
            // trial-calculated.
            if (!"2".equals(drafttype.getString("billmedium"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只有电票才能操作贴现试算。", "TradeBillDrawBillValidator_0_3",
                        "tmc-cdm-business", new Object[0]));
                return false;
            }
            // Requires billstatus "A", which the message calls the saved-draft state.
            if (!"A".equals(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能贴现试算", "TradeBillDrawBillValidator_0_5_1",
                        "tmc-cdm-business", new Object[0]));
                return false;
            }
            // Any non-empty transaction status blocks the calculation.
            if (EmptyUtil.isNoEmpty(draftbilltranstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有交易状态为空的单据才能贴现试算", "TradeBillDrawBillValidator_0_5_2",
                        "tmc-cdm-business", new Object[0]));
                return false;
            }
            // The trade type must be "discount".
            if (!"discount".equals(tradeTypeStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("票据贴现时才能操作贴现试算。", "TradeBillDisCountlEdit_2",
                        "tmc-cdm-formplugin", new Object[0]));
                return false;
            }

            if (EmptyUtil.isNoEmpty(recbody)) {
                // A zero amount is reported as no bill having been selected.
                if (BigDecimal.ZERO.compareTo(amount) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择贴现的票据。", "TradeBillDrawBillValidator_0_4",
                            "tmc-cdm-business", new Object[0]));
                    return false;
                }

                // With agreed payment, the rate and payer bank details are mandatory, and the
                // payer fields checked depend on agreepayertype.
                if (ispaybyagree) {
                    BigDecimal agreerate = tradeBill.getBigDecimal("agreerate");
                    DynamicObject payerofinterest = tradeBill.getDynamicObject("payerofinterest");
                    // 付息人为其他时
                    String payinterbankaccount = tradeBill.getString("payinterbankaccount");
                    String agreepayertype = tradeBill.getString("agreepayertype");
                    String payerofinterestname = tradeBill.getString("payerofinterestname");
                    DynamicObject payinteropenbank = tradeBill.getDynamicObject("payinteropenbank");

                    Boolean isAgreerateEmpty = BigDecimal.ZERO.compareTo(agreerate) == 0;
                    Boolean isPayerofInterestEmpty = EmptyUtil.isEmpty(payerofinterest);
                    Boolean isPayerofinterestnameEmpty = EmptyUtil.isEmpty(payerofinterestname);
                    Boolean isPayinterbankaccountEmpty = EmptyUtil.isEmpty(payinterbankaccount);
                    Boolean isPayinteropenbankEmpty = EmptyUtil.isEmpty(payinteropenbank);

                    // 付息人不为其他时空要素有payerofinterest
                    boolean isEmpty = false;
                    // For payer type "other" a free-text payer name is required; for every other
                    // type the payerofinterest reference is required.
                    if ("other".equals(agreepayertype)) {
                        isEmpty = isAgreerateEmpty || isPayerofinterestnameEmpty || isPayinterbankaccountEmpty
                                || isPayinteropenbankEmpty;
                    } else {
                        isEmpty = isAgreerateEmpty || isPayerofInterestEmpty || isPayinterbankaccountEmpty
                                || isPayinteropenbankEmpty;
                    }
                    if (isEmpty) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写协议付息比例及协议付息人相关要素", "TradeBillDrawBillValidator_0_7",
                                "tmc-cdm-business", new Object[0]));
                        return false;
                    }
                }
                // Only a zero discount rate is rejected here.
                BigDecimal discountRate = tradeBill.getBigDecimal("rate");
                if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("贴现利率必须大于0。", "TradeBillDisCountlEdit_3",
                            "tmc-cdm-formplugin", new Object[0]));
                    return false;
                }
            } else {
                // A missing accepting institution (recbody) stops the calculation before the
                // amount and rate checks run.
                this.getView().showTipNotification(ResManager.loadKDString("请先选择受理机构", "TradeBillDrawBillValidator_0_6",
                        "tmc-cdm-business", new Object[0]));
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择贴现的票据。", "TradeBillDrawBillValidator_0_4",
                    "tmc-cdm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * @description 判断子票startno和endno是否不拆票
     * @param eleSubRange
     * @return boolean
     */
    public static boolean isNonSplitSubRange(String eleSubRange) {
        // Treats "0", null or empty as no sub-bill range. The result decides whether a detail's
        // map key includes its start and end numbers.
        return "0".equals(eleSubRange) || EmptyUtil.isEmpty(eleSubRange);
    }
}
