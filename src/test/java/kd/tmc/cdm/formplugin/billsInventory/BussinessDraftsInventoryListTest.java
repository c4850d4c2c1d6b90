/*
 * Checks the business drafts inventory list: creating an inventory through a range dialog, submit
 * and unsubmit with a difference warning, and opening the linked result report. setUp makes hq the
 * current org and saves a result report and two inventories: PD001, linked to that report with no
 * difference, and PD002, with a received difference of 5 and no report. Tests read the stored
 * billstatus back through status, which starts at "A" and becomes "B" on submit.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;

class BussinessDraftsInventoryListTest {

    private long even;
    private long differing;
    private long result;

    @BeforeEach
    void setUp() {
        Seed.reset();
        RequestContext.get().setOrgId(Seed.org("总部"));
        result = Seed.id(Seed.save("cdm_inventoryresult"));
        even = Seed.id(Seed.save("cdm_businessnventory", "billno", "PD001", "draftinventoryreportid", result));
        differing = Seed.id(Seed.save("cdm_businessnventory", "billno", "PD002",
                "recdiffereamount", new BigDecimal("5")));
    }

    private static String status(long id) {
        // Reloads from the store so the status written by the list operation is what gets checked.
        return Seed.load("cdm_businessnventory", id).getString("billstatus");
    }

    @Test
    void newInventoryThroughTheRangeDialog() {
        // C1-BussinessDraftsInventoryList-1
        ListView list = Host.openList("cdm_businessnventory");
        list.clickItem("tblnew");
        FormShowParameter range = list.lastShownForm();
        assertEquals("cdm_billinventoryrange", range.getFormId());
        assertEquals(ShowType.Modal, range.getOpenStyle().getShowType());
        ParamMap created = new ParamMap();
        created.put("inventoryBillId", String.valueOf(differing));
        // The range dialog returns the new bill's id as a string under inventoryBillId, and the
        // list opens that bill in a new tab.
        list.closeChild(created);
        BillShowParameter bill = (BillShowParameter) list.lastShownForm();
        assertEquals("cdm_businessnventory", bill.getFormId());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        assertEquals(differing, list.getChild().getModel().getDataEntity().getPkValue());

        list.clickItem("tblnew");
        // Closing the range dialog with null opens nothing, so three forms were shown: range,
        // bill, range.
        list.closeChild(null);
        assertEquals(3, list.getShownForms().size());
    }

    @Test
    void submitOrUnsubmitWithDifferenceWarning() {
        // C1-BussinessDraftsInventoryList-2
        ListView list = Host.openList("cdm_businessnventory");
        list.selectRows(differing);
        list.clickItem("tblsubmit");
        // A bill with a difference asks for confirmation by number before submitting.
        assertEquals("单据编号 [PD002] 票据盘点存在差异，是否继续?", list.lastConfirm().message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", status(differing));
        list.selectRows(even);
        list.clickItem("tblsubmit");
        // PD001 has no difference and submits straight to "B" without an answer.
        assertEquals("B", status(even));
        list.selectRows(even);
        list.clickItem("tblunsubmit");
        assertEquals("A", status(even));
    }

    @Test
    void submitTakesOneBill() {
        ListView list = Host.openList("cdm_businessnventory");
        list.selectRows(even, differing);
        assertFalse(list.clickItem("tblsubmit"));
        assertEquals("tip: 请选择一条数据。", list.lastNotification());
        // With two rows selected, submit is refused before any confirmation, and the status is
        // unchanged.
        assertNull(list.lastConfirm());
        assertEquals("A", status(even));
    }

    @Test
    void openTheInventoryResultReport() {
        // C1-BussinessDraftsInventoryList-3
        ListView list = Host.openList("cdm_businessnventory");
        // Row 0 is PD001, so the report opens in VIEW status on the linked result, even though the
        // click returns false.
        assertFalse(list.clickHyperLink("draftinventoryreport", 0));
        BillShowParameter report = (BillShowParameter) list.lastShownForm();
        assertEquals("cdm_inventoryresult", report.getFormId());
        assertEquals(result, report.getPkId());
        assertEquals(result, list.getChild().getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.VIEW, report.getStatus());
        assertEquals(ShowType.MainNewTabPage, report.getOpenStyle().getShowType());
        // PD002 has no report, so its link opens nothing further.
        assertFalse(list.clickHyperLink("draftinventoryreport", 1));
        assertEquals(1, list.getShownForms().size());
    }
}
