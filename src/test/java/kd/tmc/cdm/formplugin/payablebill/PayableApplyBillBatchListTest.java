/*
 * Tests for the manual payable-application list, covering the surety-deposit button, the
 * submit-for-registration button and the occupied-credit and remaining-surety columns. Each test
 * starts from Seed.reset and saves bills through bill, which nests one entry row holding the
 * surety amount. It then opens the list with Host, selects rows and clicks toolbar items. Finally
 * it checks the confirmation or notification text and the operation keys the list recorded,
 * sometimes after answering a confirmation with Yes.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class PayableApplyBillBatchListTest {

    /**
     * Form key used three ways: to save the seeded bills, to open the list, and as the entity of
     * their entry rows.
     */
    private static final String F = "cdm_payablebill_ap_manual";

    @BeforeEach
    void setUp() {
        Seed.reset();
    }

    /**
     * Builds one flat key/value array for Seed.save: billingtype first, then entryentity with a
     * single row carrying entry_suretyamount, then the pairs in more. For example,
     * bill(",guarantee,", 100, "creditlimit", limit) yields six slots: billingtype, ",guarantee,",
     * entryentity, the row list, creditlimit, limit.
     */
    private static long bill(String billingType, Object surety, Object... more) {
        Object[] rows = {"entryentity", Seed.list(Seed.row(F, "entryentity", "entry_suretyamount", surety))};
        // Four slots hold the two fixed pairs; more is copied unchanged after them, so it should
        // also be key/value pairs.
        Object[] all = new Object[more.length + 4];
        System.arraycopy(new Object[]{"billingtype", billingType}, 0, all, 0, 2);
        System.arraycopy(rows, 0, all, 2, 2);
        System.arraycopy(more, 0, all, 4, more.length);
        return Seed.id(Seed.save(F, all));
    }

    /**
     * Saves a surety bill with the given bizstatus and returns an entry_surety row that refers to
     * it by primary key.
     */
    private static DynamicObject suretyRow(String status) {
        return Seed.row(F, "entry_surety", "suretybill", Seed.save("fbd_suretybill", "bizstatus", status).getPkValue());
    }

    @Test
    void depositSuretyForSelectedApplications() {
        // A-PayableApplyBillBatchList-1
        long deposited = bill(",guarantee,", 100, "entry_surety", Seed.list(suretyRow("surety_ed")));
        // The two bills differ only in the linked surety bill's status, surety_ed against
        // surety_ing, and only the first is expected to ask before depositing.
        long depositing = bill(",guarantee,", 100, "entry_surety", Seed.list(suretyRow("surety_ing")));
        ListView list = Host.openList(F);
        list.selectRows(deposited);
        // clickItem returns false while the confirmation is pending; suretyconfigm runs only after
        // Yes is answered.
        assertFalse(list.clickItem("tblsuretybill"));
        assertEquals("已经存在保证金存入记录，是否继续存入保证金？", list.lastConfirm().message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getOperations().contains("suretyconfigm"));

        // A fresh list is opened so the operations recorded on the first list are not counted
        // again.
        ListView pending = Host.openList(F);
        pending.selectRows(depositing);
        assertTrue(pending.clickItem("tblsuretybill"));
        assertTrue(pending.getOperations().contains("suretyconfigm"));
    }

    @Test
    void submitSelectedApplicationsForRegistration() {
        // A-PayableApplyBillBatchList-2
        long covered = bill(",guarantee,", 100);
        // The surety bill's entry points at covered through debtbillid; uncovered has no such
        // entry, and credit is a credit-type bill with zero surety.
        Seed.save("fbd_suretybill", "entry", Seed.list(Seed.row("fbd_suretybill", "entry", "debtbillid", covered)));
        long uncovered = bill(",guarantee,", 100);
        long credit = bill(",credit,", 0);
        ListView list = Host.openList(F);
        list.selectRows(covered, uncovered);
        // One uncovered guarantee bill in the selection is enough to raise the confirmation;
        // afterpush follows once the user answers Yes.
        assertFalse(list.clickItem("submitdraft"));
        assertTrue(list.lastConfirm().message.startsWith("开票申请有未缴存的保证金"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getOperations().contains("afterpush"));

        ListView direct = Host.openList(F);
        // With only covered and credit-type bills there is no confirmation, so afterpush is
        // recorded straight from the click.
        direct.selectRows(covered, credit);
        direct.clickItem("submitdraft");
        assertTrue(direct.getOperations().contains("afterpush"));
    }

    @Test
    void occupiedCreditAndRemainingSuretyColumns() {
        // A-PayableApplyBillBatchList-3
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "L1"));
        long pk = bill(",guarantee,", 100, "creditlimit", limit);
        long plain = bill(",credit,", 0);
        Seed.save("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "billstatus", "A", "realamt", 1);
        // Of the two credit uses, status A with amount 1 and status C with amount 500, the
        // expected column value of 500 shows that only the C record counts.
        Seed.save("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "billstatus", "C", "realamt", 500);
        Seed.save("fbd_suretybill", "surplusamount", 30, "entry", Seed.list(Seed.row("fbd_suretybill", "entry", "debtbillid", pk)));
        ListView list = Host.openList(F);
        // Row 0 is taken as pk and row 1 as plain, so the test relies on rows appearing in save
        // order.
        DynamicObject row = list.getRows().get(0);
        // compareTo is used so that a stored scale such as 500.00 still equals 500.
        assertEquals(0, new BigDecimal(500).compareTo(row.getBigDecimal("entryentity.entry_creditamount")));
        assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("entryentity.entry_suretyremainamount")));
        assertEquals(plain, list.getRows().get(1).getLong("id"));
        assertEquals(0, BigDecimal.ZERO.compareTo(list.getRows().get(1).getBigDecimal("entryentity.entry_creditamount")));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    void suretyDepositNeedsASelectionAndASuretyAmount() {
        // The test first clicks with no selection, then selects a bill whose surety amount is 0;
        // each click is refused with its own tip, and suretyconfigm never runs.
        long noSurety = bill(",guarantee,", 0);
        ListView list = Host.openList(F);
        assertFalse(list.clickItem("tblsuretybill"));
        assertEquals("tip: 请选择要执行的数据!", list.lastNotification());
        list.selectRows(noSurety);
        assertFalse(list.clickItem("tblsuretybill"));
        assertEquals("tip: 请先维护保证金金额后再存入保证金。", list.lastNotification());
        assertFalse(list.getOperations().contains("suretyconfigm"));
    }
}
