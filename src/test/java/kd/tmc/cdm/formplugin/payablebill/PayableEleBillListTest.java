/*
 * Tests the payable-draft list: the confirm-drawing button with its dialog and checks, submit of
 * cashier-sourced promissory notes, submit of e-bills, track-down to the e-payment deal, and the
 * credit and surety columns. setUp seeds a company and two draft types: an electronic one with a
 * one-month default term and a promissory one. bill saves an audited payable bill and then applies
 * overrides. drawBill opens a fresh list, selects bills and clicks bar_drawbill; stored reloads
 * what was persisted.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class PayableEleBillListTest {

    private long company;
    private DynamicObject electric;
    private DynamicObject promissory;

    @BeforeEach
    void setUp() {
        Seed.reset();
        company = Seed.org("总部");
        // defaulttime 1 with defaultunit month is the term the first test expects to be added to
        // the draw date to give the expiry date.
        electric = Seed.save("cdm_draftbilltype", "billmedium", "2", "settlementtype", "1", "defaulttime", 1, "defaultunit", "month");
        promissory = Seed.save("cdm_draftbilltype", "billmedium", "1", "settlementtype", "2");
    }

    /**
     * Saves with billno "P" plus the draft number and billstatus C, then sets the extra pairs and
     * saves again. So bill("D2", electric, "billstatus", "A") ends with status A.
     */
    private long bill(String draftBillNo, DynamicObject type, Object... more) {
        DynamicObject bill = Seed.save("cdm_payablebill", "billno", "P" + draftBillNo, "company", company,
                "draftbilltype", type, "draftbillno", draftBillNo, "billstatus", "C");
        // Steps two at a time; an odd-length more makes more[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return Seed.id(Seed.save(bill));
    }

    private static DynamicObject stored(long id) {
        return Seed.load("cdm_payablebill", id);
    }

    /**
     * Each call opens a new list, so lastNotification and lastConfirm reflect this click only.
     */
    private static ListView drawBill(Object... pks) {
        ListView list = Host.openList("cdm_payablebill");
        list.selectRows(pks);
        list.clickItem("bar_drawbill");
        return list;
    }

    @Test
    void confirmDrawingOfAnEBillTakesNumberAndDatesFromTheDialog() {
        // E-PayableEleBillList-1
        long id = bill("", electric, "issuedate", Seed.date("2024-01-05"));
        ListView list = drawBill(id);
        assertEquals("电票可以在线出票，是否继续？", list.lastConfirm().message);
        list.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter dialog = list.lastShownForm();
        assertEquals("cdm_confirmdrawbill", dialog.getFormId());
        assertEquals(Seed.date("2024-01-05"), dialog.getCustomParam("issueDate"));
        list.closeChild(new HashMap<>(Seed.map("draftbillno", "D1", "drawdate", Seed.date("2024-01-31"), "acceptdate", Seed.date("2024-02-01"))));
        DynamicObject drawn = stored(id);
        assertEquals("D1", drawn.getString("draftbillno"));
        assertEquals("success", drawn.getString("draftbilltranstatus"));
        assertEquals(Seed.date("2024-02-01"), drawn.getDate("acceptdate"));
        // one month from Jan 31 ends on the last day of February
        assertEquals(Seed.date("2024-02-29"), drawn.getDate("draftbillexpiredate"));
        assertEquals("success: 确认出票成功。", list.lastNotification());
        assertEquals("refresh", list.getOperations().get(list.getOperations().size() - 1));

        // numbers are optional and both bills have one: drawn at once
        long a = bill("D2", electric);
        long b = bill("D3", promissory);
        drawBill(a, b);
        assertEquals("success", stored(b).getString("draftbilltranstatus"));
    }

    @Test
    void confirmDrawingChecks() {
        // With blank and numbered bills selected together the first tip appears. Once
        // ishavedraftbillno is set for the company, the same selection is refused as a multiple
        // selection instead.
        long noNumber = bill("", electric);
        long numbered = bill("D1", electric);
        assertEquals("tip: 批量确认出票仅支持操作已填写票据号码的单据", drawBill(noNumber, numbered).lastNotification());
        SystemParamServiceHelper.setAppParameter("cdm", company, "ishavedraftbillno", true);
        assertEquals("tip: 不支持选择多条数据确认出票。", drawBill(noNumber, numbered).lastNotification());
        // Status A (not audited) and a trade status already at success are each refused with their
        // own tip.
        long saved = bill("D2", electric, "billstatus", "A");
        assertEquals("tip: 状态为已审核才能确认出票。", drawBill(saved).lastNotification());
        long traded = bill("D3", electric, "draftbilltranstatus", "success");
        assertEquals("tip: 票据交易状态为空或交易失败时，才能进行确认出票。", drawBill(traded).lastNotification());

        // the dialog's number is checked against the other payable bills
        ListView list = drawBill(noNumber);
        list.answerConfirm(MessageBoxResult.Yes);
        list.closeChild(new HashMap<>(Seed.map("draftbillno", "D1", "drawdate", Seed.date("2024-01-31"))));
        assertEquals("error: 票据号码D1已存在。", list.lastNotification());
        assertEquals("", stored(noNumber).getString("draftbillno"));
    }

    @Test
    void submitOfCashierPromissoryNotesConfirmsTheirDrawing() {
        // Only the bill with source cas and a sourcebillid gets trade status success on submit;
        // the plain one just moves to status B.
        long cashier = bill("D1", promissory, "billstatus", "A", "source", "cas", "sourcebillid", 9L);
        long plain = bill("D2", promissory, "billstatus", "A");
        ListView list = Host.openList("cdm_payablebill");
        list.selectRows(cashier, plain);
        list.invokeOperation("submit");
        assertEquals("success", stored(cashier).getString("draftbilltranstatus"));
        assertEquals("", stored(plain).getString("draftbilltranstatus"));
        assertEquals("B", stored(plain).getString("billstatus"));
    }

    @Test
    void submitEBillAsksFirstWhenANumberWouldBeCleared() {
        // E-PayableEleBillList-2
        long numbered = bill("D1", electric);
        long blank = bill("", electric);
        ListView list = Host.openList("cdm_payablebill");
        list.selectRows(blank);
        list.invokeOperation("submiteleconfirm");
        // A selection with no number to clear skips the confirmation and records submiteleconfirm,
        // submitele and two refreshes.
        assertEquals(Arrays.asList("submiteleconfirm", "submitele", "refresh", "refresh"), list.getOperations());
        list.selectRows(numbered, blank);
        list.invokeOperation("submiteleconfirm");
        assertEquals("提交电票后，将清空已填写的票据号码，是否继续？", list.lastConfirm().message);
        list.answerConfirm(MessageBoxResult.Yes);
        // After Yes, four more operations join the four already recorded from the first submit.
        assertEquals(8, list.getOperations().size());
    }

    @Test
    void trackDownOpensTheEPaymentDeal() {
        // E-PayableEleBillList-3
        long id = bill("D1", electric);
        // The deal refers to the bill through sourceid; track-down is expected to open it in view
        // mode.
        long deal = Seed.id(Seed.save("cdm_electronic_pay_deal", "sourceid", id));
        ListView list = Host.openList("cdm_payablebill");
        list.selectRows(id);
        list.invokeOperation("relationtrackdown");
        BillShowParameter shown = (BillShowParameter) list.lastShownForm();
        assertEquals(deal, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        long other = bill("D2", electric);
        // The list is refreshed so the bill saved after opening appears before it is selected.
        list.refresh();
        list.selectRows(other);
        list.invokeOperation("relationtrackdown");
        assertEquals("tip: 没有联查数据。", list.lastNotification());
    }

    @Test
    void listShowsOccupiedCreditAndRemainingSurety() {
        // E-PayableEleBillList-4
        long credit = bill("D1", electric, "creditlimit", 77L);
        long surety = bill("D2", electric, "paybilltype", "guarantee");
        long none = bill("D3", electric);
        // Of the two credit uses, the one with isrelease true (900) is ignored; only the
        // unreleased 500 is expected in amountofcredit.
        Seed.save("cfm_credituse", "sourcebillid", credit, "isrelease", true, "billstatus", "C", "realamt", new BigDecimal("900"));
        Seed.save("cfm_credituse", "sourcebillid", credit, "isrelease", false, "billstatus", "C", "realamt", new BigDecimal("500"));
        DynamicObject suretyBill = Seed.save("fbd_suretybill", "surplusamount", new BigDecimal("800"));
        // The entry row links the surety bill to the guarantee bill through debtbillid; the bill
        // is saved again so the link is stored.
        suretyBill.getDynamicObjectCollection("entry").addNew().set("debtbillid", surety);
        Seed.save(suretyBill);
        ListView list = Host.openList("cdm_payablebill");
        // Values are keyed by id, so the assertions do not depend on row order.
        HashMap<Object, String> shown = new HashMap<>();
        for (DynamicObject row : list.getRows()) {
            // The check compares strings, so scale matters: 500 read back with scale 2 would give
            // 500.00 and fail.
            shown.put(row.get("id"), row.getBigDecimal("amountofcredit").toPlainString() + "/"
                    + row.getBigDecimal("suretyremainamount").toPlainString());
        }
        assertEquals("500/0", shown.get(credit));
        assertEquals("0/800", shown.get(surety));
        assertEquals("0/0", shown.get(none));
    }
}
