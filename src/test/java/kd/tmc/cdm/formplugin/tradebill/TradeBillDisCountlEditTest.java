/*
 * Exercises the discount trial of a trade bill, run by the bar_discountcalc toolbar item on a form
 * opened through Host. setUp saves a discount bill dated 2024-01-01 at 3.6% that holds two drafts:
 * N1, expiring 2024-03-31, and the split N2, expiring 2024-07-01. Each draft is entered in both
 * the trade entries and the discount entries. The tests change and save bill fields, then read
 * back the per-draft and total interest, the notification, and whether the click succeeded. The
 * last test walks through the checks made before any calculation.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class TradeBillDisCountlEditTest {

    /**
     * The bill under test; tests change it and save it again before opening a view, so the view
     * loads their changes.
     */
    private DynamicObject bill;

    /** An e-draft discount of N1 (100000.00, 90 days) and the split N2 1-20000000 (200000.00, 182 days) at 3.6%. */
    @BeforeEach
    void setUp() {
        Seed.reset();
        long d1 = Seed.id(Seed.save("cdm_receivablebill", "draftbillno", "N1", "draftbillexpiredate", Seed.date("2024-03-31")));
        long d2 = Seed.id(Seed.save("cdm_receivablebill", "draftbillno", "N2", "draftbillexpiredate", Seed.date("2024-07-01"),
                "issplit", true, "subbillstartflag", 1L, "subbillendflag", 20000000L));
        bill = Seed.save("cdm_drafttradebill", "tradetype", "discount", "bizdate", Seed.date("2024-01-01"),
                "drafttype", Seed.save("cdm_draftbilltype", "billmedium", "2"),
                "currency", Seed.save("bd_currency", "amtprecision", 2), "recbody", Seed.save("bd_finorginfo", "name", "银行"),
                "amount", new BigDecimal("300000"), "rate", new BigDecimal("3.6"));
        addDraft(d1, "100000");
        addDraft(d2, "200000");
    }

    /**
     * Adds the draft to both the trade entries and the discount entries, then saves, so each draft
     * has one row in each collection.
     */
    private void addDraft(long draft, String amount) {
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").addNew();
        entry.set("draftbill", draft);
        entry.set("billamt", new BigDecimal(amount));
        bill.getDynamicObjectCollection("discountentry").addNew().set("dis_selectbillid", draft);
        Seed.save(bill);
    }

    /**
     * Each call opens a new view of the stored bill, so the trial works on what was last saved.
     */
    private FormView calc() {
        FormView view = Host.openBill("cdm_drafttradebill", bill.getPkValue());
        view.clickItem("bar_discountcalc");
        return view;
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, and the failure message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void trialSplitsTheInterestOfEachDraftBetweenAgreedPayerAndOwnShare() {
        // E-TradeBillDisCountlEdit-1
        bill.set("iseditdiscountentry", true);
        // With a 30% agreed share, N1 gives 100000 × 3.6% × 90 / 360 = 900, split 270 for the
        // payer and 630 own. N2 gives 200000 × 3.6% × 182 / 360 = 3640, split 1092 and 2548. The
        // totals are 1362 for the payer and 3178 own, and alldiscountinterest also holds 3178.
        bill.set("ispaybyagree", true);
        bill.set("agreerate", new BigDecimal("30"));
        bill.set("payerofinterest", Seed.org("付息方"));
        bill.set("payinterbankaccount", "622");
        bill.set("payinteropenbank", Seed.save("bd_bebank", "name", "开户行"));
        Seed.save(bill);
        FormView view = calc();
        assertEquals("success: 试算完成。", view.lastNotification());
        assertAmount("270", view.getModel().getValue("dis_payinterest_bank", 0));
        assertAmount("630", view.getModel().getValue("dis_interest", 0));
        assertAmount("1092", view.getModel().getValue("dis_payinterestamount", 1));
        assertAmount("2548", view.getModel().getValue("dis_owninterest_bank", 1));
        assertAmount("1362", view.getModel().getValue("payinterestamount"));
        assertAmount("1362", view.getModel().getValue("payinteramount_bank"));
        assertAmount("3178", view.getModel().getValue("alldiscountinterest"));
        assertAmount("3178", view.getModel().getValue("owndiscountinterest"));
    }

    @Test
    void interestCountsCalendarDaysOverYearsOf360DaysAndRoundsHalfUp() {
        // 2024 is a leap year: Jan 1 to Mar 31 is 90 days; 2500.00 at 1.8% for one day is 0.125 -> 0.13
        bill.set("rate", new BigDecimal("1.8"));
        // One draft of 2500 is left in the trade entries. From 2024-03-30 to its 2024-03-31 expiry
        // is one day; from 2024-01-01 it is 90 days, giving 2500 × 1.8% × 90 / 360 = 11.25.
        bill.getDynamicObjectCollection("entrys").get(0).set("billamt", new BigDecimal("2500"));
        bill.getDynamicObjectCollection("entrys").remove(1);
        bill.set("bizdate", Seed.date("2024-03-30"));
        Seed.save(bill);
        assertAmount("0.13", calc().getModel().getValue("alldiscountinterest"));
        bill.set("bizdate", Seed.date("2024-01-01"));
        Seed.save(bill);
        assertAmount("11.25", calc().getModel().getValue("alldiscountinterest"));
    }

    @Test
    void agreedShareIsRoundedAndTheOwnShareIsTheRest() {
        // 1234.56 of interest at 30%: payer 370.368 -> 370.37, own 864.19
        bill.getDynamicObjectCollection("entrys").get(0).set("billamt", new BigDecimal("137173.33"));
        // 137173.33 × 3.6% × 90 / 360 = 1234.55997, which is 1234.56 at two places before the 30%
        // share is taken.
        bill.getDynamicObjectCollection("entrys").remove(1);
        bill.set("ispaybyagree", true);
        bill.set("agreepayertype", "other");
        bill.set("agreerate", new BigDecimal("30"));
        bill.set("payerofinterestname", "外部付息人");
        bill.set("payinterbankaccount", "622");
        bill.set("payinteropenbank", Seed.save("bd_bebank", "name", "开户行"));
        Seed.save(bill);
        FormView view = calc();
        assertAmount("370.37", view.getModel().getValue("payinterestamount"));
        assertAmount("864.19", view.getModel().getValue("alldiscountinterest"));
    }

    @Test
    void trialFailsForAnExpiredDraftWithTheHelpersMessage() {
        // A business date of 2024-04-01 falls after N1's 2024-03-31 expiry, so the trial stops
        // with an error and the total interest stays zero.
        bill.set("bizdate", Seed.date("2024-04-01"));
        Seed.save(bill);
        FormView view = Host.openBill("cdm_drafttradebill", bill.getPkValue());
        assertFalse(view.clickItem("bar_discountcalc"));
        assertEquals("error: 票据N1已到期或没有到期日，不能贴现。", view.lastNotification());
        assertAmount("0", view.getModel().getValue("alldiscountinterest"));
    }

    @Test
    void trialChecksTheBillFirst() {
        // Each row holds a field, a value that breaks one check, and the expected tip; a new view
        // per row keeps earlier changes from carrying over.
        String[][] cases = {
            {"rate", "0", "tip: 贴现利率必须大于0。"},
            {"amount", "0", "tip: 请选择贴现的票据。"},
            {"ispaybyagree", "true", "tip: 请填写协议付息比例及协议付息人相关要素"},
            {"tradetype", "endorse", "tip: 票据贴现时才能操作贴现试算。"},
            {"draftbilltranstatus", "failing", "tip: 只有交易状态为空的单据才能贴现试算"},
            {"billstatus", "B", "tip: 只有暂存状态的单据才能贴现试算"},
        };
        for (String[] c : cases) {
            FormView view = Host.openBill("cdm_drafttradebill", bill.getPkValue());
            view.getModel().setValue(c[0], c[1]);
            assertFalse(view.clickItem("bar_discountcalc"), c[0]);
            assertEquals(c[2], view.lastNotification());
        }
        FormView view = Host.openBill("cdm_drafttradebill", bill.getPkValue());
        view.getModel().setValue("recbody", null);
        assertFalse(view.clickItem("bar_discountcalc"));
        assertEquals("tip: 请先选择受理机构", view.lastNotification());
        // Changed on the drafttype object itself rather than through setValue; billmedium 1 is
        // refused, while the 2 from setUp passes.
        view.getModel().getDataEntity().getDynamicObject("drafttype").set("billmedium", "1");
        assertFalse(view.clickItem("bar_discountcalc"));
        assertEquals("tip: 只有电票才能操作贴现试算。", view.lastNotification());
        // With no draft type, the tip is the same one given for a zero amount.
        view.getModel().setValue("drafttype", null);
        assertFalse(view.clickItem("bar_discountcalc"));
        assertEquals("tip: 请选择贴现的票据。", view.lastNotification());
        // A freshly opened view of the stored bill passes every check.
        assertTrue(calc().lastNotification().startsWith("success"));
    }
}
