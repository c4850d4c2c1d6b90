/*
 * Tests the notice-scheme dialog "cdm_notice_scheme" as it runs under the Host stub. Each test
 * opens the form with saved recipient JSON, a notice group and a list of rule org ids, then reads
 * back which records the multi-select fields restored. After btnok it checks the map the dialog
 * returns. The fields set in setUp (one org, one user group of type "1" with no apply orgs, and
 * one user) are shared by all tests, and Seed.reset runs first so every test starts from the same
 * records.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class NoticeSchemeEditTest {

    private long hq;
    private long group;
    private long user;

    @BeforeEach
    void setUp() {
        Seed.reset();
        hq = Seed.org("总部");
        // Grouptype "1" with no apply orgs; the picker test expects this group whether or not rule
        // orgs are passed.
        group = group("财务组", "1");
        user = Seed.id(Seed.save("bos_user", "number", "U01", "name", "张三"));
    }

    /**
     * Saves a bos_usergroup whose number and name are both name, adds one entryentity1 row per
     * apply org, and returns its id.
     */
    private long group(String name, String type, Object... applyOrgs) {
        DynamicObject group = Seed.save("bos_usergroup", "number", name, "name", name, "grouptype", type);
        for (Object org : applyOrgs) {
            Seed.addRow(group, "entryentity1", "applyorgid", org);
        }
        return Seed.id(group);
    }

    /**
     * The three arguments reach the form as the custom params e_savenotifi, e_noticegroup and
     * orgId; null is passed through unchanged.
     */
    private FormView open(String saved, String noticeGroup, List<Object> orgIds) {
        return Host.openForm("cdm_notice_scheme", Seed.map("e_savenotifi", saved, "e_noticegroup", noticeGroup, "orgId", orgIds));
    }

    /**
     * Collects the fbasedataid primary key of each row of a multi-select field, in row order,
     * giving an empty list when nothing is chosen.
     */
    private static List<Object> chosen(FormView view, String field) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) view.getModel().getValue(field)) {
            ids.add(row.getDynamicObject("fbasedataid").getPkValue());
        }
        return ids;
    }

    @Test
    void restoreAndReturnTheRecipientChoice() {
        // D-NoticeSchemeEdit-1
        FormView view = open("{\"usergroupids\":[" + group + "],\"userids\":[" + user + "]}", "A", Seed.list());
        assertEquals(Arrays.asList(group), chosen(view, "usergroup"));
        assertEquals(Collections.emptyList(), chosen(view, "user"));
        assertEquals("A", view.getModel().getValue("btngroup"));
        view.click("btnok");
        // The return map carries the chosen group ids, their names taken from the group record,
        // and the notice group; the form is closed afterwards.
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        assertEquals(Arrays.asList(group), data.get("usergroupids"));
        assertEquals(Arrays.asList("财务组"), data.get("usergroupnames"));
        assertEquals("A", data.get("noticegroup"));
        assertTrue(view.isClosed());
    }

    @Test
    void restoreTakesOrgsBeforeUsersAndCustomUsersReturnAsUsers() {
        // Under group "D", saved orgids fill businessorg and saved userids are not put in the user
        // field; users picked in customizeuser come back under userids and usernames.
        FormView view = open("{\"orgids\":[" + hq + "],\"userids\":[" + user + "]}", "D", Seed.list());
        assertEquals(Arrays.asList(hq), chosen(view, "businessorg"));
        assertEquals(Collections.emptyList(), chosen(view, "user"));
        view.getModel().setValue("customizeuser", new Object[]{user});
        view.click("btnok");
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        assertEquals(Arrays.asList(user), data.get("userids"));
        assertEquals(Arrays.asList("张三"), data.get("usernames"));
        assertEquals("D", data.get("noticegroup"));
    }

    @Test
    void savedCustomUsersAreRestoredAndReturned() {
        // With only userids saved under group "D", the users are restored into customizeuser and
        // returned unchanged.
        FormView view = open("{\"userids\":[" + user + "]}", "D", Seed.list());
        assertEquals(Arrays.asList(user), chosen(view, "customizeuser"));
        view.click("btnok");
        assertEquals(Arrays.asList(user), ((Map<?, ?>) view.getReturnData()).get("userids"));
    }

    @Test
    void userGroupsLimitedToTheRuleOrgs() {
        // D-NoticeSchemeEdit-2
        long ofHq = group("总部组", "1,2", hq);
        group("分部组", "1", Seed.org("分部"));
        group("外部组", "2");
        // Expected picker rows: the type "1" group with no apply orgs, then the hq group; the
        // group applying to another org and the type "2" group are left out, and with no rule orgs
        // only the first remains.
        FormView view = open(null, null, Seed.list(hq));
        assertEquals(Arrays.asList(group, ofHq), Host.pickerRows(view.openF7("usergroup")));
        assertEquals(Arrays.asList(group), Host.pickerRows(open(null, null, Seed.list()).openF7("usergroup")));
    }
}
