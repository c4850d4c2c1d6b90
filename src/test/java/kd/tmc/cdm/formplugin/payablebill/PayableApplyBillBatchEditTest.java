/*
 * Tests the batch payable-application form F and its entry rows E through the stub host: one test
 * per job first, then rules and error paths. Most tests save a bill through bill or open, which
 * prefill the head-office org and CNY, then change fields on the model and read back derived
 * values. These include totals that skip voided rows, occupied credit and surety split by billing
 * type and surety rate, expiry limits from the draft type, and drawer, receiver and accepter
 * details filled from base data. Confirms, notifications, shown child forms and invoked operations
 * are read back from the FormView to check the form's dialogs.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;

class PayableApplyBillBatchEditTest {

    /**
     * Form id of the application under test; every stored bill and every row helper uses it.
     */
    private static final String F = "cdm_payablebill_ap_manual";
    /**
     * Key of the application's entry rows.
     */
    private static final String E = "entryentity";

    private long cny;
    private long org;
    /**
     * Draft type with settlement type 1 and medium 2, used by most tests.
     */
    private long bank;
    /**
     * Draft type with settlement type 3 and medium 2, used for the accepter side and as the type
     * to switch to.
     */
    private long business;
    /**
     * Draft type with settlement type 4 and medium 1, used for the blank-paper start number and
     * the drawer-org tests.
     */
    private long check;

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY", "name", "人民币"));
        // The org has fisbankroll true and CNY as base currency, so it falls within the drawer
        // company range and gives the default currency.
        org = Seed.id(Seed.save("bos_org", "number", "A", "name", "总部", "fisbankroll", true, "basecurrency", cny));
        bank = type("1", "2");
        business = type("3", "2");
        check = type("4", "1");
    }

    /**
     * Every type defaults the expiry to 6 months after issue and allows at most 12 months; the
     * expiry tests depend on these two spans.
     */
    private static long type(String settlement, String medium) {
        return Seed.id(Seed.save("cdm_draftbilltype", "name", "T" + settlement, "settlementtype", settlement,
                "billmedium", medium, "defaulttime", 6, "defaultunit", "month", "validitytime", 12, "unit", "month"));
    }

    private static Date d(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * Goes through toString and strips trailing zeros, so an Integer 100 and a BigDecimal 100.00
     * compare equal. A null value is not allowed.
     */
    private static BigDecimal n(Object value) {
        return new BigDecimal(value.toString()).stripTrailingZeros();
    }

    /**
     * Builds one entry row of F from field/value pairs.
     */
    private static DynamicObject row(Object... values) {
        return Seed.row(F, E, values);
    }

    /** A stored application of the head office in CNY with the fields given (rows as "entryentity", list). */
    private long bill(Object... values) {
        List<Object> all = new ArrayList<>(Arrays.asList("company", org, "currency", cny));
        all.addAll(Arrays.asList(values));
        return Seed.id(Seed.save(F, all.toArray()));
    }

    private FormView open(Object... values) {
        return Host.openBill(F, bill(values));
    }

    private static Object value(FormView view, String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /**
     * Reads a base-data field as its Long primary key, or 0 when empty, so a test cannot tell an
     * empty field from id 0.
     */
    private static long id(FormView view, String key, int row) {
        DynamicObject ref = (DynamicObject) view.getModel().getValue(key, row);
        return ref == null ? 0L : (Long) ref.getPkValue();
    }

    /**
     * Wraps a single picked row for closeChild.
     */
    private static ListSelectedRowCollection chosen(ListSelectedRow row) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        return rows;
    }

    /**
     * Casts the control to FieldEdit, so the key must name a field control.
     */
    private static boolean mustInput(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    void defaultsForNewBillNewRowAndCopy() {
        // A-PayableApplyBillBatchEdit-1
        FormView fresh = Host.openBill(F);
        // A new bill has receiver required and starts with one empty row.
        assertTrue(mustInput(fresh, "receiver"));
        assertEquals(1, fresh.getModel().getEntryRowCount(E));

        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100)));
        // newentry fills the drawer name of the added row from the head-office org and raises
        // count to 2.
        view.invokeOperation("newentry");
        assertEquals("总部", value(view, "drawername", 1));
        assertEquals(2, view.getModel().getValue("count"));

        long pk = bill("draftbilltype", bank, "creditlimit", Seed.save("cfm_creditlimit", "name", "L1").getPkValue(),
                E, Seed.list(row("amount", 100, "entry_amountofcredit", 80, "suretyinput", true),
                        row("amount", 50, "entry_amountofcredit", 50, "invalid", true)));
        // The copy drops the credit limit and suretyinput and sets innercreditlimit. It totals
        // only the live row, so amounttotal is 100 and creditamount 80, with the voided 50 row
        // left out.
        FormView copy = Host.copyBill(F, pk);
        assertNull(copy.getModel().getValue("creditlimit"));
        assertEquals(true, copy.getModel().getValue("innercreditlimit"));
        assertEquals(n(100), n(copy.getModel().getValue("amounttotal")));
        assertEquals(n(80), n(copy.getModel().getValue("creditamount")));
        assertEquals(false, value(copy, "suretyinput", 0));
    }

    /**
     * Changing the draft type asks first because it resets row amounts to 0. Yes on the bank type
     * hides acceptercompany, shows acceptdate, makes draweraccount required, sets the drawer
     * company to the org and accepteraccount to "0". No on a later change keeps the bank type.
     */
    @Test
    void draftTypeLayoutConfirmedChangeAndRequiredOnSave() {
        // A-PayableApplyBillBatchEdit-2
        FormView view = open(E, Seed.list(row("amount", 100)));
        view.getModel().setValue("draftbilltype", bank);
        assertEquals("修改票据类型会恢复默认的开票金额，是否继续？", view.lastConfirm().message);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(false, view.isVisible("acceptercompany"));
        assertEquals(true, view.isVisible("acceptdate"));
        assertTrue(mustInput(view, "draweraccount"));
        assertEquals(org, id(view, "drawercompany", 0));
        assertEquals("0", view.getModel().getValue("accepteraccount"));
        assertEquals(n(0), n(value(view, "amount", 0)));

        view.getModel().setValue("draftbilltype", check);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(bank, id(view, "draftbilltype", 0));

        FormView none = open();
        // Save without a type is refused with an error, yet save still appears among the invoked
        // operations.
        none.invokeOperation("save");
        assertEquals("error: 请选择票据类型", none.lastNotification());
        assertTrue(none.getOperations().contains("save"));
    }

    /**
     * Billstatus D hides bar_save and submitdraft. For a bill without a status, the stub reports
     * null for bar_save, not false.
     */
    @Test
    void discardedBillHidesTheEditingToolbar() {
        // A-PayableApplyBillBatchEdit-3
        FormView view = open("billstatus", "D");
        assertEquals(false, view.isVisible("bar_save"));
        assertEquals(false, view.isVisible("submitdraft"));
        assertNull(open().isVisible("bar_save"));
    }

    /**
     * Guarantee billing at surety rate 20 splits amount 300 into credit 300 × 0.8 = 240 and surety
     * 300 × 0.2 = 60. amounttotal is 300 because the voided 50 row is left out, while count
     * includes it, so a new row makes 3.
     */
    @Test
    void amountTotalAndRowCount() {
        // A-PayableApplyBillBatchEdit-4
        FormView view = open("draftbilltype", bank, "billingtype", ",guarantee,", "promisrate", 20,
                E, Seed.list(row("amount", 100), row("amount", 50, "invalid", true)));
        view.getModel().setValue("amount", 300, 0);
        assertEquals(n(300), n(view.getModel().getValue("amounttotal")));
        assertEquals(n(240), n(value(view, "entry_amountofcredit", 0)));
        assertEquals(n(60), n(value(view, "entry_suretyamount", 0)));
        view.getModel().createNewEntryRow(E);
        assertEquals(3, view.getModel().getValue("count"));
    }

    /**
     * entry_suretyamount stays disabled until iseditsuretyamount is set, which also hides the
     * header suretymoney. Before that, the header surety is 1000 × 10% = 100. With credit billing
     * and a row surety of 300, the row and header credit are 1000 − 300 = 700.
     */
    @Test
    void suretyMoneyHeaderAndPerRow() {
        // A-PayableApplyBillBatchEdit-5
        FormView view = Host.openBill(F);
        IDataModel model = view.getModel();
        assertEquals(false, view.isEnabled("entry_suretyamount", 0));
        model.setValue("amount", 1000, 0);
        model.setValue("promisrate", 10);
        assertEquals(n(100), n(model.getValue("suretymoney")));
        model.setValue("iseditsuretyamount", true);
        assertEquals(true, view.isEnabled("entry_suretyamount", 0));
        assertEquals(false, view.isVisible("suretymoney"));
        model.setValue("billingtype", ",credit,");
        model.setValue("entry_suretyamount", 300, 0);
        assertEquals(n(700), n(value(view, "entry_amountofcredit", 0)));
        assertEquals(n(700), n(model.getValue("creditamount")));
    }

    /**
     * advconap_surety is enabled with guarantee billing, where 20% surety leaves credit 1000 × 0.8
     * = 800 on the row and the header. Billing "assure,mortgage" enables advconap_gcuse, stores
     * guarantee ",2,4," and puts the whole 1000 on credit.
     */
    @Test
    void billingTypeAndOccupiedCreditPerRow() {
        // A-PayableApplyBillBatchEdit-6
        FormView view = open("draftbilltype", bank, "promisrate", 20, "amounttotal", 1000, E, Seed.list(row("amount", 1000)));
        assertEquals(false, view.isEnabled("advconap_surety"));
        view.getModel().setValue("billingtype", ",guarantee,");
        assertEquals(true, view.isEnabled("advconap_surety"));
        assertEquals(n(800), n(value(view, "entry_amountofcredit", 0)));
        assertEquals(n(800), n(view.getModel().getValue("creditamount")));
        view.getModel().setValue("billingtype", "assure,mortgage");
        assertEquals(true, view.isEnabled("advconap_gcuse"));
        assertEquals(",2,4,", view.getModel().getValue("guarantee"));
        assertEquals(n(1000), n(value(view, "entry_amountofcredit", 0)));
    }

    /**
     * Issue 2024-08-31 plus the 6-month default gives 2025-02-28, the last day of the shorter
     * month. An expiry of 2026-01-01 is past the 12-month limit, and one of 2024-08-01 is before
     * issue. Both show an error, and the row ends at 2025-08-31, issue plus 12 months.
     */
    @Test
    void issueDateGivesTheDefaultExpiryAndExpiryStaysInItsLimits() {
        // A-PayableApplyBillBatchEdit-7
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100)));
        view.getModel().setValue("issuedate", d("2024-08-31"), 0);
        assertEquals(d("2025-02-28"), value(view, "draftbillexpiredate", 0));
        view.getModel().setValue("draftbillexpiredate", d("2026-01-01"), 0);
        assertEquals("error: 到期日超过了票据类型允许的最长期限。", view.lastNotification());
        assertEquals(d("2025-08-31"), value(view, "draftbillexpiredate", 0));
        view.getModel().setValue("draftbillexpiredate", d("2024-08-01"), 0);
        assertEquals("error: 到期日必须晚于出票日。", view.lastNotification());
        assertEquals(d("2025-08-31"), value(view, "draftbillexpiredate", 0));
    }

    /**
     * Clicking the credit limit sends a CreditLimitUseBean with the bill id, the credit org typed
     * as bd_finorginfo and the comprehensive credit type. Its bizAmt is 800, the head creditamount
     * rather than the 1000 total, and it ends on the row's expiry.
     */
    @Test
    void creditLimitPickerGetsTheBillAndReturnsTheChosenLimit() {
        // A-PayableApplyBillBatchEdit-8
        long comprehensive = Seed.id(Seed.save("cfm_credittype", "name", "综合授信", "iscomprehensive", true));
        long finOrg = Seed.id(Seed.save("bd_finorginfo", "name", "工商银行"));
        long pk = bill("draftbilltype", bank, "billno", "P1", "creditlimitorg", finOrg, "creditamount", 800,
                "amounttotal", 1000, E, Seed.list(row("amount", 1000, "draftbillexpiredate", d("2025-01-01"))));
        FormView view = Host.openBill(F, pk);
        ((BasedataEdit) view.getControl("creditlimit")).click();
        CreditLimitUseBean bean = ((ListShowParameter) view.lastShownForm()).getCustomParam("KEY_F7PARAM");
        assertEquals(pk, (long) bean.getPkId());
        assertEquals(finOrg, (long) bean.getFinOrgId());
        assertEquals("bd_finorginfo", bean.getCreditFinType());
        assertEquals(comprehensive, (long) bean.getCreditTypeId());
        assertEquals(n(800), n(bean.getBizAmt()));
        assertEquals(d("2025-01-01"), bean.getEndDate());

        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "L1"));
        // The returned JSON sets the limit, and amountofcredit takes exchangeAmt 5000, not
        // realBizAmt 800. Clearing creditlimitorg then clears the limit and the credit currency.
        view.closeChild("{\"creditLimitId\":" + limit + ",\"realBizAmt\":800,\"targetCurrencyId\":" + cny
                + ",\"exchangeAmt\":5000}");
        assertEquals(limit, id(view, "creditlimit", 0));
        assertEquals(n(5000), n(view.getModel().getValue("amountofcredit")));
        view.getModel().setValue("creditlimitorg", null);
        assertNull(view.getModel().getValue("creditlimit"));
        assertNull(view.getModel().getValue("creditcurrency"));
    }

    /**
     * The drawer company F7 is ranged to both fisbankroll orgs. The account F7 offers the org's
     * non-virtual account only, leaving out its virtual account and the other org's. Picking the
     * account fills its name, the bank name and the number 102100 from the finance org's bebank
     * union_number. Changing the company refills the drawer name and clears the account.
     */
    @Test
    void drawerCompanyAndDrawerAccount() {
        // A-PayableApplyBillBatchEdit-9
        long other = Seed.id(Seed.save("bos_org", "name", "分部", "fisbankroll", true, "basecurrency", cny));
        long bebank = Seed.id(Seed.save("bd_bebank", "name", "工行北京", "number", "B1", "union_number", "102100"));
        long finOrg = Seed.id(Seed.save("bd_finorginfo", "name", "工商银行", "bebank", bebank));
        long account = account(org, "normal", false, finOrg);
        account(org, "normal", true, finOrg);
        account(other, "normal", false, finOrg);
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100, "drawercompany", org)));
        assertEquals(Arrays.asList(org, other), view.openF7("drawercompany").getCustomParam("range"));
        assertEquals(Collections.singletonList(account), Host.pickerRows(view.openF7("draweraccount")));

        view.getModel().setValue("draweraccount", account, 0);
        assertEquals("账户", value(view, "draweraccountname", 0));
        assertEquals("工商银行", value(view, "drawerbankname", 0));
        assertEquals("102100", value(view, "drawerbankno", 0));
        view.getModel().setValue("drawercompany", other, 0);
        assertEquals("分部", value(view, "drawername", 0));
        assertNull(value(view, "draweraccount", 0));
    }

    /**
     * Saves a bank account whose number is "N" + company, which lets the accepter test predict it.
     */
    private static long account(long company, String status, boolean virtual, long finOrg) {
        return Seed.id(Seed.save("bd_accountbanks", "name", "账户", "number", "N" + company, "bankaccountnumber",
                "62" + company, "company", company, "acctstatus", status, "isvirtual", virtual, "bank", finOrg));
    }

    /**
     * Of three papers on the account, 0000 is used, so the lowest blank number 0001 becomes
     * basedraftbillno even though 0002 was saved first. Clearing the currency clears it.
     */
    @Test
    void startDraftNumberIsTheLowestBlankPaperNumber() {
        // A-PayableApplyBillBatchEdit-10
        long account = account(org, "normal", false, 0L);
        Seed.save("cdm_actualchequef7", "billno", "0002", "chequestatus", "blank", "accountbank", account, "currency", cny);
        long first = Seed.id(Seed.save("cdm_actualchequef7", "billno", "0001", "chequestatus", "blank",
                "accountbank", account, "currency", cny));
        Seed.save("cdm_actualchequef7", "billno", "0000", "chequestatus", "used", "accountbank", account, "currency", cny);
        FormView view = open("draftbilltype", check, E, Seed.list(row("amount", 100)));
        view.getModel().setValue("draweraccount", account, 0);
        assertEquals(first, id(view, "basedraftbillno", 0));
        view.getModel().setValue("currency", null);
        assertNull(value(view, "basedraftbillno", 0));
    }

    /**
     * Payee type other makes receivername required and receiver optional, and bd_supplier reverses
     * that. Picking the supplier fills its name and, from the bank row flagged isdefault_bank,
     * account 222, the bank and number 308. For bos_org, the receiver F7 is given orgFuncId 08.
     */
    @Test
    void receiverChoiceFillsTheDefaultAccount() {
        // A-PayableApplyBillBatchEdit-11
        long bebank = Seed.id(Seed.save("bd_bebank", "name", "招行", "union_number", "308"));
        long supplier = Seed.id(Seed.save("bd_supplier", "name", "供应商甲", "entry_bank", Seed.list(
                Seed.row("bd_supplier", "entry_bank", "bankaccount", "111"),
                Seed.row("bd_supplier", "entry_bank", "bankaccount", "222", "isdefault_bank", true, "bank", bebank))));
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100)));
        view.getModel().setValue("payeetype", "other", 0);
        assertTrue(mustInput(view, "receivername"));
        assertFalse(mustInput(view, "receiver"));
        view.getModel().setValue("payeetype", "bd_supplier", 0);
        assertTrue(mustInput(view, "receiver"));
        view.getModel().setValue("receivertype", "bd_supplier", 0);
        view.getModel().setValue("receiver", supplier, 0);
        assertEquals("供应商甲", value(view, "receivername", 0));
        assertEquals("222", value(view, "receiveraccount", 0));
        assertEquals(bebank, id(view, "receiverbank", 0));
        assertEquals("308", value(view, "receiverbankno", 0));
        view.getModel().setValue("payeetype", "bos_org", 0);
        assertEquals("08", view.openF7("receiver").getCustomParam("orgFuncId"));
    }

    /**
     * The receiveraccount click opens a bd_supplier list. Returning the supplier with the bank
     * row's entry key copies account 333 and bank number 308, and picking another receiverbank
     * refills the number from that bank's union_number.
     */
    @Test
    void receiverAccountListAndReceiverBank() {
        // A-PayableApplyBillBatchEdit-12
        long bebank = Seed.id(Seed.save("bd_bebank", "name", "招行", "union_number", "308"));
        DynamicObject bankRow = Seed.row("bd_supplier", "entry_bank", "bankaccount", "333", "bank", bebank);
        long supplier = Seed.id(Seed.save("bd_supplier", "name", "供应商甲", "entry_bank", Seed.list(bankRow)));
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100, "receivertype", "bd_supplier",
                "receiver", supplier)));
        view.click("receiveraccount");
        ListShowParameter list = (ListShowParameter) view.lastShownForm();
        assertEquals("bd_supplier", list.getBillFormId());
        ListSelectedRow chosen = new ListSelectedRow(supplier);
        chosen.setEntryPrimaryKeyValue(bankRow.getPkValue());
        view.closeChild(chosen(chosen));
        assertEquals("333", value(view, "receiveraccount", 0));
        assertEquals("308", value(view, "receiverbankno", 0));

        long other = Seed.id(Seed.save("bd_bebank", "name", "建行", "union_number", "105"));
        view.getModel().setValue("receiverbank", other, 0);
        assertEquals("105", value(view, "receiverbankno", 0));
    }

    /**
     * With the business type, choosing acceptercompany fills its name and the row's
     * creditlimitcompany. The account list omits the closed account. Picking the normal one fills
     * its number, the bank name and the bebank number B1. A later accepterfinorg replaces the
     * number with its union_number 102 and sets creditlimitorg.
     */
    @Test
    void accepterSide() {
        // A-PayableApplyBillBatchEdit-13
        long accepter = Seed.id(Seed.save("bos_org", "name", "承兑企业", "fisbankroll", true));
        long bebank = Seed.id(Seed.save("bd_bebank", "name", "工行北京", "number", "B1"));
        long finOrg = Seed.id(Seed.save("bd_finorginfo", "name", "工商银行", "union_number", "102", "bebank", bebank));
        long account = account(accepter, "normal", false, finOrg);
        account(accepter, "closed", false, finOrg);
        FormView view = open("draftbilltype", business, E, Seed.list(row("amount", 100)));
        view.getModel().setValue("acceptercompany", accepter);
        assertEquals("承兑企业", view.getModel().getValue("acceptername"));
        assertEquals(accepter, id(view, "creditlimitcompany", 0));
        view.click("accepteraccount");
        assertEquals(Collections.singletonList(account), Host.pickerRows((ListShowParameter) view.lastShownForm()));
        view.getModel().setValue("accepteraccountid", account);
        assertEquals("N" + accepter, view.getModel().getValue("accepteraccount"));
        assertEquals("工商银行", view.getModel().getValue("accepterbankname"));
        assertEquals("B1", view.getModel().getValue("accepterbankno"));

        view.getModel().setValue("accepterfinorg", finOrg);
        assertEquals("102", view.getModel().getValue("accepterbankno"));
        assertEquals(finOrg, id(view, "creditlimitorg", 0));
    }

    /**
     * Picking an org whose base currency is USD through the company click switches the bill
     * currency to USD.
     */
    @Test
    void companyPickSetsTheCurrency() {
        // A-PayableApplyBillBatchEdit-14
        long usd = Seed.id(Seed.save("bd_currency", "number", "USD", "name", "美元"));
        long other = Seed.id(Seed.save("bos_org", "name", "香港", "fisbankroll", true, "basecurrency", usd));
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100)));
        ((BasedataEdit) view.getControl("company")).click();
        view.closeChild(chosen(new ListSelectedRow(other)));
        assertEquals(other, id(view, "company", 0));
        assertEquals(usd, id(view, "currency", 0));
    }

    /**
     * Voiding row 1 (200) of a bill with a stored credit use saves invalid on that row. It lowers
     * both amounttotal and the credit use's realamt from 300 to 100.
     */
    @Test
    void voidSelectedRows() {
        // A-PayableApplyBillBatchEdit-15
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "L1"));
        long pk = bill("draftbilltype", bank, "billstatus", "B", "creditlimit", limit, "amounttotal", 300,
                "creditamount", 300, E, Seed.list(row("amount", 100, "entry_amountofcredit", 100),
                        row("amount", 200, "entry_amountofcredit", 200)));
        long use = Seed.id(Seed.save("cfm_credituse", "sourcebilltype", F, "sourcebillid", pk, "isrelease", "0",
                "realamt", 300, "currency", cny));
        FormView view = Host.openBill(F, pk);
        view.clickEntryRow(E, 1);
        view.invokeOperation("invalidnetry");
        assertEquals("success: 作废成功", view.lastNotification());
        DynamicObject stored = Seed.load(F, pk);
        assertTrue(stored.getDynamicObjectCollection(E).get(1).getBoolean("invalid"));
        assertEquals(n(100), n(stored.get("amounttotal")));
        assertEquals(n(100), n(Seed.load("cfm_credituse", use).get("realamt")));
    }

    /**
     * entryimport opens cas_entryimport for E. Of three sheet rows, the two supplier rows import
     * as 1500 and 800 and replace the blank 0 row, for a total of 2300, with the drawer company
     * defaulting to the org. The customer of another org is rejected with a row message.
     */
    @Test
    void importRowsFromASheet() {
        // A-PayableApplyBillBatchEdit-16
        long supplier = Seed.id(Seed.save("bd_supplier", "name", "供应商甲", "createorg", org));
        Seed.save("bd_supplier", "name", "乙公司", "createorg", org);
        Seed.save("bd_customer", "name", "客户乙", "createorg", Seed.org("分部"));
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 0)));
        view.invokeOperation("entryimport");
        FormShowParameter shown = view.lastShownForm();
        assertEquals("cas_entryimport", shown.getFormId());
        assertEquals(E, shown.getCustomParam("BillEntryId"));
        List<Map<String, String>> rows = Arrays.asList(sheetRow("1500", "供应商", "供应商甲"),
                sheetRow("800", "供应商", "乙公司"), sheetRow("", "客户", "客户乙"));
        view.closeChild(Seed.map("rowDatas", rows));
        assertEquals(2, view.getModel().getEntryRowCount(E));
        assertEquals(n(1500), n(value(view, "amount", 0)));
        assertEquals(n(800), n(value(view, "amount", 1)));
        assertEquals(n(2300), n(view.getModel().getValue("amounttotal")));
        assertEquals(supplier, id(view, "receiver", 0));
        assertEquals(org, id(view, "drawercompany", 0));
        assertEquals("数据导入异常, 提示信息如下!\n第7行：该组织无权使用此客户。\r\n", view.getMessages().get(0));
    }

    /**
     * Builds a sheet row with an empty drawercompany.number, leaving the drawer company to the
     * form.
     */
    private static Map<String, String> sheetRow(String amount, String payeeType, String receiver) {
        return cells("amount", amount, "payeetype", payeeType, "receiver.name", receiver, "drawercompany.number", "");
    }

    /**
     * Pairs keys and values in insertion order; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> cells(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Credit billing: 1000 with surety 200 gives credit 800, 500 with credit 600 is capped at 500,
     * and 300 and 200 take their own amounts. The unknown drawer company number on row 2 does not
     * lose its 300, so amounttotal is 2000.
     */
    @Test
    void importedAmountsAreNotSwallowedByTheCellsBefore() {
        Seed.save("bd_supplier", "name", "供应商甲", "number", "S1", "createorg", org);
        FormView view = open("draftbilltype", bank, "billingtype", ",credit,", E, Seed.list(row("amount", 0)));
        view.invokeOperation("entryimport");
        view.closeChild(Seed.map("rowDatas", Arrays.asList(cells("amount", "1000", "entry_suretyamount", "200"),
                cells("amount", "500", "entry_amountofcredit", "600"),
                cells("amount", "300", "payeetype", "供应商", "receiver.number", "S1", "receiver.name", "供应商甲",
                        "drawercompany.number", "无此企业"), cells("amount", "200"))));
        assertEquals(n(800), n(value(view, "entry_amountofcredit", 0)));
        assertEquals(n(500), n(value(view, "entry_amountofcredit", 1)));
        assertEquals(n(300), n(value(view, "entry_amountofcredit", 2)));
        assertEquals(n(200), n(value(view, "entry_amountofcredit", 3)));
        assertEquals(n(2000), n(view.getModel().getValue("amounttotal")));

        // Guarantee at 20% gives row 1 a surety of 500 × 0.2 = 100. After a new row and a
        // confirmed switch to the business type, suretymoney is 0.
        FormView guarantee = open("draftbilltype", bank, "billingtype", ",guarantee,", "promisrate", 20,
                E, Seed.list(row("amount", 0)));
        guarantee.invokeOperation("entryimport");
        guarantee.closeChild(Seed.map("rowDatas", Arrays.asList(cells("amount", "1000"), cells("amount", "500"))));
        assertEquals(n(1500), n(guarantee.getModel().getValue("amounttotal")));
        assertEquals(n(100), n(value(guarantee, "entry_suretyamount", 1)));
        guarantee.getModel().createNewEntryRow(E);
        guarantee.getModel().setValue("draftbilltype", business);
        guarantee.answerConfirm(MessageBoxResult.Yes);
        assertEquals(n(0), n(guarantee.getModel().getValue("suretymoney")));
    }

    /**
     * With no draft type set, a drawer account still fills its name, and the credit F7 opens with
     * bizAmt 100.
     */
    @Test
    void drawerAccountAndCreditLimitBeforeABillTypeIsChosen() {
        long account = Seed.id(Seed.save("bd_accountbanks", "name", "基本户", "bankaccountnumber", "6222"));
        FormView view = open("creditamount", 100, "amounttotal", 100,
                E, Seed.list(row("amount", 100, "draftbillexpiredate", d("2025-01-01"))));
        view.getModel().setValue("draweraccount", account, 0);
        assertEquals("基本户", value(view, "draweraccountname", 0));
        CreditLimitUseBean use = view.openF7("creditlimit").getCustomParam("KEY_F7PARAM");
        assertEquals(n(100), n(use.getBizAmt()));
    }

    /**
     * Guarantee billing asks before submitdraft pushes, and afterpush runs only after Yes. Credit
     * billing pushes straight away.
     */
    @Test
    void submitForRegistrationAsksWhenSuretyIsMissing() {
        // A-PayableApplyBillBatchEdit-17
        FormView view = open("draftbilltype", bank, "billingtype", ",guarantee,");
        assertFalse(view.clickItem("submitdraft"));
        assertTrue(view.lastConfirm().message.startsWith("开票申请有未缴存的保证金"));
        assertFalse(view.getOperations().contains("afterpush"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getOperations().contains("afterpush"));

        FormView credit = open("draftbilltype", bank, "billingtype", ",credit,");
        credit.clickItem("submitdraft");
        assertTrue(credit.getOperations().contains("afterpush"));
    }

    /**
     * A bill with source cas asks before deletion; a bill with no source is deleted without a
     * confirm.
     */
    @Test
    void deletingABillNotHandRegisteredIsConfirmed() {
        // A-PayableApplyBillBatchEdit-18
        long pk = bill("source", "cas");
        FormView view = Host.openBill(F, pk);
        assertFalse(view.clickItem("bar_del"));
        assertEquals("该单据不是手工登记的单据（来源：出纳），是否继续删除？", view.lastConfirm().message);
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(Seed.load(F, pk));

        long hand = bill();
        Host.openBill(F, hand).clickItem("bar_del");
        assertNull(Seed.load(F, hand));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    void expiryLowerBoundIsTheEditedRowsIssueDate() {
        // The lower bound comes from the edited row's issue date 2024-08-01, not row 0's
        // 2024-01-01, and the refused expiry resets to 2025-08-01, twelve months later.
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100, "issuedate", d("2024-01-01")),
                row("amount", 100, "issuedate", d("2024-08-01"), "draftbillexpiredate", d("2025-01-01"))));
        view.clickEntryRow(E, 1);
        view.getModel().setValue("draftbillexpiredate", d("2024-06-01"), 1);
        assertEquals("error: 到期日必须晚于出票日。", view.lastNotification());
        assertEquals(d("2025-08-01"), value(view, "draftbillexpiredate", 1));
    }

    @Test
    void drawerOrgFillsTheDrawerBank() {
        // Choosing drawerorg fills the bank name and union number. Clearing it leaves an empty
        // string, not null.
        long finOrg = Seed.id(Seed.save("bd_finorginfo", "name", "农业银行", "union_number", "103"));
        FormView view = open("draftbilltype", check, E, Seed.list(row("amount", 100)));
        view.getModel().setValue("drawerorg", finOrg, 0);
        assertEquals("农业银行", value(view, "drawerbankname", 0));
        assertEquals("103", value(view, "drawerbankno", 0));
        view.getModel().setValue("drawerorg", null, 0);
        assertEquals("", value(view, "drawerbankno", 0));
    }

    @Test
    void amountAndSuretyOutOfRangeArePutBack() {
        // With credit billing, a row amount of 0 is put back to 2000, and amounttotal stays 2900,
        // the two live rows without the voided 400.
        FormView credit = open("draftbilltype", bank, "billingtype", ",credit,", "amounttotal", 2900, E,
                Seed.list(row("amount", 2000), row("amount", 400, "invalid", true), row("amount", 900)));
        credit.getModel().setValue("amount", 0, 0);
        assertEquals(n(2000), n(value(credit, "amount", 0)));
        assertEquals(n(2900), n(credit.getModel().getValue("amounttotal")));

        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100), row("amount", 0)));

        // A surety of 150 on amount 100 is outside the range [0,100] and resets to 0. A surety on
        // row 1, whose amount is 0, also resets.
        view.getModel().setValue("entry_suretyamount", 150, 0);
        assertEquals("tip: 第1行分录保证金值范围为【0，100】", view.lastNotification());
        assertEquals(n(0), n(value(view, "entry_suretyamount", 0)));
        view.getModel().setValue("entry_suretyamount", 10, 1);
        assertEquals("tip: 请先填写第2行分录开票金额", view.lastNotification());
        assertEquals(n(0), n(value(view, "entry_suretyamount", 1)));

        // Without a currency, addsuretyentry shows a tip and adds no surety row.
        view.getModel().setValue("currency", null);
        view.invokeOperation("addsuretyentry");
        assertEquals("tip: 币种，开票金额不能为空", view.lastNotification());
        assertEquals(0, view.getModel().getEntryRowCount("entry_surety"));
    }

    /**
     * The credit of 1600 on row 0, above its amount 1500, is refused. Row 1 surety 200 then gives
     * credit 1000 − 200 = 800, and creditamount becomes 1500 + 800 = 2300.
     */
    @Test
    void refusedCreditLeavesTheNextSuretyEditToTheUser() {
        FormView view = open("draftbilltype", bank, "billingtype", ",credit,", "iseditsuretyamount", true,
                "amounttotal", 2500, "creditamount", 1500,
                E, Seed.list(row("amount", 1500, "entry_amountofcredit", 1500), row("amount", 1000)));
        view.getModel().setValue("entry_amountofcredit", 1600, 0);
        view.getModel().setValue("entry_suretyamount", 200, 1);
        assertEquals(n(800), n(value(view, "entry_amountofcredit", 1)));
        assertEquals(n(2300), n(view.getModel().getValue("creditamount")));
    }

    /**
     * A row credit of 120 above amount 100 shows a tip and keeps 60. A header creditamount of 150
     * above the total 100 is set to 0.
     */
    @Test
    void occupiedCreditAboveTheAmountIsRefused() {
        FormView view = open("draftbilltype", bank, "amounttotal", 100, E,
                Seed.list(row("amount", 100, "entry_amountofcredit", 60)));
        view.getModel().setValue("entry_amountofcredit", 120, 0);
        assertEquals("tip: 占用授信额度必须小于等于开票金额。", view.getNotifications().get(0));
        assertEquals(n(60), n(value(view, "entry_amountofcredit", 0)));
        view.getModel().setValue("creditamount", 150);
        assertEquals("tip: 实际占用授信金额必须小于等于票据金额合计。", view.lastNotification());
        assertEquals(n(0), n(view.getModel().getValue("creditamount")));
    }

    /**
     * The credit F7 is refused in turn for a row without expiry and no occupied credit, for a
     * missing credit org, for rows with different drawer banks, and, with inner credit on the
     * business type, for all rows voided.
     */
    @Test
    void creditLimitPickerIsRefusedUntilTheBillIsReady() {
        FormView empty = open("draftbilltype", bank, E, Seed.list(row("amount", 100)));
        assertNull(empty.openF7("creditlimit"));
        assertEquals("error: 请先录入第 1 行分录的票据到期日。请先录入分录的占用授信额度！", empty.lastNotification());

        Object[] ready = {"creditamount", 100, "amounttotal", 100};
        FormView noOrg = open(concat(ready, "draftbilltype", bank, E, Seed.list(row("draftbillexpiredate", d("2025-01-01")))));
        assertNull(noOrg.openF7("creditlimit"));
        assertEquals("tip: 请先填写授信机构。", noOrg.lastNotification());

        FormView banks = open(concat(ready, "draftbilltype", business, E, Seed.list(
                row("draftbillexpiredate", d("2025-01-01"), "drawerbankname", "工行"),
                row("draftbillexpiredate", d("2025-01-01"), "drawerbankname", "建行"))));
        assertNull(banks.openF7("creditlimit"));
        assertEquals("tip: 分录的出票人开户银行不一致。", banks.lastNotification());

        Seed.save("cfm_credittype", "name", "综合授信", "iscomprehensive", true);
        FormView voided = open(concat(ready, "draftbilltype", business, "innercreditlimit", true, "creditlimitcompany", org,
                E, Seed.list(row("draftbillexpiredate", d("2025-01-01"), "invalid", true))));
        assertNull(voided.openF7("creditlimit"));
        assertEquals("tip: 开票申请明细已全部作废。", voided.lastNotification());
    }

    /**
     * Joins the shared head pairs with test-specific pairs into one array for open.
     */
    private static Object[] concat(Object[] first, Object... more) {
        List<Object> all = new ArrayList<>(Arrays.asList(first));
        all.addAll(Arrays.asList(more));
        return all.toArray();
    }

    /**
     * Only the credit use with isrelease 0 counts, so amountofcredit is 700 and creditcurrency is
     * CNY.
     */
    @Test
    void storedCreditUseShowsOnLoad() {
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "L1"));
        long pk = bill("draftbilltype", bank, "creditlimit", limit);
        Seed.save("cfm_credituse", "sourcebillid", pk, "isrelease", "1", "realamt", 1, "currency", cny);
        Seed.save("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "realamt", 700, "currency", cny);
        FormView view = Host.openBill(F, pk);
        assertEquals(n(700), n(view.getModel().getValue("amountofcredit")));
        assertEquals(cny, id(view, "creditcurrency", 0));
    }

    /**
     * Voiding is refused for a row tied to an fbd_suretybill through debtbillid, for a selection
     * that includes a voided row (row 0 stays live), and with no selection.
     */
    @Test
    void voidIsRefusedForLinkedSuretyPayableRowsAndNoSelection() {
        long linked = bill("draftbilltype", bank, E, Seed.list(row("amount", 100)));
        Seed.save("fbd_suretybill", "entry", Seed.list(Seed.row("fbd_suretybill", "entry", "debtbillid", linked)));
        FormView view = Host.openBill(F, linked);
        view.clickEntryRow(E, 0);
        view.invokeOperation("invalidnetry");
        assertEquals("tip: 只能对开票登记为否且作废为否且存入保证金为否的分录操作作废", view.lastNotification());

        FormView payable = open("draftbilltype", bank, E, Seed.list(row("amount", 100), row("amount", 5, "invalid", true)));
        ((EntryGrid) payable.getControl(E)).selectRows(0, 1);
        payable.invokeOperation("invalidnetry");
        assertEquals("tip: 只能作废开票登记为“否”且作废为“否”的数据。", payable.lastNotification());
        assertFalse((Boolean) value(payable, "invalid", 0));

        FormView none = open("draftbilltype", bank, E, Seed.list(row("amount", 100)));
        none.invokeOperation("invalidnetry");
        assertEquals("tip: 请选择要作废的开票申请明细", none.lastNotification());
    }

    /**
     * Row 0 has no receiver, so the account click gets a tip. Row 1's supplier has no bank rows,
     * so it gets another tip and no list opens.
     */
    @Test
    void receiverAccountNeedsAReceiverWithBankRows() {
        long supplier = Seed.id(Seed.save("bd_supplier", "name", "无账户供应商"));
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100),
                row("receivertype", "bd_supplier", "receiver", supplier)));
        view.click("receiveraccount");
        assertEquals("tip: 请先选择收款人。", view.lastNotification());
        view.clickEntryRow(E, 1);
        view.click("receiveraccount");
        assertEquals("tip: 该供应商/客户没有维护银行账户。", view.lastNotification());
        assertNull(view.lastShownForm());
    }

    /**
     * A finance org without bebank gives its own union_number 313, and one linked to a bebank
     * gives that bank's number B9.
     */
    @Test
    void drawerBankNumberFallsBackFromTheFinanceOrgToTheBankNumber() {
        long plain = Seed.id(Seed.save("bd_finorginfo", "name", "村镇银行", "union_number", "313"));
        long bebank = Seed.id(Seed.save("bd_bebank", "name", "工行", "number", "B9"));
        long linked = Seed.id(Seed.save("bd_finorginfo", "name", "工商银行", "bebank", bebank));
        FormView view = open("draftbilltype", bank, E, Seed.list(row("amount", 100), row("amount", 100)));
        view.getModel().setValue("draweraccount", account(org, "normal", false, plain), 0);
        assertEquals("313", value(view, "drawerbankno", 0));
        view.clickEntryRow(E, 1);
        view.getModel().setValue("draweraccount", account(cny, "normal", false, linked), 1);
        assertEquals("B9", value(view, "drawerbankno", 1));
    }
}
