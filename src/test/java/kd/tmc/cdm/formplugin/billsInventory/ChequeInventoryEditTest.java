/*
 * Tests the cheque inventory bill form: the difference warnings on submit and unsubmit, the child
 * dialogs that add blank and filled actual cheques, the refresh after inventory operations, and
 * the recount when actual rows are deleted. Bills are seeded directly with their difference values
 * or entry rows and opened through the host. Results are checked in the open view's model or in
 * storage.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.util.DateUtils;

class ChequeInventoryEditTest {

    private long org;
    private long acct;

    @BeforeEach
    void setUp() {
        Seed.reset();
        long cny = Seed.id(Seed.save("bd_currency", "number", "CNY"));
        org = Seed.id(Seed.save("bos_org", "name", "总部", "fisbankroll", true, "basecurrency", cny));
        RequestContext.get().setOrgId(org);
        acct = Seed.id(Seed.save("bd_accountbanks", "number", "01", "currency", Seed.list(cny)));
    }

    /**
     * Seeds only the two differences and an inventory date; no expected count or amount is set.
     */
    private long bill(int blankDiff, int filledDiff) {
        return Seed.id(Seed.save("cdm_chequeinventory", "billno", "CI", "blankdifferecount", blankDiff,
                "filleddiffamount", filledDiff, "inventorydate", DateUtils.stringToDate("2024-03-05", "yyyy-MM-dd")));
    }

    /**
     * Reads the saved status, not the one in the open view.
     */
    private String status(long id) {
        return Seed.load("cdm_chequeinventory", id).getString("billstatus");
    }

    @Test
    void submitWarnsOfBothDifferences() {
        // C2-ChequeInventoryEdit-1
        long id = bill(1, 10);
        // Both differences are nonzero, so one combined message is shown, with the clicked
        // button's key as the callback id.
        FormView view = Host.openBill("cdm_chequeinventory", id);
        view.clickItem("bar_submit");
        assertEquals("空白票据盘点以及已填开票据盘点存在差异，是否继续?", view.lastConfirm().message);
        assertEquals("bar_submit", view.lastConfirm().getCallBackId());
        // Yes submits the bill (A to B); unsubmit then asks as well, and No leaves it submitted.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", status(id));
        view.clickItem("bar_unsubmit");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("B", status(id));
    }

    @Test
    void eachDifferenceHasItsWarningAndNoneSubmitsAtOnce() {
        // A negative blank difference on its own warns on unsubmit with the blank-only message.
        FormView blank = Host.openBill("cdm_chequeinventory", bill(-2, 0));
        blank.clickItem("bar_unsubmit");
        assertEquals("空白票据盘点存在差异，是否继续?", blank.lastConfirm().message);
        // A filled difference on its own gives the filled-only message.
        FormView filled = Host.openBill("cdm_chequeinventory", bill(0, -3));
        filled.clickItem("bar_submit");
        assertEquals("已填开票据盘点存在差异，是否继续?", filled.lastConfirm().message);
        long id = bill(0, 0);
        // With no difference, submit runs at once and no confirm appears.
        FormView none = Host.openBill("cdm_chequeinventory", id);
        none.clickItem("bar_submit");
        assertNull(none.lastConfirm());
        assertEquals("B", status(id));
    }

    @Test
    void recordsActualChequesThroughTheDialogs() {
        // C2-ChequeInventoryEdit-2
        long id = bill(0, 0);
        FormView view = Host.openBill("cdm_chequeinventory", id);
        // The purchase dialog opens with the bill id as isfromchequelist and a close callback
        // registered.
        view.clickItem("bar_ncd_addfillentry");
        FormShowParameter purchase = view.lastShownForm();
        assertEquals("cdm_cheque_purch", purchase.getFormId());
        assertEquals(String.valueOf(id), purchase.getCustomParam("isfromchequelist"));
        assertEquals("cdm_blankactualgen_callback", purchase.getCloseCallBack().getActionId());
        // Closing it, even with no return data, makes the bill run refresh.
        view.closeChild(null);
        assertEquals("refresh", view.getOperations().get(view.getOperations().size() - 1));

        // loadaddchequeop opens the blank generation dialog as a child and passes the bill's
        // inventory date formatted as yyyy-MM-dd.
        view.invokeOperation("loadaddchequeop");
        FormView blank = view.getChild();
        assertEquals("cdm_blankactualgen", blank.getEntityId());
        assertEquals("2024-03-05", blank.getFormShowParameter().getCustomParam("inventorydate"));
        blank.getModel().setValue("accountbank", acct);
        blank.getModel().setValue("coderule", "N#");
        blank.getModel().setValue("replacechar", "#");
        blank.getModel().setValue("startno", "1");
        blank.getModel().setValue("amount", 2);
        // Confirming in the child writes into the open parent model: rule N# from 1 with amount 2
        // gives two rows, and the blank difference goes from 0 to 2.
        blank.invokeOperation("confirm");
        assertEquals(2, view.getModel().getEntryEntity("blankactual_ncd_entry").size());
        assertEquals(2, view.getModel().getValue("blankdifferecount"));

        // The filled dialog adds one cheque of 30, which with nothing expected gives a filled
        // difference of 30.
        view.invokeOperation("loadaddfillactualop");
        FormView filled = view.getChild();
        assertEquals("cdm_filledactualge", filled.getEntityId());
        assertEquals("cdm_filledactualgen_callback", filled.getFormShowParameter().getCloseCallBack().getActionId());
        filled.getModel().setValue("accountbank", acct);
        filled.getModel().setValue("payamount", 30);
        filled.invokeOperation("confirm");
        assertEquals(0, new BigDecimal(30).compareTo((BigDecimal) view.getModel().getValue("filleddiffamount")));
    }

    @Test
    void refreshesAfterAutomaticOrCancelledInventory() {
        // C2-ChequeInventoryEdit-3
        long id = bill(0, 0);
        FormView view = Host.openBill("cdm_chequeinventory", id);
        // The stored bill is changed behind the open view; the model shows CI2 only because
        // autoinventory is followed by a refresh.
        Seed.save("cdm_chequeinventory", "id", id, "billno", "CI2");
        view.invokeOperation("autoinventory");
        assertEquals("CI2", view.getModel().getValue("billno"));
        view.invokeOperation("cancelinventory");
        // Each of autoinventory and cancelinventory is followed by its own refresh.
        assertEquals(Arrays.asList("autoinventory", "refresh", "cancelinventory", "refresh"), view.getOperations());
    }

    @Test
    void recountsTotalsAfterDeletingActualRows() {
        // C2-ChequeInventoryEdit-4
        long a = Seed.id(Seed.save("cdm_actualchequef7", "payamount", 100));
        long b = Seed.id(Seed.save("cdm_actualchequef7", "payamount", 200));
        long c = Seed.id(Seed.save("cdm_actualchequef7", "payamount", 50));
        long id = Seed.id(Seed.save("cdm_chequeinventory", "blankchequecount", 3, "filledchequeamount", 300,
                "blankactual_ncd_entry", Seed.list(Seed.map("e_ncd_blankactual", a), Seed.map("e_ncd_blankactual", b)),
                "blankactual_cd_entry", Seed.list(Seed.map()),
                "filledactual_ncd_entry", Seed.list(Seed.map("e_ncd_fiillactual", a), Seed.map("e_ncd_fiillactual", b)),
                "filledactual_cd_entry", Seed.list(Seed.map("e_cd_filledactual", c))));
        FormView view = Host.openBill("cdm_chequeinventory", id);
        // Deleting a blank row leaves one counted row and one listed row, so the count is 2 and
        // the difference is 2 - 3 = -1.
        view.getModel().deleteEntryRow("blankactual_ncd_entry", 0);
        assertEquals(2, view.getModel().getValue("blankactualcount"));
        assertEquals(-1, view.getModel().getValue("blankdifferecount"));
        // Deleting b leaves a and c: 2 cheques totalling 100 + 50 = 150.
        view.getModel().deleteEntryRow("filledactual_ncd_entry", 1);
        assertEquals(2, view.getModel().getValue("filledactualcount"));
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) view.getModel().getValue("filledacutaiamount")));
        // Deleting a as well leaves only c: 50 - 300 = -250.
        view.getModel().deleteEntryRow("filledactual_ncd_entry", 0);
        assertEquals(0, new BigDecimal(-250).compareTo((BigDecimal) view.getModel().getValue("filleddiffamount")));
        // The recount marks the model as changed.
        assertTrue(view.getModel().getDataChanged());
    }
}
