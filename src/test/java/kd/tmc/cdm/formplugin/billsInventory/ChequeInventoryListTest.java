/*
 * Tests the cheque inventory list: creating a bill through the range dialog, submitting and
 * unsubmitting a single row with difference warnings, and the hyperlink that opens an inventory
 * result. Each test uses an org made by Seed.org as the login org and opens the list through the
 * host. It drives the list by clicking items, selecting rows, and closing or answering child
 * dialogs.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;

class ChequeInventoryListTest {

    private long org;

    @BeforeEach
    void setUp() {
        Seed.reset();
        org = Seed.org("总部");
        RequestContext.get().setOrgId(org);
    }

    /**
     * Bills belong to the login org and carry only the difference values the submit warnings look
     * at.
     */
    private long bill(String billno, int blankDiff, int filledDiff) {
        return Seed.id(Seed.save("cdm_chequeinventory", "billno", billno, "company", org,
                "blankdifferecount", blankDiff, "filleddiffamount", filledDiff));
    }

    private String status(long id) {
        return Seed.load("cdm_chequeinventory", id).getString("billstatus");
    }

    @Test
    void newInventoryThroughTheRangeDialog() {
        // C2-ChequeInventoryList-1
        ListView list = Host.openList("cdm_chequeinventory");
        // tblnew first opens the range dialog modally, with isfromchequelist set to y, instead of
        // a new bill.
        list.clickItem("tblnew");
        FormView range = list.getChild();
        assertEquals("cdm_chequeinventoryrange", range.getEntityId());
        assertEquals("y", range.getFormShowParameter().getCustomParam("isfromchequelist"));
        assertEquals(ShowType.Modal, range.getFormShowParameter().getOpenStyle().getShowType());
        range.getModel().setValue("inventorydate", new Date());
        // Loading in the dialog closes it, and the list then opens the created bill in a new main
        // tab.
        range.invokeOperation("loadchequedata");
        assertTrue(range.isClosed());
        BillShowParameter opened = (BillShowParameter) list.lastShownForm();
        assertEquals("cdm_chequeinventory", opened.getFormId());
        assertEquals(ShowType.MainNewTabPage, opened.getOpenStyle().getShowType());
        FormView bill = list.getChild();
        // The new bill belongs to the login org, and its number is CI- followed by its id.
        assertEquals(org, bill.getModel().getDataEntity().getDynamicObject("company").getLong("id"));
        assertEquals("CI-" + opened.getPkId(), bill.getModel().getValue("billno"));
    }

    @Test
    void noBillOpensWhenTheDialogReturnsNoneOrZero() {
        ListView list = Host.openList("cdm_chequeinventory");
        list.clickItem("tblnew");
        // Closing with no data, or with inventoryBillId "0", opens no bill, so the last form shown
        // is still the range dialog.
        list.closeChild(null);
        list.clickItem("tblnew");
        ParamMap none = new ParamMap();
        none.put("inventoryBillId", "0");
        list.closeChild(none);
        assertEquals("cdm_chequeinventoryrange", list.lastShownForm().getFormId());
    }

    @Test
    void submitWarnsOfTheDifferenceOfTheSelectedBill() {
        // C2-ChequeInventoryList-2
        long a = bill("A", 1, 0);
        ListView list = Host.openList("cdm_chequeinventory");
        list.selectRows(a);
        // One selected bill with a blank difference gets a confirm; Yes submits it, and No on
        // unsubmit leaves it submitted.
        list.clickItem("tblsubmit");
        assertEquals("空白票据盘点存在差异，是否继续?", list.lastConfirm().message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", status(a));
        list.selectRows(a);
        list.clickItem("tblunsubmit");
        list.answerConfirm(MessageBoxResult.No);
        assertEquals("B", status(a));
    }

    @Test
    void submitRunsAtOnceWithoutDifferenceAndRefusesTwoBills() {
        long a = bill("A", 0, 0);
        long b = bill("B", 0, 5);
        ListView list = Host.openList("cdm_chequeinventory");
        // Selecting two rows is refused with a tip to pick only one.
        list.selectRows(a, b);
        list.clickItem("tblsubmit");
        assertEquals("tip: 请选择一条数据。", list.lastNotification());
        // Bill b has a filled difference, so it waits on a confirm that is never answered and
        // stays at A; bill a has none and submits at once.
        list.selectRows(b);
        list.clickItem("tblsubmit");
        assertEquals("已填开票据盘点存在差异，是否继续?", list.lastConfirm().message);
        list.selectRows(a);
        list.clickItem("tblsubmit");
        assertEquals("B", status(a));
        assertEquals("A", status(b));
    }

    @Test
    void reportLinkOpensTheInventoryResult() {
        // C2-ChequeInventoryList-3
        long result = Seed.id(Seed.save("cdm_inventoryresult"));
        // Only row 0 carries a report id.
        Seed.save("cdm_chequeinventory", "billno", "A", "draftinventoryreportid", result);
        bill("B", 0, 0);
        ListView list = Host.openList("cdm_chequeinventory");
        // Clicking the link returns false, and the report opens in view mode under the stored id.
        assertFalse(list.clickHyperLink("draftinventoryreport", 0));
        BillShowParameter report = (BillShowParameter) list.lastShownForm();
        assertEquals("cdm_inventoryresult", report.getFormId());
        assertEquals(OperationStatus.VIEW, report.getStatus());
        assertEquals(result, report.getPkId());
        // Row 1 has no report id, so nothing more is shown.
        list.clickHyperLink("draftinventoryreport", 1);
        assertEquals(1, list.getShownForms().size());
    }
}
