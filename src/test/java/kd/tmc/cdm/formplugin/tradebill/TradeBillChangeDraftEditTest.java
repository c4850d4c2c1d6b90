/*
 * Drives the changedraft and querychangerecord operations of a trade-bill form opened through
 * Host, and checks what they show or report. Every test starts from two seeded receivable drafts.
 * The trade helper saves a bill with one failing entry per draft, varying the trade type and the
 * second entry's repaid and in-change flags. Refusals are read from the view's last notification,
 * while a successful change opens a form whose custom parameters are inspected.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class TradeBillChangeDraftEditTest {

    /**
     * Ids of the receivable drafts N1 and N2 that each trade bill's two entries point to; setUp
     * seeds them again before every test.
     */
    private long d1;
    private long d2;

    @BeforeEach
    void setUp() {
        Seed.reset();
        d1 = Seed.id(Seed.save("cdm_receivablebill", "draftbillno", "N1"));
        d2 = Seed.id(Seed.save("cdm_receivablebill", "draftbillno", "N2"));
    }

    /** A trade bill with one failing entry on d1 and one on d2 (repaid, in change or not). */
    private DynamicObject trade(String tradeType, boolean repaid, boolean inChange) {
        // Only the first entry gets a log id and an amount, and the successful change test expects
        // to find both again under d1.
        DynamicObject bill = Seed.save("cdm_drafttradebill", "billno", "T1", "tradetype", tradeType);
        DynamicObject e1 = bill.getDynamicObjectCollection("entrys").addNew();
        e1.set("draftbill", d1);
        e1.set("transtatus", "failing");
        e1.set("billlogid", 11L);
        e1.set("billamt", new BigDecimal("100"));
        DynamicObject e2 = bill.getDynamicObjectCollection("entrys").addNew();
        e2.set("draftbill", d2);
        e2.set("transtatus", "failing");
        e2.set("entryisrepay", repaid);
        e2.set("isinchange", inChange);
        // Saving a second time stores the two entries added after the first save.
        Seed.save(bill);
        return bill;
    }

    @Test
    @SuppressWarnings("unchecked")
    void changeDraftOpensTheChangeBillForOpenFailedEntries() {
        // E-TradeBillChangeDraftEdit-1
        DynamicObject bill = trade("endorse", true, false);
        FormView view = open(bill);
        view.invokeOperation("changedraft");
        FormShowParameter shown = view.lastShownForm();
        assertEquals("cdm_draftbillchange", shown.getFormId());
        assertEquals(bill.getPkValue(), shown.getCustomParam("id"));
        // Keyed by draft id; each value carries the entry's log id, amount and trade-entry pk.
        Map<Object, Map<String, Object>> bills = shown.getCustomParam("needToChangeBills");
        assertEquals(1, bills.size());
        assertEquals(11L, bills.get(d1).get("billlogid"));
        // compareTo ignores scale, so 100 and 100.00 both pass.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) bills.get(d1).get("billamt")));
        assertEquals(bill.getDynamicObjectCollection("entrys").get(0).getPkValue(), bills.get(d1).get("tradeEntryId"));
    }

    private static FormView open(DynamicObject bill) {
        return Host.openBill("cdm_drafttradebill", bill.getPkValue());
    }

    /**
     * Runs the operation and returns its notification, so each refusal can be asserted in one
     * line.
     */
    private static String changeDraft(FormView view) {
        view.invokeOperation("changedraft");
        return view.lastNotification();
    }

    @Test
    void changeDraftRefusals() {
        assertEquals("tip: 只有背书,质押，贴现业务支持换票。", changeDraft(open(trade("buy", false, false))));
        FormView view = open(trade("pledge", false, true));
        assertEquals("tip: 所选票据正在换票，请完成换票后再操作。", changeDraft(view));
        assertNull(view.lastShownForm());
        // Earlier conditions stay set, so each new message shows that the condition just set is
        // checked ahead of those already in place: source before in-change, then repaid or
        // rejected-refund before source.
        view.getModel().setValue("source", "cdm-draftallocate");
        assertEquals("tip: 来源是票据调度的单据不支持换票操作。", changeDraft(view));
        view.getModel().setValue("entryisrejectrefund", true, 0);
        view.getModel().setValue("entryisrepay", true, 1);
        assertEquals("tip: 已经失败重付或拒收退票的票据不支持换票操作。", changeDraft(view));
        // On a fresh discount bill a confirmed failure is refused; once it is cleared, entries
        // that are all successful leave nothing to change.
        view = open(trade("discount", false, false));
        view.getModel().setValue("isdrawfail", true);
        assertEquals("tip: 已经确认失败的单据不支持换票操作。", changeDraft(view));
        view.getModel().setValue("isdrawfail", false);
        view.getModel().setValue("transtatus", "success", 0);
        view.getModel().setValue("transtatus", "success", 1);
        assertEquals("tip: 没有可换票据。", changeDraft(view));
    }

    @Test
    void queryChangeRecordListsTheRecordsOfTheBill() {
        // E-TradeBillChangeDraftEdit-2
        FormView view = open(trade("endorse", false, false));
        view.invokeOperation("querychangerecord");
        assertEquals("tip: 本单据暂无换票记录。", view.lastNotification());
        // Only the record whose trade bill number is T1 belongs to the open bill, so the list
        // shows one of the two rows.
        Seed.save("cdm_draftbillchange", "tradebillno", "T1");
        Seed.save("cdm_draftbillchange", "tradebillno", "T2");
        view.invokeOperation("querychangerecord");
        ListShowParameter list = (ListShowParameter) view.lastShownForm();
        assertEquals("cdm_draftbillchange", list.getBillFormId());
        assertEquals(1, Host.pickerRows(list).size());
    }
}
