/*
 * Tests the fee tab shared by three draft and payable bill forms and the org that follows a bill's
 * company. A new fee row takes its business amount and currency from the bill header, whose amount
 * field name differs per form. Setting the company on open fills org without marking the model
 * changed. A user's company change does mark it changed, and an empty company leaves the last org.
 */
package kd.tmc.cdm.formplugin.bill;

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

class ApplyBizBillFeeTabEditTest {

    private long cny;
    private long org;

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY", "name", "人民币"));
        org = Seed.org("总部");
    }

    /** A new fee row of the stored bill: the business amount and currency it takes. */
    private DynamicObject feeRow(String form, String amountField) {
        // The stored bill has one fee row, yet the opened bill shows none; only the newly created
        // row is checked.
        long pk = Seed.id(Seed.save(form, "company", org, "currency", cny, amountField, 300,
                "feedetail", Seed.list(Seed.row(form, "feedetail", "bizamount", 1))));
        FormView view = Host.openBill(form, pk);
        assertEquals(0, view.getModel().getEntryRowCount("feedetail"));
        view.getModel().createNewEntryRow("feedetail");
        return view.getModel().getEntryRowEntity("feedetail", 0);
    }

    @Test
    void feeTabTakesTheBillsAmountAndCurrencyFields() {
        // A-ApplyBizBillFeeTabEdit-1
        for (String[] form : new String[][]{{"cdm_drafttradebill", "amount"}, {"cdm_payablebill_ap_manual", "amounttotal"},
                {"cdm_payablebill", "amount"}}) {
            DynamicObject row = feeRow(form[0], form[1]);
            // compareTo ignores scale, so 300 and 300.00 both pass.
            assertEquals(0, new BigDecimal(300).compareTo(row.getBigDecimal("bizamount")), form[0]);
            assertEquals(cny, row.getDynamicObject("bizcurrency").getPkValue(), form[0]);
        }
    }

    @Test
    void orgFollowsTheCompanyWithoutMarkingTheFormChanged() {
        // A-ApplyBizBillFeeTabEdit-2
        long other = Seed.org("分部");
        FormView view = Host.openBill("cdm_drafttradebill", Seed.save("cdm_drafttradebill", "company", org).getPkValue());
        // The company stored as org is copied into org on open without marking the model changed.
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertFalse(view.getModel().getDataChanged());
        // the user's own change of company (and any edit before it) keeps the form changed
        view.getModel().setValue("company", other);
        assertEquals(other, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertTrue(view.getModel().getDataChanged());
        view.getModel().setValue("company", null);
        // An empty company leaves the org from the last company.
        assertEquals(other, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
    }
}
