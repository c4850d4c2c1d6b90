/*
 * Drives the bank drafts bill form through its data model and checks the fields the form derives.
 * setUp saves three currencies, an org whose base currency is CNY, and a multi-currency bank
 * account whose default is USD. Most tests start from billWithRow, which fills the header and adds
 * one entry row. They then set row values and assert the recomputed fields, the values rolled back
 * on refused input, and the tips shown. The rules covered are currency defaults, sub-bill ranges,
 * totals, date order, bank numbers, circulation status, header checks before adding rows, and
 * refresh after save.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.util.DateUtils;

class BankDraftsEditTest {

    private long cny;
    private long usd;
    private long org;
    private long acct;

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY", "name", "人民币"));
        usd = Seed.id(Seed.save("bd_currency", "number", "USD", "name", "美元"));
        Seed.save("bd_currency", "number", "EUR", "name", "欧元");
        org = Seed.id(Seed.save("bos_org", "name", "总部", "fisbankroll", true, "basecurrency", cny));
        // Holds CNY and USD with USD as the default, so ismulcurrency is saved as true.
        acct = account(usd, cny, usd);
    }

    /**
     * Each currency becomes a row of the currency entry through fbasedataid, and ismulcurrency is
     * true only when there is more than one row.
     */
    private long account(long defaultCurrency, Object... currencies) {
        Object[] rows = new Object[currencies.length];
        for (int i = 0; i < currencies.length; i++) {
            rows[i] = Seed.row("bd_accountbanks", "currency", "fbasedataid", currencies[i]);
        }
        return Seed.id(Seed.save("bd_accountbanks", "company", org, "name", "基本户", "bankaccountnumber", "6222",
                "currency", Seed.list(rows), "defaultcurrency", defaultCurrency, "ismulcurrency", rows.length > 1));
    }

    private static Date day(String text) {
        // Parses to midnight of that day, so the result can equal a date-only model value.
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    private static Date today() {
        // Formatting and then parsing drops the time of day, giving today at midnight.
        return day(DateUtils.formatString(new Date(), "yyyy-MM-dd"));
    }

    /** A new bill with its header filled and one row added through newentry. */
    private FormView billWithRow() {
        FormView view = Host.openBill("cdm_bankdrafts");
        // The header must be set before newentry, or the row is refused as in
        // headerMustBeFilledBeforeTheFirstRow. datadate gets its default and billcurrency follows
        // org and account.
        view.getModel().setValue("org", org);
        view.getModel().setValue("bankaccount", acct);
        view.getModel().setValue("biztype", "1");
        view.invokeOperation("newentry");
        return view;
    }

    private static long id(Object basedata) {
        // Base data fields come back from the model as DynamicObjects, so the id is read from the
        // object.
        return ((DynamicObject) basedata).getLong("id");
    }

    @Test
    void newBillDataDateIsYesterdayAndDateOnly() {
        // C1-BankDraftsEdit-1
        FormView view = Host.openBill("cdm_bankdrafts");
        // A new bill defaults datadate to yesterday. Setting the current time is then stored as
        // today's date with no time part.
        assertEquals(DateUtils.getLastDay(today(), 1), view.getModel().getValue("datadate"));
        view.getModel().setValue("datadate", new Date());
        assertEquals(today(), view.getModel().getValue("datadate"));
    }

    @Test
    void currencyFollowsOrgAndBankAccount() {
        // C1-BankDraftsEdit-2
        FormView view = Host.openBill("cdm_bankdrafts");
        IDataModel model = view.getModel();
        model.setValue("org", org);
        // Setting the org alone gives its base currency, CNY.
        assertEquals(cny, id(model.getValue("billcurrency")));
        model.setValue("bankaccount", acct);
        // The account's default currency, USD, replaces the org's currency.
        assertEquals(usd, id(model.getValue("billcurrency")));
        // This account has default currency 0 and holds only CNY, so the currency falls back to
        // CNY and the picker offers CNY alone.
        model.setValue("bankaccount", account(0L, cny));
        assertEquals(cny, id(model.getValue("billcurrency")));
        assertEquals(Seed.list(cny), Host.pickerRows(view.openF7("billcurrency")));

        long stored = Seed.id(Seed.save("cdm_bankdrafts", "org", org, "bankaccount", acct));
        FormView opened = Host.openBill("cdm_bankdrafts", stored);
        // A stored bill using acct offers both of that account's currencies in the picker.
        assertEquals(Seed.list(cny, usd), Host.pickerRows(opened.openF7("billcurrency")));
    }

    @Test
    void draftAmountAndSubBillRange() {
        // C1-BankDraftsEdit-3
        IDataModel model = billWithRow().getModel();
        // A negative amount is replaced by the minimum of 0.01.
        model.setValue("e_draftamount", new BigDecimal("-5"), 0);
        assertEquals(0, new BigDecimal("0.01").compareTo((BigDecimal) model.getValue("e_draftamount", 0)));
        model.setValue("e_draftamount", new BigDecimal("12.34"), 0);
        model.setValue("e_issplit", true, 0);
        // With split on, 12.34 becomes 1234 units of 0.01, giving range 1 to 1234.
        assertEquals("1-1234", model.getValue("e_subbillrange", 0));
        model.setValue("e_subbillendflag", 2000L, 0);
        // End flag 2000 with start 1 counts 2000 units, so the amount becomes 20.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) model.getValue("e_draftamount", 0)));
        assertEquals("1-2000", model.getValue("e_subbillrange", 0));
        model.setValue("e_subbillstartflag", 5L, 0);
        // Start 5 leaves 2000 - 5 + 1 = 1996 units, giving 19.96.
        assertEquals(0, new BigDecimal("19.96").compareTo((BigDecimal) model.getValue("e_draftamount", 0)));
        assertEquals("5-2000", model.getValue("e_subbillrange", 0));
        model.setValue("e_draftamount", new BigDecimal("1"), 0);
        // Amount 1 is 100 units from start 5, so the end becomes 5 + 100 - 1 = 104.
        assertEquals("5-104", model.getValue("e_subbillrange", 0));
        model.setValue("e_issplit", false, 0);
        // Turning split off resets the range to "0" and both flags to 0.
        assertEquals("0", model.getValue("e_subbillrange", 0));
        assertEquals(0L, model.getValue("e_subbillstartflag", 0));
        assertEquals(0L, model.getValue("e_subbillendflag", 0));
    }

    @Test
    void subBillFlagsOutOfOrderOrNotPositiveAreRefused() {
        FormView view = billWithRow();
        IDataModel model = view.getModel();
        model.setValue("e_draftamount", new BigDecimal("1"), 0);
        model.setValue("e_issplit", true, 0);
        model.setValue("e_subbillendflag", 0L, 0);
        // End 0 is below start 1, and the order message is reported for it rather than the
        // not-positive one.
        assertEquals("tip: 第 1 行：子票包结束标识不能小于子票包开始标识。", view.lastNotification());
        // The refused end is set to 1, so the range shrinks to "1-1" and the total follows that
        // single unit to 0.01.
        assertEquals(1L, model.getValue("e_subbillendflag", 0));
        assertEquals("1-1", model.getValue("e_subbillrange", 0));
        assertEquals(0, new BigDecimal("0.01").compareTo((BigDecimal) model.getValue("totalamount")));
        model.setValue("e_subbillendflag", 100L, 0);
        // Start 300 above end 100 is refused, and the start goes back to 1.
        model.setValue("e_subbillstartflag", 300L, 0);
        assertEquals("tip: 第 1 行：子票包结束标识不能小于子票包开始标识。", view.lastNotification());
        assertEquals(1L, model.getValue("e_subbillstartflag", 0));
        model.setValue("e_subbillstartflag", -3L, 0);
        // A start of -3 gets the not-positive tip, and the range stays 1 to 100.
        assertEquals("tip: 第 1 行：子票包标识不能小于等于0。", view.lastNotification());
        assertEquals(1L, model.getValue("e_subbillstartflag", 0));
        assertEquals("1-100", model.getValue("e_subbillrange", 0));
    }

    @Test
    void totalAmountAndCount() {
        // C1-BankDraftsEdit-4
        FormView view = billWithRow();
        IDataModel model = view.getModel();
        model.setValue("e_draftamount", new BigDecimal("1.5"), 0);
        view.invokeOperation("newentry");
        model.setValue("e_draftamount", new BigDecimal("2"), 1);
        // The total adds the row amounts, 1.5 + 2 = 3.5, and count is the number of rows.
        assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) model.getValue("totalamount")));
        assertEquals(2, model.getValue("count"));
        // The second row was added without split, so its range is "0".
        assertEquals("0", model.getValue("e_subbillrange", 1));
        model.deleteEntryRow("bankdraftentry", 0);
        // Deleting row 0 leaves only the 2, with count 1.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) model.getValue("totalamount")));
        assertEquals(1, model.getValue("count"));
        model.deleteEntryData("bankdraftentry");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("totalamount")));
        // Clearing the whole entry brings the total back to zero and count to 0.
        assertEquals(0, model.getValue("count"));
    }

    @Test
    void expiryDateNotBeforeIssueDate() {
        // C1-BankDraftsEdit-5
        FormView view = billWithRow();
        IDataModel model = view.getModel();
        model.setValue("e_draftbillexpiredate", day("2024-06-01"), 0);
        // Without an issue date, an expiry date is refused and the field stays empty.
        assertEquals("tip: 第 1 行：请先选择出票日期。", view.lastNotification());
        assertNull(model.getValue("e_draftbillexpiredate", 0));
        model.setValue("e_issuedate", day("2024-05-10"), 0);
        // An expiry date equal to the issue date is accepted without a tip.
        model.setValue("e_draftbillexpiredate", day("2024-05-10"), 0);
        model.setValue("e_draftbillexpiredate", day("2024-05-09"), 0);
        assertEquals("tip: 第 1 行：到期日期不能早于出票日期。", view.lastNotification());
        // The earlier date is refused, and the previous expiry date stays.
        assertEquals(day("2024-05-10"), model.getValue("e_draftbillexpiredate", 0));
        model.setValue("e_draftbillexpiredate", null, 0);
        assertNull(model.getValue("e_draftbillexpiredate", 0));
        // Clearing the expiry date adds no tip, so only the two refusals were notified.
        assertEquals(2, view.getNotifications().size());
    }

    @Test
    void bankNumbersAndAcceptorBank() {
        // C1-BankDraftsEdit-6
        long bank = Seed.id(Seed.save("bd_bebank", "name", "工行北京分行", "union_number", "102100000001"));
        IDataModel model = billWithRow().getModel();
        model.setValue("e_drawerbank", bank, 0);
        model.setValue("e_receiverbank", bank, 0);
        // Choosing a bank copies its union_number into the matching bank number field.
        assertEquals("102100000001", model.getValue("e_drawerbankno", 0));
        assertEquals("102100000001", model.getValue("e_receiverbankno", 0));
        model.setValue("e_drafttype", "AC01", 0);
        model.setValue("e_accepteraccount", "888", 0);
        model.setValue("e_accepterbebank", bank, 0);
        // With type AC01, choosing the acceptor's bank also fills the acceptor bank, name and bank
        // number, and clears the acceptor account.
        assertEquals(bank, id(model.getValue("e_accepterbank", 0)));
        assertEquals("工行北京分行", model.getValue("e_acceptername", 0));
        assertEquals("102100000001", model.getValue("e_accepterbankno", 0));
        assertTrue(model.getValue("e_accepteraccount", 0).toString().isEmpty());
        model.setValue("e_accepterbebank", null, 0);
        // Clearing the acceptor's bank clears the bank and name filled from it.
        assertNull(model.getValue("e_accepterbank", 0));
        assertTrue(model.getValue("e_acceptername", 0).toString().isEmpty());
        model.setValue("e_accepterbebank", bank, 0);
        model.setValue("e_accepteraccount", "888", 0);
        model.setValue("e_drafttype", "AC02", 0);
        // Switching to type AC02 clears the acceptor's bank and account.
        assertNull(model.getValue("e_accepterbebank", 0));
        assertTrue(model.getValue("e_accepteraccount", 0).toString().isEmpty());
    }

    @Test
    void circulationStatusFromTransferFlag() {
        // C1-BankDraftsEdit-7
        IDataModel model = billWithRow().getModel();
        model.setValue("e_transferflag", "em00", 0);
        // Lower-case em00 still maps to a status, so the flag is not matched in upper case only.
        assertEquals("TF0301", model.getValue("e_cirstatus", 0));
        model.setValue("e_transferflag", "EM01", 0);
        assertEquals("TF0303", model.getValue("e_cirstatus", 0));
    }

    @Test
    void headerMustBeFilledBeforeTheFirstRow() {
        // C1-BankDraftsEdit-8
        FormView view = Host.openBill("cdm_bankdrafts");
        view.getModel().setValue("datadate", null);
        // With datadate cleared the header is incomplete, so newentry fails, lists the required
        // header fields, and adds no row.
        assertEquals(false, view.invokeOperation("newentry").isSuccess());
        assertEquals("tip: 请先填写 资金组织,银行账号,数据日期,币种,票据业务分类。", view.lastNotification());
        assertEquals(0, view.getModel().getEntryRowCount("bankdraftentry"));
    }

    @Test
    void refreshAfterSave() {
        // C1-BankDraftsEdit-9
        FormView view = billWithRow();
        view.invokeOperation("save");
        // Saving refreshes the view once and persists count 1 for the single row.
        assertEquals(1, view.getViewUpdates());
        assertEquals(1, Seed.load("cdm_bankdrafts", view.getModel().getDataEntity().getPkValue()).getInt("count"));
    }
}
