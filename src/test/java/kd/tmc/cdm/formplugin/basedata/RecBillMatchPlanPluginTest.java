/*
 * Tests the match-plan dialog "cdm_matchplan", which builds rows pairing a bill field with a
 * business field through a relation. Tests open it with custom params (biztype, clickFile,
 * matchplanInfo) and check the combo options, the four default equality rows, and the rules tying
 * relation and day count to the bill field. They then check what btnok returns: a display text and
 * the plan as a JSON array. Invalid choices are answered with a "tip" notification and the
 * offending value reset to "".
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class RecBillMatchPlanPluginTest {

    /**
     * Display text expected for the four default rows, joined by " and "; RecBillMatchRuleEditTest
     * also checks it.
     */
    static final String DEFAULT_DISPLAY = "'币种.编码'等于'币种.编码' and '票面金额'等于'实收金额'"
            + " and '资金组织.编码'等于'收款组织.编码' and '交票人'等于'付款人名称'";
    /**
     * One saved row with relation "diff", num "3" and isnullmatch true; the dialog shows the last
     * one in the row field isallnullmatch.
     */
    private static final String DIFF_PLAN = "[{\"recbillfields\":\"draftbillexpiredate\",\"relation\":\"diff\","
            + "\"bizfields\":\"billno\",\"num\":\"3\",\"isnullmatch\":true}]";

    @BeforeEach
    void setUp() {
        Seed.reset();
    }

    /**
     * Params are alternating key/value pairs turned into the form's custom params.
     */
    private static FormView open(Object... params) {
        return Host.openForm("cdm_matchplan", Seed.map(params));
    }

    private static Object row(FormView view, String field, int row) {
        return view.getModel().getValue(field, row);
    }

    /**
     * Returns the item values of a combo control in the order the control lists them.
     */
    private static List<String> values(FormView view, String combo) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl(combo)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    void fieldListsAndStartingRows() {
        // D-RecBillMatchPlanPlugin-1
        FormView view = open("biztype", "rec");
        assertTrue(values(view, "recbillfields").contains("draftbillexpiredate"));
        assertTrue(values(view, "bizfields").contains("entry.e_actamt"));
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        String[][] rows = {{"currency.number", "currency.number"}, {"amount", "actrecamt"},
            {"company.number", "org.number"}, {"delivername", "payername"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], row(view, "recbillfields", i));
            assertEquals("equals", row(view, "relation", i));
            assertEquals(rows[i][1], row(view, "bizfields", i));
        }
        // Opened from the detail condition (clickFile e_detailcondition) the dialog adds no
        // default rows.
        assertEquals(0, open("clickFile", "e_detailcondition").getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void savedPlanIsRebuiltAndShownAgain() {
        FormView view = open("matchplanInfo", DIFF_PLAN);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("diff", row(view, "relation", 0));
        assertEquals("3", row(view, "num", 0));
        assertEquals(true, row(view, "isallnullmatch", 0));
        view.click("btnok");
        // A diff row displays as bill field name, relation with its day count, then business field
        // name, e.g. num "3" gives 相差小于3天.
        assertEquals("'到期日'相差小于3天'单据编号'", ((Map<?, ?>) view.getReturnData()).get("displayInfo"));
    }

    @Test
    void relationFitsTheBillFieldAndDayCount() {
        // D-RecBillMatchPlanPlugin-2
        FormView view = open();
        // num is disabled while the rows hold no diff relation.
        assertFalse(view.isEnabled("num"));
        view.clickEntryRow("entryentity", 1);
        view.getModel().setValue("recbillfields", "draftbillexpiredate");
        // Choosing a date bill field in row 1 clears that row's "equals" relation.
        assertEquals("", row(view, "relation", 1));
        view.getModel().setValue("relation", "diff");
        view.getModel().setValue("num", "3");
        assertTrue(view.getNotifications().isEmpty());
        // "likeboth" is refused for the date field: num is cleared, a tip names both choices and
        // the relation goes back to "".
        view.getModel().setValue("relation", "likeboth");
        assertEquals("", row(view, "num", 1));
        assertEquals("tip: 当前匹配关系'模糊匹配'与您选择的票据匹配字段'到期日'不匹配,请重新选择", view.lastNotification());
        assertEquals("", row(view, "relation", 1));
    }

    @Test
    void relationRefusedBeforeABillFieldOrOnAFieldOfAnotherType() {
        FormView view = open();
        view.clickEntryRow("entryentity", 1);
        // Row 1 still holds the amount field, for which "diff" is refused.
        view.getModel().setValue("relation", "diff");
        assertEquals("tip: 当前匹配关系'相差小于'与您选择的票据匹配字段'票面金额'不匹配,请重新选择", view.lastNotification());
        assertEquals("", row(view, "relation", 1));
        // The new row becomes row 4 after the four defaults, and setValue without an index lands
        // on it; a relation with no bill field yet is refused.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("relation", "equals");
        assertEquals("tip: 设置匹配关系前请先选择票据匹配字段", view.lastNotification());
        assertEquals("", row(view, "relation", 4));
    }

    @Test
    void confirmOrCancelThePlan() {
        // D-RecBillMatchPlanPlugin-3
        FormView view = open();
        view.click("btnok");
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        assertEquals(DEFAULT_DISPLAY, data.get("displayInfo"));
        // The returned matchplanInfo is a JSON string holding one entry per default row.
        assertEquals(4, JSON.parseArray((String) data.get("matchplanInfo")).size());
        assertTrue(view.isClosed());
        FormView cancelled = open();
        cancelled.click("btncancel");
        assertTrue(cancelled.isClosed());
        // Cancelling closes the dialog and returns null.
        assertNull(cancelled.getReturnData());
    }

    @Test
    void incompleteRowsAreNamedAndNothingReturned() {
        FormView view = open("matchplanInfo", DIFF_PLAN);
        view.getModel().setValue("num", "", 0);
        view.getModel().createNewEntryRow("entryentity");
        view.click("btnok");
        // Row 2 (the new empty row) is named before row 1 (the cleared day count); nothing is
        // returned and the dialog stays open.
        assertEquals("tip: 第2行有未录入字段,请录入;第1行请选择相差小于的天数", view.lastNotification());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }
}
