/*
 * Tests the dialog that generates blank cheques for a cheque inventory bill. Setup seeds two
 * currencies, a fund org whose base currency is CNY and which becomes the login org, and one CNY
 * bank account. It also seeds an inventory bill that expects 5 blank cheques and already holds one
 * row in its blank counted entry. open passes the inventory id and date as custom parameters and
 * filled sets the numbering rule. The tests then check the numbers confirm writes to the actual
 * cheque store and the counts it writes back to the bill.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;

class ChequeBlankAddEditTest {

    private long cny;
    private long usd;
    private long org;
    private long acct;
    private long inventory;

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY"));
        usd = Seed.id(Seed.save("bd_currency", "number", "USD"));
        org = Seed.id(Seed.save("bos_org", "name", "总部", "fisbankroll", true, "basecurrency", cny));
        RequestContext.get().setOrgId(org);
        long bank = Seed.id(Seed.save("bd_finorginfo", "name", "工行"));
        acct = Seed.id(Seed.save("bd_accountbanks", "number", "01", "bank", bank, "currency", Seed.list(cny)));
        // The single empty row in blankactual_cd_entry is why the actual counts checked below
        // start from 1.
        inventory = Seed.id(Seed.save("cdm_chequeinventory", "billno", "CI", "blankchequecount", 5,
                "blankactual_cd_entry", Seed.list(Seed.map())));
    }

    /**
     * isfromchequelist carries the inventory id as a string, and the inventorydate string becomes
     * the datadate of every generated cheque.
     */
    private FormView open() {
        return Host.openForm("cdm_blankactualgen", Seed.map("isfromchequelist", String.valueOf(inventory),
                "inventorydate", "2024-03-05"));
    }

    /**
     * startNo stays a string so that leading zeros survive; amount is how many numbers to
     * generate, and blankCount is how many of them are blank, which may not exceed amount.
     */
    private FormView filled(String startNo, int amount, int blankCount) {
        FormView view = open();
        view.getModel().setValue("accountbank", acct);
        view.getModel().setValue("coderule", "CHK####");
        view.getModel().setValue("replacechar", "#");
        view.getModel().setValue("startno", startNo);
        view.getModel().setValue("amount", amount);
        view.getModel().setValue("blankcount", blankCount);
        return view;
    }

    private List<String> chequeNos() {
        List<String> nos = new ArrayList<>();
        // The query is sorted by billno, so generated numbers come back in ascending order.
        QueryServiceHelper.query("cdm_actualchequef7", "billno", null, "billno").forEach(r -> nos.add(r.getString("billno")));
        return nos;
    }

    @Test
    void defaultsOrgCurrencyAndClearsTheAccount() {
        // C2-ChequeBlankAddEdit-1
        FormView view = open();
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(cny, ((DynamicObject) view.getModel().getValue("currency")).getLong("id"));
        // Changing the currency clears an account that was already chosen.
        view.getModel().setValue("accountbank", acct);
        view.getModel().setValue("currency", usd);
        assertNull(view.getModel().getValue("accountbank"));
        view.getModel().setValue("accountbank", acct);
        // Switching to another fund org clears the account and replaces the currency with that
        // org's base currency, USD here.
        view.getModel().setValue("org", Seed.save("bos_org", "name", "分部", "fisbankroll", true, "basecurrency", usd));
        assertNull(view.getModel().getValue("accountbank"));
        assertEquals(usd, ((DynamicObject) view.getModel().getValue("currency")).getLong("id"));
        Date day = DateUtils.stringToDate("2024-03-04", "yyyy-MM-dd");
        // A time of 09:00 is dropped, so the stored purchase date is midnight of the same day.
        view.getModel().setValue("purchdate", new Date(day.getTime() + 3600_000L * 9));
        assertEquals(day, view.getModel().getValue("purchdate"));
    }

    @Test
    void pickersLimitedToValidOrgAccountAndCurrency() {
        // C2-ChequeBlankAddEdit-2
        Seed.save("bd_accountbanks", "number", "02", "acctstatus", "closed", "currency", Seed.list(cny));
        Seed.save("bd_accountbanks", "number", "03", "currency", Seed.list(usd));
        FormView view = open();
        assertEquals(Collections.singletonList(org), view.openF7("org").getCustomParam("range"));
        assertEquals(Collections.singletonList(acct), Host.pickerRows(view.openF7("accountbank")));
        assertTrue(view.selectF7("accountbank", acct));
        // After an account is picked, the currency picker offers only that account's currencies.
        assertEquals(Collections.singletonList(cny), Host.pickerRows(view.openF7("currency")));
        // Without a currency, the account picker does not open and a tip is shown instead.
        view.getModel().setValue("currency", null);
        assertNull(view.openF7("accountbank"));
        assertEquals("tip: 请先选择币种。", view.lastNotification());
        // Without an org, the currency and account pickers both refuse and each adds the same org
        // tip, which gives the three tips listed below.
        view.getModel().setValue("org", null);
        assertNull(view.openF7("currency"));
        assertNull(view.openF7("accountbank"));
        assertEquals(Arrays.asList("tip: 请先选择币种。", "tip: 请先选择资金组织。", "tip: 请先选择资金组织。"),
                view.getNotifications());
    }

    @Test
    void confirmGeneratesBlankChequesIntoLedgerAndInventory() {
        // C2-ChequeBlankAddEdit-3
        FormView view = filled("0098", 3, 3);
        // With rule CHK#### and start 0098, three numbers are made by counting up and padding to
        // the four placeholder positions: 0098, 0099 and 0100.
        view.invokeOperation("confirm");
        assertEquals(Arrays.asList("CHK0098", "CHK0099", "CHK0100"), chequeNos());
        DynamicObject cheque = QueryServiceHelper.query("cdm_actualchequef7", "chequestatus,inventorystatus,checkstatus,"
                + "datadate,bank.name,org,currency", null).get(0);
        assertEquals("blank", cheque.getString("chequestatus"));
        assertEquals("B", cheque.getString("inventorystatus"));
        assertEquals("A", cheque.getString("checkstatus"));
        assertEquals(DateUtils.stringToDate("2024-03-05", "yyyy-MM-dd"), cheque.getDate("datadate"));
        assertEquals("工行", cheque.getString("bank.name"));
        assertEquals(org, cheque.getLong("org"));
        // The bill now holds the 3 new rows plus the existing counted row, so blankactualcount is
        // 4 and the difference against the expected 5 is 4 - 5 = -1.
        DynamicObject bill = Seed.load("cdm_chequeinventory", inventory);
        assertEquals(3, bill.getDynamicObjectCollection("blankactual_ncd_entry").size());
        assertEquals("CHK0100", bill.getDynamicObjectCollection("blankactual_ncd_entry").get(2)
                .getDynamicObject("e_ncd_blankactual").getString("billno"));
        assertEquals(4, bill.getInt("blankactualcount"));
        assertEquals(-1, bill.getInt("blankdifferecount"));
        // Confirm hands a ParamMap back to the caller and closes the dialog.
        assertTrue(view.getReturnData() instanceof ParamMap);
        assertTrue(view.isClosed());
    }

    @Test
    void moreBlankChequesThanChequesAreRefused() {
        // Asking for three blank cheques out of two is refused with a tip; nothing is saved and
        // the dialog stays open.
        FormView view = filled("1", 2, 3);
        view.invokeOperation("confirm");
        assertEquals("tip: 空白票据张数不能超过张数。", view.lastNotification());
        assertTrue(chequeNos().isEmpty());
        assertFalse(view.isClosed());
    }

    @Test
    void numbersStopAtTheLargestTheRunHolds() {
        FormView view = filled("9998", 5, 0);
        view.getModel().setValue("coderule", "A##B");
        view.getModel().setValue("startno", "98");
        // The rule now has only two placeholders, so counting from 98 fits just 98 and 99 although
        // 5 were asked, and the bill's count becomes 1 + 2 = 3.
        view.invokeOperation("confirm");
        assertEquals(Arrays.asList("A98B", "A99B"), chequeNos());
        assertEquals(3, Seed.load("cdm_chequeinventory", inventory).getInt("blankactualcount"));
    }
}
