/*
 * Exercises the discount-application bill form through the stub host. withDrafts fills the head,
 * invokes selectdraft and closes the picker with the two registered drafts, and most tests start
 * from that filled form. The form derives the amount, draft count, discount days and interest from
 * the entry rows. It takes the rate and the discount bank from the selected inquiry row, and
 * builds the credit-limit picker parameters from the discount bank, the total and the latest
 * expiry. State is shared through the model, the page-cache key selectedDraft and the option of
 * the invaildentry operation.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.cdm.formplugin.payablebill.DiscountApplyBillEdit;

class DiscountApplyBillEditTest {

    private long org;
    private long cny;
    /**
     * Draft type with settlement type 1, linked to a credit type;
     * creditLimitOpensForADraftTypeWithoutCreditType removes that link.
     */
    private long type;
    /**
     * Finance org used as the discount bank (recbody) and as the quote organisation.
     */
    private long bankA;
    /**
     * Draft of 1000 expiring 2024-03-02, the latest expiry among the chosen drafts.
     */
    private long d1;
    /**
     * Draft of 500 expiring 2024-02-15. Its amount is the upper bound of the row billamt range in
     * amountsAndInterestFollowTheRows.
     */
    private long d2;

    @BeforeEach
    void setUp() {
        Seed.reset();
        org = Seed.org("总部");
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY"));
        long creditType = Seed.id(Seed.save("cfm_credittype", "name", "票据贴现"));
        type = Seed.id(Seed.save("cdm_draftbilltype", "name", "银行承兑汇票", "settlementtype", "1", "credittype", creditType));
        bankA = Seed.id(Seed.save("bd_finorginfo", "name", "甲银行"));
        d1 = draft("1000", "2024-03-02");
        d2 = draft("500", "2024-02-15");
        // Two more drafts, one endorsed and one of rptype paybill, that the picker must leave out,
        // so only d1 and d2 are offered.
        draft("800", "2024-02-15", "draftbillstatus", "endorsed");
        draft("800", "2024-02-15", "rptype", "paybill");
    }

    /**
     * Saves a cdm_draftbillf7 of the org, type and currency as a registered, successfully
     * transacted receivable whose availableamount equals its amount. Extra pairs are appended
     * after these defaults.
     */
    private long draft(String amount, String expiry, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("company", org, "draftbilltype", type, "currency", cny,
                "billstatus", "C", "rptype", "receivebill", "draftbillstatus", "registered", "draftbilltranstatus", "success",
                "amount", new BigDecimal(amount), "availableamount", new BigDecimal(amount), "draftbillexpiredate", Date.valueOf(expiry)));
        values.addAll(Arrays.asList(more));
        return Seed.id(Seed.save("cdm_draftbillf7", values.toArray()));
    }

    /** A new application of the org in CNY dated 2024-01-02 with both registered drafts chosen. */
    private FormView withDrafts() {
        FormView v = Host.openBill("cdm_discount_apply");
        v.getModel().setValue("company", org);
        v.getModel().setValue("drafttype", type);
        v.getModel().setValue("currency", cny);
        v.getModel().setValue("bizdate", Date.valueOf("2024-01-02"));
        v.invokeOperation("selectdraft");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(d1));
        rows.add(new ListSelectedRow(d2));
        v.closeChild(rows);
        return v;
    }

    /**
     * Strips trailing zeros so that 1500.00 and 1500 give the same text. The value must be a
     * BigDecimal.
     */
    private static String plain(Object amount) {
        return ((BigDecimal) amount).stripTrailingZeros().toPlainString();
    }

    private String amount(FormView v, String field) {
        return plain(v.getModel().getValue(field));
    }

    /**
     * Without a company, selectdraft only shows a tip and opens no picker. With the filled head,
     * the picker captioned 收票登记 lists d1 and d2, and closing it adds two rows totalling 1000 + 500
     * = 1500, sets draftcount 2 and discountdays 62, and locks the company. Clearing the currency
     * then empties the rows.
     */
    @Test
    void selectDraftOffersTheMatchingDraftsAndFillsTheRows() {
        // B-DiscountApplyBillEdit-1
        FormView v = Host.openBill("cdm_discount_apply");
        v.invokeOperation("selectdraft");
        assertEquals("tip: 请先填写资金组织。", v.lastNotification());
        assertTrue(v.getShownForms().isEmpty());
        v = withDrafts();
        ListShowParameter picker = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("收票登记", picker.getCaption());
        assertEquals(Seed.list(d1, d2), Host.pickerRows(picker));
        assertEquals(2, v.getModel().getEntryEntity("entrys").size());
        assertEquals("1500", amount(v, "amount"));
        assertEquals(2, v.getModel().getValue("draftcount"));
        assertEquals(62, v.getModel().getValue("discountdays"));
        assertFalse(v.isEnabled("company"));
        v.getModel().setValue("currency", null);
        assertTrue(v.getModel().getEntryEntity("entrys").isEmpty());
    }

    /**
     * Interest is 1500 × 2.4% × 62 / 360 = 6.2, and discamt is 1500 − 6.2 − 10 = 1483.8. Setting
     * row 1 to 300 gives amount 1300, actualcreditamount 300 and interest 1300 × 0.024 × 62 / 360
     * ≈ 5.37. A row amount of 600 is above d2's 500, so the range error shows and 300 is kept.
     */
    @Test
    void amountsAndInterestFollowTheRows() {
        // B-DiscountApplyBillEdit-2
        FormView v = withDrafts();
        v.getModel().setValue("rate", new BigDecimal("2.4"));
        assertEquals("6.2", amount(v, "roughlyinterest"));
        v.getModel().setValue("bankcharge", new BigDecimal("10"));
        assertEquals("1483.8", amount(v, "discamt"));
        v.getModel().setValue("billamt", new BigDecimal("300"), 1);
        assertEquals("1300", amount(v, "amount"));
        assertEquals("300", plain(v.getModel().getValue("actualcreditamount", 1)));
        assertEquals("5.37", amount(v, "roughlyinterest"));
        v.getModel().setValue("billamt", new BigDecimal("600"), 1);
        assertEquals("error: 子票包金额修改范围在 0.01 ~ 500之间。", v.lastNotification());
        assertEquals("300", plain(v.getModel().getValue("billamt", 1)));
        ((EntryGrid) v.getControl("entrys")).selectRows(1);
        v.invokeOperation("deleteentry");
        assertEquals("1000", amount(v, "amount"));
        assertEquals(1, v.getModel().getValue("draftcount"));
        v.getModel().createNewEntryRow("entrys");
        v.getModel().setValue("billamt", new BigDecimal("1"), 1);
        assertEquals("error: 请先选择票据。", v.lastNotification());
    }

    /**
     * With no drafts, adding an inquiry row and saving both show tips. Once drafts are chosen, the
     * first inquiry row gets the bill currency and is selected. The rate is openprice less
     * preferentialpoints in hundredths: 2.5 − 15/100 = 2.35. The quote organisation becomes
     * recbody.
     */
    @Test
    void inquiryQuotesSetTheRateAndTheDiscountBank() {
        // B-DiscountApplyBillEdit-3
        FormView v = Host.openBill("cdm_discount_apply");
        v.invokeOperation("newinquireentry");
        assertEquals("tip: 请先选择票据。", v.lastNotification());
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("tip: 请选择一行询价信息。", v.lastNotification());
        v = withDrafts();
        v.invokeOperation("newinquireentry");
        assertEquals(cny, ((DynamicObject) v.getModel().getValue("quotecurrency", 0)).getPkValue());
        assertEquals(true, v.getModel().getValue("isselect", 0));
        v.getModel().setValue("openprice", new BigDecimal("2.5"), 0);
        v.getModel().setValue("preferentialpoints", new BigDecimal("15"), 0);
        assertEquals("2.35", amount(v, "rate"));
        v.getModel().setValue("quoteorganization", bankA, 0);
        assertEquals(bankA, ((DynamicObject) v.getModel().getValue("recbody")).getPkValue());
        // A second inquiry row takes the selection. Clicking row 0 selects it again and brings
        // back its rate, and bankcharge reads 0 because the servicecharge of 8 was set on row 1.
        v.invokeOperation("newinquireentry");
        assertEquals(false, v.getModel().getValue("isselect", 0));
        v.getModel().setValue("servicecharge", new BigDecimal("8"), 1);
        v.clickEntryRow("inquiryentrys", 0);
        assertEquals(true, v.getModel().getValue("isselect", 0));
        assertEquals(false, v.getModel().getValue("isselect", 1));
        assertEquals("2.35", amount(v, "rate"));
        assertEquals("0", amount(v, "bankcharge"));
        assertTrue(v.invokeOperation("save").isSuccess());
        // On save, the page cache holds the chosen draft ids as a JSON array in row order.
        assertEquals("[" + d1 + "," + d2 + "]", v.getPageCache().get("selectedDraft"));
    }

    /**
     * The credit F7 and the click are both refused while recbody is empty. With bankA set, the
     * CreditLimitUseBean carries bankA, the total 1500 and the latest expiry 2024-03-02. A
     * returned realBizAmt of 1000 differs from 1500, so the limit is cleared. A return of 1500 is
     * accepted and shows in amountofcreditquery, and clearing recbody then clears both the limit
     * and its currency.
     */
    @Test
    void creditLimitIsOccupiedForTheWholeAmountAtTheDiscountBank() {
        // B-DiscountApplyBillEdit-4
        FormView v = withDrafts();
        assertNull(v.openF7("creditlimited"));
        assertEquals("error: 请先填写贴现机构。", v.lastNotification());
        assertFalse(v.click("creditlimited"));
        assertEquals("error: 授信占用需要明确使用贴现机构的授信额度，请先选择贴现机构", v.lastNotification());
        v.getModel().setValue("recbody", bankA);
        CreditLimitUseBean use = v.openF7("creditlimited").getCustomParam("KEY_F7PARAM");
        assertEquals(bankA, use.getFinOrgId());
        assertEquals("1500", plain(use.getBizAmt()));
        assertEquals(Date.valueOf("2024-03-02"), use.getEndDate());
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "甲银行授信"));
        ((BasedataEdit) v.getControl("creditlimited")).click();
        v.closeChild(SerializationUtils.toJsonString(Seed.map("creditLimitId", limit, "realBizAmt", 1000,
                "targetCurrencyId", cny, "exchangeAmt", 1000)));
        assertEquals("tip: 占用授信额度必须和票据合计金额相同，请重新占用授信。", v.lastNotification());
        assertNull(v.getModel().getValue("creditlimited"));
        ((BasedataEdit) v.getControl("creditlimited")).click();
        v.closeChild(SerializationUtils.toJsonString(Seed.map("creditLimitId", limit, "realBizAmt", 1500,
                "targetCurrencyId", cny, "exchangeAmt", 1500)));
        assertEquals(limit, ((DynamicObject) v.getModel().getValue("creditlimited")).getPkValue());
        assertEquals("1500", amount(v, "amountofcreditquery"));
        v.getModel().setValue("recbody", null);
        assertNull(v.getModel().getValue("creditlimited"));
        assertNull(v.getModel().getValue("creditcurrency"));
    }

    /**
     * A draft type whose credittype is removed must not block the picker; bizAmt is still the 1500
     * total.
     */
    @Test
    void creditLimitOpensForADraftTypeWithoutCreditType() {
        DynamicObject noCredit = Seed.load("cdm_draftbilltype", type);
        noCredit.set("credittype", null);
        Seed.save(noCredit);
        FormView v = withDrafts();
        v.getModel().setValue("recbody", bankA);
        CreditLimitUseBean use = v.openF7("creditlimited").getCustomParam("KEY_F7PARAM");
        assertEquals("1500", plain(use.getBizAmt()));
    }

    /**
     * Of the two credit-use records, the one with isrelease true is left out, so
     * amountofcreditquery shows 800. A row saved without billamt shows its draft's own 500 once
     * loaded.
     */
    @Test
    void aStoredApplicationShowsTheDraftAmountsAndTheOccupiedCredit() {
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "甲银行授信"));
        long id = Seed.id(Seed.save("cdm_discount_apply", "company", org, "currency", cny, "creditlimited", limit, "entrys",
                Seed.list(Seed.row("cdm_discount_apply", "entrys", "draftbill", d1, "billamt", new BigDecimal("800")))));
        Seed.save("cfm_credituse", "sourcebillid", id, "currency", cny, "realamt", new BigDecimal("700"), "isrelease", true);
        Seed.save("cfm_credituse", "sourcebillid", id, "currency", cny, "realamt", new BigDecimal("800"));
        FormView v = Host.openBill("cdm_discount_apply", id);
        assertEquals("800", amount(v, "amountofcreditquery"));
        assertEquals("[" + d1 + "]", v.getPageCache().get("selectedDraft"));
        long unsplit = Seed.id(Seed.save("cdm_discount_apply", "company", org, "entrys",
                Seed.list(Seed.row("cdm_discount_apply", "entrys", "draftbill", d2))));
        assertEquals("500", plain(Host.openBill("cdm_discount_apply", unsplit).getModel().getValue("billamt", 0)));
    }

    /**
     * beforeinvalidentry needs a selection and refuses when any selected row already has
     * isinvalid. Otherwise it passes the selected rows' draft ids as invalidDraftId to the
     * invaildentry operation. Once ispushtradebill is set, the same call is refused.
     */
    @Test
    void voidingRowsPassesTheirDraftsToTheOperation() {
        // B-DiscountApplyBillEdit-5
        FormView v = withDrafts();
        v.invokeOperation("beforeinvalidentry");
        assertEquals("tip: 请先选择要作废的分录。", v.lastNotification());
        ((EntryGrid) v.getControl("entrys")).selectRows(0);
        v.getModel().setValue("isinvalid", true, 1);
        ((EntryGrid) v.getControl("entrys")).selectRows(1, 0);
        v.invokeOperation("beforeinvalidentry");
        assertEquals("tip: 只能对未进行作废的分录操作作废", v.lastNotification());
        ((EntryGrid) v.getControl("entrys")).selectRows(0);
        v.invokeOperation("beforeinvalidentry");
        assertEquals("[" + d1 + "]", v.getOperationOption("invaildentry").getVariableValue("invalidDraftId"));
        v.getModel().setValue("ispushtradebill", true);
        v.invokeOperation("beforeinvalidentry");
        assertEquals("tip: 只能对未进行提交业务处理的单据的分录进行操作。", v.lastNotification());
    }
}
