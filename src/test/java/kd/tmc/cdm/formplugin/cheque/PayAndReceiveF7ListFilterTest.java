/*
 * Checks the list used to pick receivable and payable drafts: which rows each tab shows, the
 * totals of ticked rows, and the checks run when OK is clicked. setUp seeds two receive drafts in
 * CNY with a blank status and two pay drafts in USD with statuses "success" and "failing". Only P1
 * ever appears, so a pay draft in the "failing" state is left out. The opening parameter "source"
 * chooses pay or receive mode, and billNos() reads the billno column in row order.
 */
package kd.tmc.cdm.formplugin.cheque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class PayAndReceiveF7ListFilterTest {

    private long cny;
    private long usd;
    private long r1;
    private long p1;

    /**
     * The bill number is "B" plus the given number, so "R1" lists as "BR1"; draftbillno keeps the
     * raw number that OK's messages quote.
     */
    private long draft(String no, String rpType, String status, String amount, long currency) {
        return Seed.id(Seed.save("cdm_draftbillf7", "billno", "B" + no, "draftbillno", no, "rptype", rpType,
                "draftbilltranstatus", status, "amount", new BigDecimal(amount), "currency", currency));
    }

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "name", "人民币"));
        usd = Seed.id(Seed.save("bd_currency", "name", "美元"));
        r1 = draft("R1", "receivebill", "", "100", cny);
        draft("R2", "receivebill", "", "50", cny);
        p1 = draft("P1", "paybill", "success", "30", usd);
        draft("P2", "paybill", "failing", "20", usd);
    }

    private static List<Object> billNos(ListView list) {
        List<Object> nos = new ArrayList<>();
        list.getRows().forEach(row -> nos.add(row.get("billno")));
        return nos;
    }

    @Test
    void tabsAndRadioChooseReceiveOrPayDrafts() {
        // E-PayAndReceiveF7ListFilter-1
        ListView list = Host.openList("cdm_draftbillf7");
        // By default only receive drafts are shown and the radio group is set to "receivebill".
        assertEquals(Arrays.asList("BR1", "BR2"), billNos(list));
        assertEquals("receivebill", list.getModel().getValue("radiogroup"));
        Tab tab = list.getControl("tabap");
        tab.fireTabSelected("tabap_all");
        // The all tab shows both receive drafts and P1, but never P2.
        assertEquals(Arrays.asList("BR1", "BR2", "BP1"), billNos(list));
        tab.fireTabSelected("tabap_paybill");
        assertEquals(Arrays.asList("BP1"), billNos(list));

        // Source "pay" hides the all and receive tabs and shows only pay drafts; source "rec"
        // hides the pay tab and selects the receive tab.
        list = Host.openList("cdm_draftbillf7", Seed.map("source", "pay"));
        assertFalse(list.isVisible("tabap_all"));
        assertFalse(list.isVisible("tabap_receivebill"));
        assertEquals(Arrays.asList("BP1"), billNos(list));
        list = Host.openList("cdm_draftbillf7", Seed.map("source", "rec"));
        assertFalse(list.isVisible("tabap_paybill"));
        assertEquals("tabap_receivebill", ((Tab) list.getControl("tabap")).getCurrentTab());
    }

    @Test
    void tickedDraftsAreTotalledByReceiveAndPay() {
        // E-PayAndReceiveF7ListFilter-2
        ListView list = Host.openList("cdm_draftbillf7");
        ((Tab) list.getControl("tabap")).fireTabSelected("tabap_all");
        ((BillList) list.getControl("billlistap")).fireRowsChecked(0, 1, 2);
        // Rows 0–2 in the all tab are BR1, BR2 and BP1, giving receive 100+50=150, pay 30 and
        // total 180. compareTo is used so that a difference in scale does not fail the check.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) list.getModel().getValue("receiveamount")));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) list.getModel().getValue("payamount")));
        assertEquals(0, new BigDecimal("180").compareTo((BigDecimal) list.getModel().getValue("totalamount")));
        assertEquals(usd, ((DynamicObject) list.getModel().getValue("currency")).getPkValue());
    }

    @Test
    void okRefusesPayDraftsAlreadyPaidByAnotherPaymentBill() {
        // E-PayAndReceiveF7ListFilter-3
        DynamicObject payBill = Seed.save("cas_paybill", "billstatus", "D", "actpayamt", new BigDecimal("30"));
        payBill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", p1);
        Seed.save(payBill);
        ListView list = Host.openList("cdm_draftbillf7", Seed.map("source", "pay"));
        list.selectRows(p1);
        // Without that bill's id, OK is refused and the tip quotes P1's draft number.
        assertFalse(list.click("btnok"));
        assertEquals("tip: 已关联付款单，不可再次关联应付票据。请重新选择。结算号：[P1]。", list.lastNotification());
        // Opening with the same payment bill's id lets P1 pass, so a link from the bill being
        // edited does not block.
        list = Host.openList("cdm_draftbillf7", Seed.map("source", "pay", "paymentbillid", payBill.getPkValue()));
        list.selectRows(p1);
        assertTrue(list.click("btnok"));

        // every cashier payment of the draft was refused: it may be linked again
        DynamicObject payable = Seed.save("cdm_payablebill", "id", p1);
        DynamicObject relation = payable.getDynamicObjectCollection("releatedcasbillentrys").addNew();
        relation.set("rel_billtype", "cas_paybill");
        relation.set("rel_isrefuse", true);
        Seed.save(payable);
        list = Host.openList("cdm_draftbillf7", Seed.map("source", "pay"));
        list.selectRows(p1);
        assertTrue(list.click("btnok"));
    }

    @Test
    void okRefusesReceivedDraftsNotYetReceivedByTheCashier() {
        // A receivable record for R1 with no cashier relation yet.
        DynamicObject recBill = Seed.save("cdm_receivablebill", "id", r1, "draftbillno", "R1");
        ListView list = Host.openList("cdm_draftbillf7");
        list.selectRows(r1);
        // In the default receive mode, OK refuses R1 until it has a cashier receipt, but source
        // "rec" skips this check.
        assertFalse(list.click("btnok"));
        assertEquals("tip: 票据R1未做预收或暂收处理，请先收款后再引用。", list.lastNotification());
        list = Host.openList("cdm_draftbillf7", Seed.map("source", "rec"));
        list.selectRows(r1);
        assertTrue(list.click("btnok"));
        // Adding a cas_recbill relation counts as received, so the default mode then accepts R1.
        DynamicObject relation = recBill.getDynamicObjectCollection("releatedcasbillentrys").addNew();
        relation.set("rel_billtype", "cas_recbill");
        Seed.save(recBill);
        list = Host.openList("cdm_draftbillf7");
        list.selectRows(r1);
        assertTrue(list.click("btnok"));
    }
}
