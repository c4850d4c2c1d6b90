package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;

/**
 * 电票贴现试算：贴现利息 = 票面金额 × 年贴现率 × 贴现天数 / 360
 */
public final class EleBillDiscountHelper {

    /** 年利率(%)换算为日利率的除数：360天 × 100 */
    private static final BigDecimal DAY_RATE_DIVISOR = new BigDecimal("36000");

    private EleBillDiscountHelper() {
    }

    /**
     * Trial of a discount trade bill: one detail per draft of its entries (entrys), the interest of the traded amount
     * (billamt) from the discount date (bizdate) to the draft's expiry date at the yearly rate (rate, in %). A split
     * draft is reported with its sub-ticket range, any other with range 0. Fails with a message and no details when
     * the date, the rate or a draft's term is missing.
     */
    public static EleBillDiscountCalResult getBillDiscountByTradeBill(DynamicObject tradeBill) {
        EleBillDiscountCalResult result = new EleBillDiscountCalResult();
        Date discountDate = tradeBill.getDate("bizdate");
        BigDecimal rate = tradeBill.getBigDecimal("rate");
        // The date is checked before the rate.
        if (discountDate == null) {
            return fail(result, ResManager.loadKDString("请填写贴现日期。", "EleBillDiscountHelper_0", "tmc-cdm-business"));
        }
        // A zero or negative rate is refused.
        if (rate.signum() <= 0) {
            return fail(result, ResManager.loadKDString("贴现利率必须大于0。", "EleBillDiscountHelper_1", "tmc-cdm-business"));
        }
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft == null) {
                // Entries without a draft are skipped. If every entry is skipped, the trial fails
                // as having no draft.
                continue;
            }
            String draftBillNo = draft.getString("draftbillno");
            long days = discountDays(discountDate, draft.getDate("draftbillexpiredate"));
            // An expired draft, a draft due on the discount day or one with no expiry date fails
            // the whole trial and drops the details already made.
            if (days <= 0) {
                return fail(result, String.format(ResManager.loadKDString("票据%s已到期或没有到期日，不能贴现。",
                        "EleBillDiscountHelper_2", "tmc-cdm-business"), draftBillNo));
            }
            // Example: 100000 × 3.6 × 90 / 36000 = 900.00, rounded half-up to 2 places.
            BigDecimal interest = entry.getBigDecimal("billamt").multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(DAY_RATE_DIVISOR, 2, RoundingMode.HALF_UP);
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            detail.setNoteNo(draftBillNo);
            boolean isSplit = draft.getBoolean("issplit");
            // An unsplit draft reports "0" for both ends of the range.
            detail.setStartNo(isSplit ? String.valueOf(draft.getLong("subbillstartflag")) : "0");
            detail.setEndNo(isSplit ? String.valueOf(draft.getLong("subbillendflag")) : "0");
            // Plain text with no exponent, e.g. "900.00".
            detail.setRecInt(interest.toPlainString());
            result.getDetails().add(detail);
        }
        if (result.getDetails().isEmpty()) {
            return fail(result, ResManager.loadKDString("请选择贴现的票据。", "EleBillDiscountHelper_3", "tmc-cdm-business"));
        }
        result.setSuccessFlg(true);
        return result;
    }

    /** Days from the discount date to the expiry date (0 when the expiry date is missing). */
    private static long discountDays(Date discountDate, Date expireDate) {
        if (expireDate == null) {
            return 0L;
        }
        // Counts calendar days in the server zone, so the time of day does not count: late evening
        // to early next morning is 1 day.
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(discountDate.toInstant().atZone(zone).toLocalDate(),
                expireDate.toInstant().atZone(zone).toLocalDate());
    }

    private static EleBillDiscountCalResult fail(EleBillDiscountCalResult result, String message) {
        result.setSuccessFlg(false);
        // A failed result never carries partial details.
        result.getDetails().clear();
        result.setResponseMsg(message);
        return result;
    }
}
