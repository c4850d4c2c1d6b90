/*
 * Tests the receivable-bill match rule "cdm_recbill_matchrule": its org pickers, the match-plan
 * dialog opened from a matchentity row, and the detail and business condition dialogs. Display
 * fields such as e_matchplan or e_detailcondition show text, while the matching _real_TAG fields
 * keep what the dialog returned and are handed back when it is reopened. setUp seeds two bank-roll
 * orgs and one with fisbankroll false, which no picker result includes.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class RecBillMatchRuleEditTest {

    private long hq;
    private long branch;

    @BeforeEach
    void setUp() {
        Seed.reset();
        hq = Seed.org("总部");
        branch = Seed.org("分部");
        Seed.save("bos_org", "number", "admin", "name", "行政", "fisbankroll", false);
    }

    /**
     * Opens a new bill with one matchentity row at index 0, the row that row() reads.
     */
    private static FormView openWithMatchRow() {
        FormView view = Host.openBill("cdm_recbill_matchrule");
        view.getModel().createNewEntryRow("matchentity");
        return view;
    }

    private static Object row(FormView view, String field) {
        return view.getModel().getValue(field, 0);
    }

    @Test
    void orgPickers() {
        // D-RecBillMatchRuleEdit-1
        FormView view = Host.openBill("cdm_recbill_matchrule");
        view.getModel().createNewEntryRow("org_entry");
        view.getModel().setValue("u_org", branch, 0);
        // Row 0 holds branch, so the picker of row 1 offers only hq: orgs already chosen in other
        // rows are left out.
        view.getModel().createNewEntryRow("org_entry");
        assertEquals(Arrays.asList(hq), Host.pickerRows(view.openF7("u_org", 1)));
        ListShowParameter company = view.openF7("company");
        // The company picker receives both bank-roll orgs as its "range" param and lists exactly
        // them.
        assertEquals(Arrays.asList(hq, branch), company.getCustomParam("range"));
        assertEquals(Arrays.asList(hq, branch), Host.pickerRows(company));
    }

    @Test
    void matchPlanOfARuleRow() {
        // D-RecBillMatchRuleEdit-2
        FormView view = openWithMatchRow();
        view.click("e_matchplan");
        FormView plan = view.getChild();
        // The plan dialog is opened with biztype "rec" and the row's e_matchbyentry, false by
        // default.
        assertEquals("rec", plan.getFormShowParameter().getCustomParam("biztype"));
        assertEquals(false, plan.getFormShowParameter().getCustomParam("matchByEntry"));
        assertEquals(4, plan.getModel().getEntryRowCount("entryentity"));
        plan.click("btnok");
        // btnok writes the display text to e_matchplan and the plan JSON to e_matchplan_real_TAG,
        // which is passed back as matchplanInfo when the dialog is reopened.
        assertEquals(RecBillMatchPlanPluginTest.DEFAULT_DISPLAY, row(view, "e_matchplan"));
        String saved = (String) row(view, "e_matchplan_real_TAG");
        view.click("e_matchplan");
        assertEquals(saved, view.getChild().getFormShowParameter().getCustomParam("matchplanInfo"));
        assertEquals(4, view.getChild().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void matchPlanDialogGetsTheRowMatchByEntry() {
        FormView view = openWithMatchRow();
        view.getModel().setValue("e_matchbyentry", true, 0);
        view.click("e_matchplan");
        assertEquals(true, view.getChild().getFormShowParameter().getCustomParam("matchByEntry"));
    }

    @Test
    void matchByEntryChangeDropsThePlanWithItsTag() {
        // mend: the stored plan is e_matchplan_real_TAG
        FormView view = openWithMatchRow();
        view.click("e_matchplan");
        view.getChild().click("btnok");
        view.getModel().setValue("e_matchplan_real", "plan", 0);
        // Changing e_matchbyentry clears the display text, e_matchplan_real and its tag together.
        view.getModel().setValue("e_matchbyentry", true, 0);
        assertEquals("", row(view, "e_matchplan"));
        assertEquals("", row(view, "e_matchplan_real"));
        assertEquals("", row(view, "e_matchplan_real_TAG"));
    }

    @Test
    void detailAndBusinessConditionsOfARuleRow() {
        // D-RecBillMatchRuleEdit-3
        FormView view = openWithMatchRow();
        view.click("e_detailcondition");
        // Detail conditions are built on cdm_receivablebill through the cdm_apply_condition form.
        FormShowParameter shown = view.lastShownForm();
        assertEquals("cdm_apply_condition", shown.getFormId());
        assertEquals("cdm_receivablebill", shown.getCustomParam("entitynumber"));
        // Closing with the shared condition stores it in detailcondition_real_TAG and shows its
        // description in e_detailcondition.
        view.closeChild(EleNoticeRuleEditTest.CONDITION);
        assertEquals(EleNoticeRuleEditTest.CONDITION, row(view, "detailcondition_real_TAG"));
        assertEquals("票面金额 大于 100", row(view, "e_detailcondition"));
        view.click("e_bizcondition");
        assertEquals("cas_recbill", view.lastShownForm().getCustomParam("entitynumber"));
        view.closeChild(EleNoticeRuleEditTest.CONDITION);
        // Reopening passes the stored business condition as "formula"; a blank close then clears
        // both display and tag.
        view.click("e_bizcondition");
        assertEquals(EleNoticeRuleEditTest.CONDITION, view.lastShownForm().getCustomParam("formula"));
        view.closeChild("");
        assertEquals("", row(view, "e_bizcondition"));
        assertEquals("", row(view, "bizcondition_real_TAG"));
        view.getModel().setValue("detailcondition_real", "amount > 100", 0);
        // Clearing the description by hand also clears detailcondition_real and its tag.
        view.getModel().setValue("e_detailcondition", "", 0);
        assertEquals("", row(view, "detailcondition_real"));
        assertEquals("", row(view, "detailcondition_real_TAG"));
    }
}
