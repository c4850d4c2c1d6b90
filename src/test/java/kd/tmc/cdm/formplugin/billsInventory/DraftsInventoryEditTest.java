/*
 * Checks the dialog that sets the range for a draft inventory: its default values, when the bank
 * account is required, how the pickers are limited, and how loading creates the inventory bill.
 * Before each test, setUp clears the seed store and creates two currencies, a fund org whose base
 * currency is CNY (made the request's current org) and one bank account holding both currencies.
 * open() pins the data date to a fixed day so that drafts seeded by drafts() match it. Each test
 * sets model values or runs operations, then reads notifications, confirmations, the closed state
 * and the return data.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;

class DraftsInventoryEditTest {

    /**
     * Record ids are reassigned by setUp for each test, so no test sees ids left over from
     * another.
     */
    private long cny;
    private long usd;
    private long org;
    private long acct;
    /**
     * Midnight of a fixed day, shared by open() and drafts() so that the dialog's data date
     * matches the seeded bank drafts exactly.
     */
    private final Date day = DateUtils.stringToDate("2024-03-04", "yyyy-MM-dd");

    @BeforeEach
    void setUp() {
        // The store is reset first so that queries and counts, such as the single bill expected in
        // loadWithoutBankDataAsksFirst, see only this test's records.
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY"));
        usd = Seed.id(Seed.save("bd_currency", "number", "USD"));
        org = Seed.id(Seed.save("bos_org", "name", "总部", "fisbankroll", true, "basecurrency", cny));
        // The org is saved before it becomes the current org; defaultsDatesOrgAndCurrency expects
        // the dialog to default to this org and to its CNY base currency.
        RequestContext.get().setOrgId(org);
        // The account lists both currencies, so it stays offered in the account picker whether the
        // dialog's currency is CNY or USD.
        acct = Seed.id(Seed.save("bd_accountbanks", "number", "01", "currency", Seed.list(cny, usd)));
    }

    private FormView open() {
        FormView view = Host.openForm("cdm_billinventoryrange", Seed.map());
        view.getModel().setValue("datdate", day);
        return view;
    }

    /**
     * Seeds one bank-draft record for the shared org, day, CNY and account, with two entries: the
     * first always "A", the second with the given status. A call with "B" is expected to block
     * loading, while "A" lets it through.
     */
    private void drafts(String status) {
        Seed.save("cdm_bankdrafts", "org", org, "datadate", day, "billcurrency", cny, "bankaccount", acct,
                "bankdraftentry", Seed.list(Seed.map("e_inventorystatus", "A"), Seed.map("e_inventorystatus", status)));
    }

    /**
     * Returns 0 for an empty reference field so that the result can be compared with a long id
     * without a null check.
     */
    private long id(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? 0L : value.getLong("id");
    }

    @Test
    void defaultsDatesOrgAndCurrency() {
        // C2-DraftsInventoryEdit-1
        FormView view = Host.openForm("cdm_billinventoryrange", Seed.map());
        // Yesterday truncated to midnight by a format-and-parse round trip. For example, a run at
        // 15:30 on the 5th gives the 4th at 00:00, so the default data date is expected to have no
        // time part.
        Date yesterday = DateUtils.stringToDate(DateUtils.formatString(DateUtils.getLastDay(new Date(), 1), "yyyy-MM-dd"), "yyyy-MM-dd");
        assertEquals(yesterday, view.getModel().getValue("datdate"));
        assertEquals(org, id(view, "org"));
        assertEquals(cny, id(view, "currency"));
        view.getModel().setValue("bankaccount", acct);
        // The saved org object is passed directly; changing the org is expected to clear the
        // chosen account and switch the currency to the new org's USD base currency.
        view.getModel().setValue("org", Seed.save("bos_org", "name", "分部", "fisbankroll", true, "basecurrency", usd));
        assertNull(view.getModel().getValue("bankaccount"));
        assertEquals(usd, id(view, "currency"));
        // This sets 20:00 on the shared day, and the stored inventory date is expected to be cut
        // back to midnight of that day.
        view.getModel().setValue("inventorydate", new Date(day.getTime() + 3600_000L * 20));
        assertEquals(day, view.getModel().getValue("inventorydate"));
    }

    @Test
    void bankAccountRequiredWhenCountingByAccount() {
        // C2-DraftsInventoryEdit-2
        FormView view = open();
        // The control is fetched once, and its must-input flag is read again after each toggle of
        // isbybankaccount.
        FieldEdit account = view.getControl("bankaccount");
        assertFalse(account.isMustInput());
        view.getModel().setValue("isbybankaccount", true);
        assertTrue(account.isMustInput());
        // With counting by account on and no account chosen, the load stops at validation: an
        // error is shown and no confirmation is raised.
        view.invokeOperation("loadinventorydata");
        assertEquals("error: 请填写银行账户。", view.lastNotification());
        assertNull(view.lastConfirm());
        view.getModel().setValue("bankaccount", acct);
        // Turning counting by account off is expected both to drop the required flag and to clear
        // the account that was already chosen.
        view.getModel().setValue("isbybankaccount", false);
        assertFalse(account.isMustInput());
        assertNull(view.getModel().getValue("bankaccount"));
    }

    @Test
    void pickersLimitedToValidOrgAccountAndCurrency() {
        // C2-DraftsInventoryEdit-3
        long usdOnly = Seed.id(Seed.save("bd_accountbanks", "number", "02", "currency", Seed.list(usd)));
        FormView view = open();
        // The org picker receives a "range" custom parameter listing only the current fund org.
        assertEquals(Collections.singletonList(org), view.openF7("org").getCustomParam("range"));
        assertEquals(Collections.singletonList(acct), Host.pickerRows(view.openF7("bankaccount")));
        view.getModel().setValue("currency", usd);
        assertTrue(view.selectF7("bankaccount", usdOnly));
        // With the USD-only account chosen, the currency picker is expected to offer just USD.
        assertEquals(Collections.singletonList(usd), Host.pickerRows(view.openF7("currency")));
        view.getModel().setValue("currency", null);
        // With no currency, the account picker does not open (null) and a tip asks for the
        // currency first.
        assertNull(view.openF7("bankaccount"));
        assertEquals("tip: 请先选择币种。", view.lastNotification());
        view.getModel().setValue("org", null);
        // With the org cleared, both pickers refuse to open, and the last tip asks for the fund
        // org.
        assertNull(view.openF7("bankaccount"));
        assertNull(view.openF7("currency"));
        assertEquals("tip: 请先选择资金组织。", view.lastNotification());
    }

    @Test
    void loadCreatesTheDraftInventoryFromBankData() {
        // C2-DraftsInventoryEdit-4
        drafts("A");
        FormView view = open();
        view.getModel().setValue("isbybankaccount", true);
        view.getModel().setValue("bankaccount", acct);
        view.invokeOperation("loadinventorydata");
        assertTrue(view.isClosed());
        // The created bill's id comes back under "inventoryBillId". Loading the bill shows that
        // the dialog's org, account and data date were copied to company, bankaccount and bizdate.
        Object id = ((ParamMap) view.getReturnData()).get("inventoryBillId");
        DynamicObject bill = Seed.load("cdm_businessnventory", id);
        assertEquals(org, bill.getDynamicObject("company").getLong("id"));
        assertEquals(acct, bill.getDynamicObject("bankaccount").getLong("id"));
        assertEquals(day, bill.getDate("bizdate"));
    }

    @Test
    void loadWithoutBankDataAsksFirst() {
        // No bank drafts exist for the day, so loading asks an OK/Cancel question before going on.
        FormView view = open();
        view.invokeOperation("loadinventorydata");
        assertEquals("票据盘点，需要通过银行票据数据功能导入实点票据数据作为盘点依据，是否继续盘点？", view.lastConfirm().message);
        assertEquals(MessageBoxOptions.OKCancel, view.lastConfirm().options);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertFalse(view.isClosed());
        view.invokeOperation("loadinventorydata");
        view.answerConfirm(MessageBoxResult.OK);
        assertTrue(view.isClosed());
        // Exactly one bill exists, which shows that the cancelled run created nothing and only the
        // confirmed run did.
        assertEquals(1, QueryServiceHelper.query("cdm_businessnventory", "id", null).size());
    }

    @Test
    void loadRefusesDataAlreadyInventoried() {
        // The second entry is "B", which marks the CNY data for the day as already inventoried.
        drafts("B");
        FormView view = open();
        view.invokeOperation("loadinventorydata");
        assertEquals("tip: 数据日期的数据已经盘点完毕，不能重复盘点。", view.lastNotification());
        assertFalse(view.isClosed());
        // The seeded drafts are in CNY, so after switching to USD they no longer match; the check
        // passes and the load falls through to the no-data confirmation, showing that the check
        // depends on the currency.
        view.getModel().setValue("currency", usd);
        view.invokeOperation("loadinventorydata");
        assertEquals("票据盘点，需要通过银行票据数据功能导入实点票据数据作为盘点依据，是否继续盘点？", view.lastConfirm().message);
    }
}
