/*
 * Tests the dialog that records one filled-in cheque for a cheque inventory bill. Setup seeds a
 * CNY fund org as the login org, a CNY account and a listed actual cheque of 50. It also seeds an
 * inventory bill that expects a filled amount of 300 and whose filled counted entry points at that
 * listed cheque. The confirm helper fills the account, number, pay amount, void flag and pay date,
 * then runs confirm. The tests read back the saved cheque and the totals written to the bill, and
 * also check defaults, required fields and picker filters.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;

class ChequeFilledAddEditTest {

    private long cny;
    private long usd;
    private long org;
    private long acct;
    private long inventory;
    /**
     * The inventory date handed to the dialog, held as midnight so that saved dates can be
     * compared with it directly.
     */
    private final Date day = DateUtils.stringToDate("2024-03-05", "yyyy-MM-dd");

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY"));
        usd = Seed.id(Seed.save("bd_currency", "number", "USD"));
        org = Seed.id(Seed.save("bos_org", "name", "总部", "fisbankroll", true, "basecurrency", cny));
        RequestContext.get().setOrgId(org);
        acct = Seed.id(Seed.save("bd_accountbanks", "number", "01", "currency", Seed.list(cny)));
        // This listed cheque's 50 is counted into the bill's actual filled amount alongside the
        // cheques the dialog adds.
        long listed = Seed.id(Seed.save("cdm_actualchequef7", "billno", "L1", "payamount", 50));
        inventory = Seed.id(Seed.save("cdm_chequeinventory", "filledchequeamount", 300,
                "filledactual_cd_entry", Seed.list(Seed.map("e_cd_filledactual", listed))));
    }

    private FormView open() {
        return Host.openForm("cdm_filledactualge", Seed.map("isfromchequelist", String.valueOf(inventory),
                "inventorydate", "2024-03-05"));
    }

    /**
     * Each call opens a fresh dialog, so repeated calls add separate cheques to the same bill.
     */
    private FormView confirm(String billno, int amount, boolean invalid) {
        FormView view = open();
        view.getModel().setValue("accountbank", acct);
        view.getModel().setValue("billno", billno);
        view.getModel().setValue("payamount", amount);
        view.getModel().setValue("isinvalid", invalid);
        // The pay date carries 10:00 to show that only the day is stored.
        view.getModel().setValue("paydate", new Date(day.getTime() + 3600_000L * 10));
        view.invokeOperation("confirm");
        return view;
    }

    /**
     * Returns 0 for an empty field, so assertions can compare ids without a null check.
     */
    private long id(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? 0L : value.getLong("id");
    }

    @Test
    void defaultsOrgCurrencyAndClearsTheAccount() {
        // C2-ChequeFilledAddEdit-1
        FormView view = open();
        assertEquals(org, id(view, "org"));
        assertEquals(cny, id(view, "currency"));
        view.getModel().setValue("accountbank", acct);
        // Switching org clears the account and sets the currency to the new org's base currency.
        view.getModel().setValue("org", Seed.save("bos_org", "name", "分部", "fisbankroll", true, "basecurrency", usd));
        assertNull(view.getModel().getValue("accountbank"));
        assertEquals(usd, id(view, "currency"));
        view.getModel().setValue("accountbank", acct);
        // Setting the currency again, even back to CNY, clears the account once more.
        view.getModel().setValue("currency", cny);
        assertNull(view.getModel().getValue("accountbank"));
    }

    @Test
    void payAmountRequiredUnlessVoided() {
        // C2-ChequeFilledAddEdit-2
        FormView view = open();
        FieldEdit payAmount = view.getControl("payamount");
        assertTrue(payAmount.isMustInput());
        // Confirm without a pay amount gives an error and keeps the dialog open.
        view.invokeOperation("confirm");
        assertEquals("error: 请填写填开金额。", view.lastNotification());
        assertFalse(view.isClosed());
        view.getModel().setValue("payamount", 80);
        // Marking the cheque void drops the required flag and resets the 80 already entered to
        // zero.
        view.getModel().setValue("isinvalid", true);
        assertFalse(payAmount.isMustInput());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("payamount")));
    }

    @Test
    void payeeTypeSetsTheReceiverType() {
        // C2-ChequeFilledAddEdit-3
        long supplier = Seed.id(Seed.save("bd_supplier", "name", "供应商甲"));
        // A non-fund org is seeded so the org receiver picker can be seen to leave it out.
        Seed.save("bos_org", "name", "非资金组织", "fisbankroll", false);
        FormView view = open();
        // The payee type defaults to supplier and the receiver type follows it, so the receiver
        // picker lists suppliers.
        assertEquals("bd_supplier", view.getModel().getValue("payeetype"));
        assertEquals("bd_supplier", view.getModel().getValue("receivertype"));
        assertEquals(Collections.singletonList(supplier), Host.pickerRows(view.openF7("receiver")));
        view.getModel().setValue("receivername", "甲");
        // The type other clears both the receiver type and the typed receiver name to empty
        // strings.
        view.getModel().setValue("payeetype", "other");
        assertEquals("", view.getModel().getValue("receivertype"));
        assertEquals("", view.getModel().getValue("receivername"));
        view.getModel().setValue("payeetype", "bos_org");
        assertEquals("bos_org", view.getModel().getValue("receivertype"));
        // An empty receiver type is put back to match the payee type.
        view.getModel().setValue("receivertype", "");
        assertEquals("bos_org", view.getModel().getValue("receivertype"));
        ListShowParameter picker = view.openF7("receiver");
        // For org receivers the picker gets the custom parameter 08 and a fisbankroll = 1 filter,
        // so only the fund org is listed.
        assertEquals("08", picker.getCustomParam("orgFuncId"));
        assertEquals("fisbankroll = 1", picker.getListFilterParameter().getQFilters().get(0).toString());
        assertEquals(Collections.singletonList(org), Host.pickerRows(picker));
    }

    @Test
    void receiverPickerNeedsAPayeeType() {
        FormView view = open();
        // With no payee type, the receiver picker does not open and a tip asks for one first.
        view.getModel().setValue("payeetype", "");
        assertNull(view.openF7("receiver"));
        assertEquals("tip: 请先选择收款人类型。", view.lastNotification());
    }

    @Test
    void pickersLimitedToValidOrgAccountAndCurrency() {
        // C2-ChequeFilledAddEdit-4
        Seed.save("bd_accountbanks", "number", "02", "acctstatus", "closed", "currency", Seed.list(cny));
        FormView view = open();
        assertEquals(Collections.singletonList(org), view.openF7("org").getCustomParam("range"));
        assertTrue(view.selectF7("accountbank", acct));
        assertEquals(Collections.singletonList(cny), Host.pickerRows(view.openF7("currency")));
        // Clearing the currency blocks the account picker, and clearing the org blocks the
        // currency picker, each with its own tip.
        view.getModel().setValue("currency", null);
        assertNull(view.openF7("accountbank"));
        assertEquals("tip: 请先选择币种。", view.lastNotification());
        view.getModel().setValue("org", null);
        assertNull(view.openF7("currency"));
        assertEquals("tip: 请先选择资金组织。", view.lastNotification());
    }

    @Test
    void confirmSavesTheFilledChequeIntoLedgerAndInventory() {
        // C2-ChequeFilledAddEdit-5
        FormView view = confirm("F1", 200, false);
        // The saved cheque is found by the number given to confirm.
        DynamicObject cheque = QueryServiceHelper.queryOne("cdm_actualchequef7", "chequestatus,inventorystatus,checkstatus,"
                + "paydate,datadate,payamount,payeetype,accountbank", new QFilter[]{
                new QFilter("billno", "=", "F1")});
        // A filled cheque is stored as used; paydate loses its time, datadate takes the inventory
        // date, and payee type keeps its supplier default.
        assertEquals("used", cheque.getString("chequestatus"));
        assertEquals("B", cheque.getString("inventorystatus"));
        assertEquals("A", cheque.getString("checkstatus"));
        assertEquals(day, cheque.getDate("paydate"));
        assertEquals(day, cheque.getDate("datadate"));
        assertEquals("bd_supplier", cheque.getString("payeetype"));
        assertEquals(acct, cheque.getLong("accountbank"));
        // One new row plus the listed row gives 2 cheques and 200 + 50 = 250, so the difference is
        // 250 - 300 = -50.
        DynamicObject bill = Seed.load("cdm_chequeinventory", inventory);
        assertEquals(1, bill.getDynamicObjectCollection("filledactual_ncd_entry").size());
        assertEquals(2, bill.getInt("filledactualcount"));
        assertEquals(0, new BigDecimal(250).compareTo(bill.getBigDecimal("filledacutaiamount")));
        assertEquals(0, new BigDecimal(-50).compareTo(bill.getBigDecimal("filleddiffamount")));
        assertTrue(view.getReturnData() instanceof ParamMap);
        assertTrue(view.isClosed());
    }

    @Test
    void listedAmountsCountOnceFromTheSecondCheque() {
        // Three confirms follow: a cheque of 200, a void cheque at 0, and a cheque of 100.
        confirm("F1", 200, false);
        confirm("F2", 0, true);
        confirm("F3", 100, false);
        // The listed 50 is counted only once however many cheques are added: 4 cheques, 50 + 200 +
        // 0 + 100 = 350, and a difference of 350 - 300 = 50.
        DynamicObject bill = Seed.load("cdm_chequeinventory", inventory);
        assertEquals(4, bill.getInt("filledactualcount"));
        assertEquals(0, new BigDecimal(350).compareTo(bill.getBigDecimal("filledacutaiamount")));
        assertEquals(0, new BigDecimal(50).compareTo(bill.getBigDecimal("filleddiffamount")));
        // The void cheque is stored with status invalid instead of used.
        assertEquals("invalid", QueryServiceHelper.queryOne("cdm_actualchequef7", "chequestatus",
                new QFilter[]{new QFilter("billno", "=", "F2")}).getString("chequestatus"));
    }
}
