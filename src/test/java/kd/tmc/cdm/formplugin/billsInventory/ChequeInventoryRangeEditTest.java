/*
 * Tests the range dialog that starts a cheque inventory: its defaults, the switch for counting by
 * bank account, the picker filters, and the load operation that creates the bill. Setup seeds a
 * CNY fund org as the login org and one account that holds both CNY and USD. open passes
 * isfromchequelist as y; without that parameter, load creates nothing.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;

class ChequeInventoryRangeEditTest {

    private long cny;
    private long usd;
    private long org;
    private long acct;
    /**
     * Midnight of the day used as both the data date and the inventory date.
     */
    private final Date day = DateUtils.stringToDate("2024-03-04", "yyyy-MM-dd");

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY"));
        usd = Seed.id(Seed.save("bd_currency", "number", "USD"));
        org = Seed.id(Seed.save("bos_org", "name", "总部", "fisbankroll", true, "basecurrency", cny));
        RequestContext.get().setOrgId(org);
        acct = Seed.id(Seed.save("bd_accountbanks", "number", "01", "currency", Seed.list(cny, usd)));
    }

    private FormView open() {
        return Host.openForm("cdm_chequeinventoryrange", Seed.map("isfromchequelist", "y"));
    }

    /**
     * Returns 0 for an empty field so ids compare without a null check.
     */
    private long id(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? 0L : value.getLong("id");
    }

    @Test
    void defaultsDatesOrgAndCurrency() {
        // C2-ChequeInventoryRangeEdit-1
        FormView view = open();
        // The default data date is yesterday at midnight, built by formatting to yyyy-MM-dd and
        // parsing back.
        Date yesterday = DateUtils.stringToDate(DateUtils.formatString(DateUtils.getLastDay(new Date(), 1), "yyyy-MM-dd"), "yyyy-MM-dd");
        assertEquals(yesterday, view.getModel().getValue("datdate"));
        assertEquals(org, id(view, "org"));
        assertEquals(cny, id(view, "currency"));
        // An account is set first so the org change can be seen to clear it.
        view.getModel().setValue("bankaccount", acct);
        long other = Seed.id(Seed.save("bos_org", "name", "分部", "fisbankroll", true, "basecurrency", usd));
        // A new fund org clears the account and sets the currency to its base currency, USD.
        view.getModel().setValue("org", other);
        assertNull(view.getModel().getValue("bankaccount"));
        assertEquals(usd, id(view, "currency"));
        // The inventory date at 15:00 and the data date at 00:01 are both stored as the bare day.
        view.getModel().setValue("inventorydate", new Date(day.getTime() + 3600_000L * 15));
        view.getModel().setValue("datdate", new Date(day.getTime() + 60_000L));
        assertEquals(day, view.getModel().getValue("inventorydate"));
        assertEquals(day, view.getModel().getValue("datdate"));
    }

    @Test
    void noLoginFundOrgLeavesOrgAndCurrencyEmpty() {
        // A login org without fisbankroll set gives no default org and therefore no default
        // currency.
        RequestContext.get().setOrgId(Seed.id(Seed.save("bos_org", "name", "行政", "basecurrency", cny)));
        FormView view = open();
        assertNull(view.getModel().getValue("org"));
        assertNull(view.getModel().getValue("currency"));
    }

    @Test
    void bankAccountRequiredOnlyWhenCountingByAccount() {
        // C2-ChequeInventoryRangeEdit-2
        FormView view = open();
        FieldEdit account = view.getControl("bankaccount");
        assertFalse(account.isMustInput());
        // The account is required only while counting by account, and turning that off also clears
        // the chosen account.
        view.getModel().setValue("isbybankaccount", true);
        assertTrue(account.isMustInput());
        view.getModel().setValue("bankaccount", acct);
        view.getModel().setValue("isbybankaccount", false);
        assertFalse(account.isMustInput());
        assertNull(view.getModel().getValue("bankaccount"));
    }

    @Test
    void pickersLimitedToValidOrgAccountAndCurrency() {
        // C2-ChequeInventoryRangeEdit-3
        Seed.save("bos_org", "name", "行政");
        // usdOnly holds only USD, so it is left out while the currency is CNY.
        long usdOnly = Seed.id(Seed.save("bd_accountbanks", "number", "02", "currency", Seed.list(usd)));
        FormView view = open();
        ListShowParameter orgs = view.openF7("org");
        assertEquals(Collections.singletonList(org), orgs.getCustomParam("range"));
        assertEquals(Collections.singletonList(org), Host.pickerRows(orgs));
        assertEquals(Collections.singletonList(acct), Host.pickerRows(view.openF7("bankaccount")));
        assertTrue(view.selectF7("bankaccount", acct));
        // After acct is picked, the currency picker lists both of its currencies.
        assertEquals(Arrays.asList(cny, usd), Host.pickerRows(view.openF7("currency")));
        // Clearing the currency does not block the account picker here: it opens listing both
        // accounts and still shows the currency tip.
        view.getModel().setValue("currency", null);
        assertEquals(Arrays.asList(acct, usdOnly), Host.pickerRows(view.openF7("bankaccount")));
        assertEquals("tip: 请先选择币种。", view.lastNotification());
        // Without an org the account picker still opens with an org tip, while the currency picker
        // is refused.
        view.getModel().setValue("org", null);
        assertNotNull(view.openF7("bankaccount"));
        assertEquals("tip: 请先选择资金组织。", view.lastNotification());
        assertNull(view.openF7("currency"));
    }

    @Test
    void loadCreatesTheChequeInventoryBill() {
        // C2-ChequeInventoryRangeEdit-4
        FormView view = open();
        view.getModel().setValue("datdate", day);
        view.getModel().setValue("inventorydate", day);
        // Load closes the dialog and returns the new bill id under inventoryBillId.
        view.invokeOperation("loadchequedata");
        assertTrue(view.isClosed());
        Object id = ((ParamMap) view.getReturnData()).get("inventoryBillId");
        // The bill takes the org, that org's base currency and the day set here as bizdate, and it
        // starts at status A.
        DynamicObject bill = Seed.load("cdm_chequeinventory", id);
        assertEquals(org, bill.getDynamicObject("company").getLong("id"));
        assertEquals(cny, bill.getDynamicObject("currency").getLong("id"));
        assertEquals(day, bill.getDate("bizdate"));
        assertEquals("A", bill.getString("billstatus"));
    }

    @Test
    void loadRefusesAnInventoryOfTheSameOrgAndDate() {
        // other is a second CNY account with no inventory of its own.
        long other = Seed.id(Seed.save("bd_accountbanks", "number", "02", "currency", Seed.list(cny)));
        // An inventory for account acct already exists for this org and date.
        Seed.save("cdm_chequeinventory", "company", org, "bizdate", day, "isbybankaccount", true, "bankaccount", acct);
        FormView view = open();
        view.getModel().setValue("datdate", day);
        // A whole-org request for the same date is refused.
        view.invokeOperation("loadchequedata");
        assertEquals("tip: 已存在该日期的盘点数据，不能重复盘点。", view.lastNotification());
        view.getModel().setValue("isbybankaccount", true);
        view.getModel().setValue("bankaccount", acct);
        // A request for account acct is refused as well, which brings the notification count to 2.
        view.invokeOperation("loadchequedata");
        assertEquals(2, view.getNotifications().size());
        view.getModel().setValue("bankaccount", other);
        // A different account passes, and the dialog closes.
        view.invokeOperation("loadchequedata");
        assertTrue(view.isClosed());
        FormView byAll = open();
        // Once a whole-org inventory for the date is also saved, even a request for account other
        // is refused and the dialog stays open.
        Seed.save("cdm_chequeinventory", "company", org, "bizdate", day);
        byAll.getModel().setValue("datdate", day);
        byAll.getModel().setValue("isbybankaccount", true);
        byAll.getModel().setValue("bankaccount", other);
        byAll.invokeOperation("loadchequedata");
        assertEquals("tip: 已存在该日期的盘点数据，不能重复盘点。", byAll.lastNotification());
        assertFalse(byAll.isClosed());
    }

    @Test
    void loadOutsideTheListCreatesNothing() {
        // Without isfromchequelist, the load operation creates no bill and leaves the dialog open.
        FormView view = Host.openForm("cdm_chequeinventoryrange", Seed.map());
        view.invokeOperation("loadchequedata");
        assertFalse(view.isClosed());
        assertTrue(QueryServiceHelper.query("cdm_chequeinventory", "id", null).isEmpty());
    }
}
