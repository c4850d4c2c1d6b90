/*
 * Checks the bank drafts list: which toolbar items are allowed for the selected rows, and the
 * import dialog flow. setUp makes hq the current org in RequestContext and saves one bank account
 * and two bills: one with no entries, and one whose single entry has e_inventorystatus "B", which
 * the list treats as inventoried. The import test runs the dialog three times: an import that
 * caches its parameters and adds a bill, a second import way that only notifies, and a cancelled
 * dialog.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.util.DateUtils;

class BankDraftsListTest {

    private long org;
    private long acct;
    private long open;
    private long inventoried;

    @BeforeEach
    void setUp() {
        Seed.reset();
        org = Seed.org("总部");
        RequestContext.get().setOrgId(org);
        acct = Seed.id(Seed.save("bd_accountbanks", "company", org, "name", "基本户"));
        open = Seed.id(Seed.save("cdm_bankdrafts", "org", org, "bankaccount", acct));
        // The entry row is built against cdm_bankdrafts and bankdraftentry, so it is saved as the
        // bill's only entry.
        inventoried = Seed.id(Seed.save("cdm_bankdrafts", "org", org, "bankaccount", acct, "bankdraftentry",
                Seed.list(Seed.row("cdm_bankdrafts", "bankdraftentry", "e_inventorystatus", "B"))));
    }

    @Test
    void viewOrModifyOneBillNeverAnInventoriedOne() {
        // C1-BankDraftsList-1
        ListView list = Host.openList("cdm_bankdrafts");
        list.selectRows(open, inventoried);
        // View needs exactly one selected row.
        assertFalse(list.clickItem("tblview"));
        assertEquals("tip: 请选择一条数据。", list.lastNotification());
        list.selectRows(inventoried);
        // Modify is refused for a bill whose entry is inventoried, although view is still allowed.
        assertFalse(list.clickItem("tblmodify"));
        assertEquals("tip: 不能修改已盘点的数据。", list.lastNotification());
        assertTrue(list.clickItem("tblview"));
        list.selectRows(open);
        assertTrue(list.clickItem("tblmodify"));
        // Only the two refusals notified: allowed clicks add nothing.
        assertEquals(2, list.getNotifications().size());
    }

    @Test
    void importBankDraftsThroughTheDialog() {
        // C1-BankDraftsList-2
        ListView list = Host.openList("cdm_bankdrafts");
        list.invokeOperation("importbankdatas");
        assertEquals("cdm_importbankdata", list.lastShownForm().getFormId());
        assertEquals(ShowType.Modal, list.lastShownForm().getOpenStyle().getShowType());
        FormView dialog = list.getChild();
        dialog.getModel().setValue("importway", "import");
        dialog.getModel().setValue("bankaccount", acct);
        dialog.getModel().setValue("biztype", "1");
        // Confirming with import way "import" stores the dialog values in TmcAppCache and then
        // runs importdata on the list.
        dialog.invokeOperation("confirmop");

        Map<?, ?> cached = TmcAppCache.get("cdm", "inventory", "bankdraftparam").get("importparam_1", Map.class);
        // The account id is cached as a string, not a long.
        assertEquals(String.valueOf(acct), cached.get("bankaccid"));
        assertEquals("importdata", list.getOperations().get(list.getOperations().size() - 1));
        // The two seeded bills plus the new one. The new one is read back from the third row.
        assertEquals(3, list.getRows().size());
        DynamicObject imported = Seed.load("cdm_bankdrafts", list.getRows().get(2).get("id"));
        // The imported bill takes yesterday's date and the biz type chosen in the dialog.
        assertEquals(DateUtils.getLastDay(DateUtils.stringToDate(DateUtils.formatString(new Date(),
                "yyyy-MM-dd"), "yyyy-MM-dd"), 1), imported.getDate("datadate"));
        assertEquals("1", imported.getString("biztype"));

        list.invokeOperation("importbankdatas");
        list.getChild().getModel().setValue("importway", "bei");
        list.getChild().getModel().setValue("bankaccount", acct);
        // Import way "bei" ends with a success notification instead.
        list.getChild().invokeOperation("confirmop");
        assertEquals("success: 导入成功。", list.lastNotification());

        list.invokeOperation("importbankdatas");
        list.closeChild(null);
        // Closing the dialog with null adds no notification, so the success tip stays the only
        // one.
        assertEquals(1, list.getNotifications().size());
    }
}
