/*
 * Tests the receivable-bill notice rule "cdm_recbill_noticerule": the org picker of org_entry, and
 * three dialogs opened from a rule_entity row. These are receipt info (cdm_recinfo), the data
 * filter condition and the notice scheme. Each dialog's return is written back as display strings
 * in the row, and the raw value is kept in a _TAG field or the page cache. That stored value is
 * passed in again when the dialog is reopened. A dialog closed with null leaves the row as it was.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class RecBillNoticeRuleEditTest {

    private long hq;
    private long branch;

    @BeforeEach
    void setUp() {
        Seed.reset();
        hq = Seed.org("总部");
        branch = Seed.org("分部");
    }

    /**
     * Opens a new bill with one rule_entity row at index 0, the row that row() reads.
     */
    private static FormView openWithRuleRow() {
        FormView view = Host.openBill("cdm_recbill_noticerule");
        view.getModel().createNewEntryRow("rule_entity");
        return view;
    }

    private static Object row(FormView view, String field) {
        return view.getModel().getValue(field, 0);
    }

    @Test
    void orgPicker() {
        // D-RecBillNoticeRuleEdit-1
        FormView view = Host.openBill("cdm_recbill_noticerule");
        view.getModel().createNewEntryRow("org_entry");
        view.getModel().setValue("u_org", hq, 0);
        view.getModel().createNewEntryRow("org_entry");
        // With hq in row 0, row 1 offers only branch, while row 0 still offers both because its
        // own value is not excluded.
        assertEquals(Arrays.asList(branch), Host.pickerRows(view.openF7("u_org", 1)));
        assertEquals(Arrays.asList(hq, branch), Host.pickerRows(view.openF7("u_org", 0)));
    }

    @Test
    void receiptInfoOfARuleRow() {
        // D-RecBillNoticeRuleEdit-2
        long wire = Seed.id(Seed.save("bd_receivingtype", "number", "01", "name", "货款"));
        long transfer = Seed.id(Seed.save("bd_settlementtype", "number", "JS01", "name", "电汇", "settlementtype", "1"));
        FormView view = openWithRuleRow();
        // Text already in the row; btnok clears it, as the return carries no fund flow item.
        view.getModel().setValue("e_fundflowitemstr", "旧用途", 0);
        view.click("e_payer");
        FormView info = view.getChild();
        assertEquals("cdm_recinfo", info.getFormShowParameter().getFormId());
        info.getModel().setValue("e_receivingtype", wire);
        info.getModel().setValue("e_payertype", "bos_org");
        info.getModel().setValue("e_payerid", hq);
        info.getModel().setValue("e_settletype", transfer);
        info.click("btnok");
        // The return is shown by name: receiving type, payer-type label, payer name and settlement
        // type; e_payerid holds the org record itself.
        assertEquals("货款", row(view, "e_receivingtypestr"));
        assertEquals("组织", row(view, "e_payertypestr"));
        assertEquals("总部", row(view, "e_payer"));
        assertEquals("bos_org", row(view, "e_payerbasetype"));
        assertEquals(hq, ((DynamicObject) row(view, "e_payerid")).getPkValue());
        assertEquals("电汇", row(view, "e_settletypestr"));
        assertEquals("", row(view, "e_fundflowitemstr"));
        view.click("e_explain");
        // Reopening from e_explain passes the row's payer id and receiving type ids, and the page
        // cache records "0" as the edited row index.
        Map<String, Object> params = view.getChild().getFormShowParameter().getCustomParams();
        assertEquals(hq, params.get("e_payerid"));
        assertEquals(wire, params.get("e_receivingtype"));
        assertEquals("0", view.getPageCache().get("recindex"));
    }

    @Test
    void otherPayerKeepsItsTextAndACancelledDialogChangesNothing() {
        FormView view = openWithRuleRow();
        view.click("e_payertypestr");
        // A payer of type "other" shows its label with the typed name, and a dialog closed with
        // null leaves that name.
        view.closeChild(Seed.map("e_payertype", "other", "e_payer", "散户甲"));
        assertEquals("其他", row(view, "e_payertypestr"));
        assertEquals("散户甲", row(view, "e_payer"));
        view.click("e_payer");
        view.closeChild(null);
        assertEquals("散户甲", row(view, "e_payer"));
    }

    @Test
    void dataFilterConditionOfARuleRow() {
        // D-RecBillNoticeRuleEdit-3
        FormView view = openWithRuleRow();
        view.click("e_datafilterdesc");
        assertEquals("cdm_receivablebill", view.lastShownForm().getCustomParam("entitynumber"));
        // The condition dialog gets cdm_receivablebill and, as treenodes, whatever the page cache
        // holds under e_datafilter.
        assertEquals(view.getPageCache().get("e_datafilter"), view.lastShownForm().getCustomParam("treenodes"));
        view.closeChild(EleNoticeRuleEditTest.CONDITION);
        assertEquals(EleNoticeRuleEditTest.CONDITION, row(view, "e_datafilter_TAG"));
        assertEquals("票面金额 大于 100", row(view, "e_datafilterdesc"));
    }

    @Test
    void blankConditionClearsTheDescription() {
        // mend: the blank return clears the description
        FormView view = openWithRuleRow();
        // e_datafilter set directly is left alone by a blank close, which only clears the
        // description.
        view.getModel().setValue("e_datafilter", "amount > 100", 0);
        view.click("e_datafilterdesc");
        view.closeChild(EleNoticeRuleEditTest.CONDITION);
        view.click("e_datafilterdesc");
        view.closeChild("");
        assertEquals("", row(view, "e_datafilterdesc"));
        assertEquals("amount > 100", row(view, "e_datafilter"));
    }

    @Test
    void blankConditionDropsTheStoredCondition() {
        FormView view = openWithRuleRow();
        view.click("e_datafilterdesc");
        view.closeChild(EleNoticeRuleEditTest.CONDITION);
        view.click("e_datafilterdesc");
        view.closeChild("");
        // A blank close clears e_datafilter_TAG, so the next open passes an empty formula.
        assertEquals("", row(view, "e_datafilter_TAG"));
        view.click("e_datafilterdesc");
        assertEquals("", view.lastShownForm().getCustomParam("formula"));
    }

    @Test
    void notificationRecipientsOfARuleRow() {
        // D-RecBillNoticeRuleEdit-4
        long user = Seed.id(Seed.save("bos_user", "number", "U01", "name", "张三"));
        FormView view = openWithRuleRow();
        // Old scheme text and group "A"; the group is passed into the scheme dialog and replaced
        // by the one chosen there.
        view.getModel().setValue("e_notifische", "旧方案", 0);
        view.getModel().setValue("e_noticegroup", "A", 0);
        view.click("e_notifische");
        FormView scheme = view.getChild();
        assertEquals("A", scheme.getFormShowParameter().getCustomParam("e_noticegroup"));
        scheme.getModel().setValue("btngroup", "C");
        scheme.getModel().setValue("user", new Object[]{user});
        scheme.click("btnok");
        assertEquals("张三", row(view, "e_notifische"));
        assertEquals("C", row(view, "e_noticegroup"));
        // e_savenotifi_TAG keeps the scheme's return as JSON, including the user names.
        Map<?, ?> saved = JSON.parseObject((String) row(view, "e_savenotifi_TAG"));
        assertEquals(Arrays.asList("张三"), saved.get("usernames"));
        view.click("e_notifische");
        // Confirming with no users blanks e_notifische and closes the dialog, so getChild gives
        // null.
        view.getChild().getModel().setValue("user", null);
        view.getChild().click("btnok");
        assertEquals("", row(view, "e_notifische"));
        assertNull(view.getChild());
    }
}
