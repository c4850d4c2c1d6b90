/*
 * Drives the cdm_ele_notice_rule edit form through a Host view: the org picker of org_entry, the
 * condition dialog behind e_datafilterdesc and the notice-scheme dialog behind e_notifische. setUp
 * seeds the fund orgs 总部 and 分部 and one org, 行政, saved with fisbankroll false, which no picker is
 * expected to offer. The tests read back the visible text fields and the hidden _TAG fields that
 * keep the raw dialog results.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class EleNoticeRuleEditTest {

    static final String CONDITION = "{\"expression\":\"amount > 100\",\"exprTran\":\"票面金额 大于 100\"}";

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
     * Opens a new rule with one rule_entity row, because the condition and scheme fields are read
     * at row 0.
     */
    private FormView openWithRuleRow() {
        FormView view = Host.openBill("cdm_ele_notice_rule");
        view.getModel().createNewEntryRow("rule_entity");
        return view;
    }

    @Test
    void orgPickerOffersAuthorizedOrgsNotChosenOnOtherRows() {
        // D-EleNoticeRuleEdit-1
        FormView view = Host.openBill("cdm_ele_notice_rule");
        view.getModel().createNewEntryRow("org_entry");
        view.getModel().setValue("u_org", hq, 0);
        view.getModel().createNewEntryRow("org_entry");
        // With hq already on row 0, the picker for row 1 keeps both fund orgs as its range but
        // lists only 分部; 行政 is outside the range.
        ListShowParameter picker = view.openF7("u_org", 1);
        assertEquals(Arrays.asList(hq, branch), picker.getCustomParam("range"));
        assertEquals(Arrays.asList(branch), Host.pickerRows(picker));
        assertTrue(view.selectF7("u_org", branch, 1));
        // After 分部 is chosen on row 1, the company picker still lists both fund orgs.
        assertEquals(Arrays.asList(hq, branch), Host.pickerRows(view.openF7("company")));
    }

    @Test
    void dataFilterConditionIsChosenInTheConditionDialog() {
        // D-EleNoticeRuleEdit-2
        FormView view = openWithRuleRow();
        view.click("e_datafilterdesc");
        FormShowParameter shown = view.lastShownForm();
        assertEquals("cdm_apply_condition", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("cdm_electronic_sign_deal", shown.getCustomParam("entitynumber"));
        // The dialog's field tree is the JSON cached under e_datafilter, which includes
        // company.name.
        assertEquals(view.getPageCache().get("e_datafilter"), shown.getCustomParam("treenodes"));
        assertTrue(view.getPageCache().get("e_datafilter").contains("company.name"));
        assertEquals(view.getPageCache().get("functiontypes"), shown.getCustomParam("functiontypes"));
        assertEquals("[]", shown.getCustomParam("non_fields"));
        view.closeChild(CONDITION);
        // The whole returned JSON goes to the hidden e_datafilter_TAG, and only exprTran goes to
        // the visible description.
        assertEquals(CONDITION, view.getModel().getValue("e_datafilter_TAG", 0));
        assertEquals("票面金额 大于 100", view.getModel().getValue("e_datafilterdesc", 0));
        view.click("e_datafilterdesc");
        // Reopening passes the stored JSON back as formula, so the dialog starts from the last
        // condition.
        assertEquals(CONDITION, view.lastShownForm().getCustomParam("formula"));
    }

    @Test
    void blankConditionClearsDescriptionConditionAndTag() {
        // mend: the blank return clears the description (not the condition a second time)
        FormView view = openWithRuleRow();
        view.getModel().setValue("e_datafilter", "amount > 100", 0);
        view.click("e_datafilterdesc");
        view.closeChild(CONDITION);
        view.click("e_datafilterdesc");
        // A return of only a space counts as blank: the description, condition and tag all become
        // empty strings.
        view.closeChild(" ");
        assertEquals("", view.getModel().getValue("e_datafilterdesc", 0));
        assertEquals("", view.getModel().getValue("e_datafilter", 0));
        assertEquals("", view.getModel().getValue("e_datafilter_TAG", 0));
    }

    @Test
    void longConditionTextIsCutTo1024() {
        FormView view = openWithRuleRow();
        view.click("e_datafilterdesc");
        char[] text = new char[1500];
        Arrays.fill(text, '额');
        view.closeChild("{\"exprTran\":\"" + new String(text) + "\"}");
        assertEquals(1024, ((String) view.getModel().getValue("e_datafilterdesc", 0)).length());
    }

    @Test
    void notificationRecipientsAreChosenInTheSchemeDialog() {
        // D-EleNoticeRuleEdit-3
        long role = Seed.id(Seed.save("perm_role", "number", "R01", "name", "出纳"));
        FormView view = openWithRuleRow();
        view.getModel().setValue("e_handlescheme", "noticeclaim", 0);
        view.getModel().createNewEntryRow("org_entry");
        view.getModel().setValue("u_org", hq, 0);
        view.click("e_notifische");
        FormView dialog = view.getChild();
        assertEquals("cdm_notice_scheme", dialog.getFormShowParameter().getFormId());
        // The dialog receives the org ids of org_entry as a list, here just hq, together with the
        // rule row's handling scheme.
        assertEquals(Arrays.asList(hq), dialog.getFormShowParameter().getCustomParam("orgId"));
        assertEquals("noticeclaim", dialog.getFormShowParameter().getCustomParam("e_handlescheme"));
        dialog.getModel().setValue("btngroup", "B");
        dialog.getModel().setValue("businessorg", new Object[]{hq, branch});
        dialog.getModel().setValue("role", new Object[]{role});
        dialog.click("btnok");
        // Names are joined with commas: the business orgs in the order chosen, then the role.
        assertEquals("总部,分部,出纳", view.getModel().getValue("e_notifische", 0));
        // The hidden e_savenotifi_TAG keeps the choice as JSON, with orgids as an array of ids and
        // noticegroup as the chosen button group.
        Map<?, ?> saved = JSON.parseObject((String) view.getModel().getValue("e_savenotifi_TAG", 0));
        assertEquals(Arrays.asList(hq, branch), JSON.parseArray(saved.get("orgids").toString(), Long.class));
        assertEquals("B", saved.get("noticegroup"));
    }

    @Test
    void recipientNamesPreferGroupsAndIgnoreACancelledDialog() {
        FormView view = openWithRuleRow();
        view.click("e_notifische");
        view.closeChild(Seed.map("usergroupnames", Arrays.asList("财务组"), "usernames", Arrays.asList("张三")));
        // When both group names and user names come back, only the group names are shown.
        assertEquals("财务组", view.getModel().getValue("e_notifische", 0));
        view.click("e_notifische");
        // A null result, as from a cancelled dialog, leaves the shown names as they were.
        view.closeChild(null);
        assertEquals("财务组", view.getModel().getValue("e_notifische", 0));
        view.click("e_notifische");
        view.closeChild(Seed.map("rolenames", Arrays.asList("出纳")));
        assertEquals("出纳", view.getModel().getValue("e_notifische", 0));
    }
}
