/*
 * Drives the business-draft inventory bill form through its toolbar and checks when a confirmation
 * about differences appears before submit, unsubmit or draft generation. Each test seeds a bill
 * holding a receivable and a payable difference amount and opens it through the host. It then
 * clicks toolbar items, answers the confirm and reads back the stored status or the operations the
 * view recorded.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class BussinessInventoryEditTest {

    @BeforeEach
    void setUp() {
        Seed.reset();
    }

    /**
     * Saves a new bill with the given differences, parsed as BigDecimal, and opens it, so each
     * call gives a separate bill.
     */
    private FormView bill(String recDiff, String payDiff) {
        long id = Seed.id(Seed.save("cdm_businessnventory", "billno", "PD001",
                "recdiffereamount", new BigDecimal(recDiff), "paydiffereamount", new BigDecimal(payDiff)));
        return Host.openBill("cdm_businessnventory", id);
    }

    /**
     * Reads the status from storage rather than from the form model, so it reflects only what an
     * operation actually saved.
     */
    private static String status(FormView view) {
        return Seed.load("cdm_businessnventory", view.getModel().getDataEntity().getPkValue()).getString("billstatus");
    }

    @Test
    void submitOrUnsubmitWithDifferenceWarning() {
        // C1-BussinessInventoryEdit-1
        FormView view = bill("0", "-3");
        // A payable difference of -3 is enough to warn: answering No leaves the status at A, and
        // Yes moves it to B.
        view.clickItem("bar_submit");
        assertEquals("票据盘点存在差异，是否继续?", view.lastConfirm().message);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("A", status(view));
        view.clickItem("bar_submit");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", status(view));

        // With both differences zero, neither submit nor unsubmit asks, both operations run, and
        // the round trip ends back at status A.
        FormView even = bill("0", "0");
        even.clickItem("bar_submit");
        even.clickItem("bar_unsubmit");
        assertNull(even.lastConfirm());
        assertEquals(Seed.list("submit", "unsubmit"), even.getOperations());
        assertEquals("A", status(even));
    }

    @Test
    void generateDraftsFromSurplusBankDraftsAndRefresh() {
        // C1-BussinessInventoryEdit-2
        FormView view = bill("2", "0");
        // A positive receivable difference of 2 makes draft generation ask first, and Yes runs
        // autoinventory before gendraftbills.
        view.clickItem("bar_gendraftbills");
        assertEquals("银行票据数据多于司库的票据时，按照银行票据生成司库票据，是否继续？", view.lastConfirm().message);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Seed.list("autoinventory", "gendraftbills"), view.getOperations());
        view.invokeOperation("cancelinventory");
        // By the time cancelinventory finishes, the view has been updated twice.
        assertEquals(2, view.getViewUpdates());
    }

    @Test
    void generateDraftsNeedsMoreBankDraftsThanTreasuryDrafts() {
        // A negative receivable difference is rejected before any confirm: the click returns false
        // and a tip is shown.
        FormView view = bill("-2", "0");
        assertFalse(view.clickItem("bar_gendraftbills"));
        assertEquals("tip: 只能处理银行票据数据多于司库票据的情况。", view.lastNotification());
        assertNull(view.lastConfirm());
    }
}
