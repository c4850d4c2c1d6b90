/*
 * Checks the pool draft list against a small seeded store. setUp clears the Seed store and saves
 * two orgs: hq, made through Seed.org, and outside, saved with fisbankroll false. It then saves
 * one pool per org and four drafts that differ in pool and owning company. Each test opens the
 * list through Host, selects rows, runs operations or toolbar items, and asserts on the rows,
 * notifications, shown forms and reloaded drafts. The static helpers ids and poolItems are also
 * imported by PoolDraftQueryListTest, so changing their output changes both test classes.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.tmc.cdm.Seed;

class PoolDraftListTest {

    /**
     * Kept as the DynamicObject rather than an id because the lock tests pass it as the
     * lockBillUser value and compare its pk with the saved poollockorg.
     */
    private DynamicObject outside;
    private long pool1;
    /**
     * a and b are the only drafts the list is expected to show, in that order.
     */
    private long a;
    private long b;

    @BeforeEach
    void setUp() {
        // Without the reset, rows from earlier tests would stay in the store and shift both the
        // ids and the row counts asserted below.
        Seed.reset();
        long hq = Seed.org("总部");
        // Unlike hq, this org is saved with fisbankroll false, and the first test expects its
        // pool2 to be left out of the pool filter items.
        outside = Seed.save("bos_org", "name", "外部", "fisbankroll", false);
        pool1 = Seed.id(Seed.save("cdm_billpool", "name", "池一", "company", hq));
        long pool2 = Seed.id(Seed.save("cdm_billpool", "name", "池二", "company", outside));
        a = Seed.id(Seed.save("cdm_pooldraftbill", "draftbillno", "A", "billpool", pool1, "company", hq));
        // b sits in pool2, which belongs to outside, but the draft's own company is hq, and it is
        // still listed.
        b = Seed.id(Seed.save("cdm_pooldraftbill", "draftbillno", "B", "billpool", pool2, "company", hq));
        // C has no billpool, so it is expected to stay out of the list even though its company is
        // hq.
        Seed.save("cdm_pooldraftbill", "draftbillno", "C", "company", hq);
        // D is in pool1 but belongs to outside, so it is expected to stay out of the list.
        Seed.save("cdm_pooldraftbill", "draftbillno", "D", "billpool", pool1, "company", outside);
    }

    /**
     * Keeps the row order because the tests compare against ordered lists.
     */
    static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        list.getRows().forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    static List<String> poolItems(ListView list) {
        List<String> items = new ArrayList<>();
        // Reads only the first common filter column, which the tests treat as the pool column.
        // Each item becomes "value caption", so pool id 7 would give "7 池一".
        for (ComboItem item : ((CommonFilterColumn) list.getCommonFilterColumns().get(0)).getComboItems()) {
            items.add(item.getValue() + " " + item.getCaption());
        }
        return items;
    }

    @Test
    void onlyPooledDraftsOfAuthorizedCompanies() {
        // E-PoolDraftList-1
        ListView list = Host.openList("cdm_pooldraftbill");
        assertEquals(Arrays.asList(pool1 + " 池一"), poolItems(list));
        assertEquals(Arrays.asList(a, b), ids(list));
    }

    @Test
    void poolOutAndJoinOpenThePoolBusiness() {
        // E-PoolDraftList-2
        ListView list = Host.openList("cdm_pooldraftbill");
        // With nothing selected, out fails and shows no form.
        assertFalse(list.invokeOperation("out").isSuccess());
        assertNull(list.lastShownForm());
        list.selectRows(a, b);
        // Two selected rows give a tip instead of a form, so out needs exactly one row.
        list.invokeOperation("out");
        assertEquals("tip: 请选择单条数据进行处理！", list.lastNotification());
        assertNull(list.lastShownForm());
        list.selectRows(a);
        list.invokeOperation("out");
        BillShowParameter out = (BillShowParameter) list.lastShownForm();
        assertEquals("cdm_billpoolbiz", out.getFormId());
        assertEquals(OperationStatus.ADDNEW, out.getStatus());
        assertEquals("out", out.getCustomParam("businesstype"));
        // The cast to Object selects assertEquals(Object, Object), so the boxed id is compared
        // with the custom parameter.
        assertEquals((Object) a, out.getCustomParam("poolDraftId"));
        assertEquals("票据池调出", out.getCaption());
        // a is still selected, yet join passes no poolDraftId and opens in a new main tab.
        list.invokeOperation("join");
        FormShowParameter join = list.lastShownForm();
        assertEquals("join", join.getCustomParam("businesstype"));
        assertNull(join.getCustomParam("poolDraftId"));
        assertEquals(ShowType.MainNewTabPage, join.getOpenStyle().getShowType());
    }

    @Test
    void lockStoresTheUserAndTheChosenOrgOnTheSelectedDrafts() {
        // E-PoolDraftList-3
        ListView list = Host.openList("cdm_pooldraftbill");
        list.selectRows(a, b);
        // tbllock first opens a modal dialog. The lock is only applied when closeChild hands back
        // its map.
        list.clickItem("tbllock");
        assertEquals(ShowType.Modal, list.lastShownForm().getOpenStyle().getShowType());
        list.closeChild(new HashMap<>(Seed.map("lockBillUser", outside)));
        assertEquals("success: 加锁成功。", list.lastNotification());
        DynamicObject locked = Seed.load("cdm_pooldraftbill", b);
        // After normalizing, lockbilluser holds 1 rather than the org from the dialog map. That
        // org is what ends up in poollockorg.
        assertEquals(1L, Store.normalizeId(locked.getRaw("lockbilluser")));
        assertEquals(outside.getPkValue(), locked.getDynamicObject("poollockorg").getPkValue());

        list.selectRows(b);
        list.invokeOperation("pooldraftunlock");
        assertEquals("success: 解锁成功。", list.lastNotification());
        assertNull(Seed.load("cdm_pooldraftbill", b).getRaw("lockbilluser"));
    }

    @Test
    void lockReportsDraftsAlreadyLockedAndNeedsAUserAndASelection() {
        ListView list = Host.openList("cdm_pooldraftbill");
        // Locks a alone first, so the later lock of a and b meets one draft that is already
        // locked.
        list.selectRows(a);
        list.clickItem("tbllock");
        list.closeChild(new HashMap<>(Seed.map("lockBillUser", outside)));
        list.selectRows(a, b);
        list.clickItem("tbllock");
        // Closing with null, and then with an empty map, adds no notification: the last one is
        // still the earlier lock success.
        list.closeChild(null);
        list.clickItem("tbllock");
        list.closeChild(new HashMap<>());
        assertEquals("success: 加锁成功。", list.lastNotification());
        list.clickItem("tbllock");
        list.closeChild(new HashMap<>(Seed.map("lockBillUser", outside)));
        FormShowParameter result = list.lastShownForm();
        assertEquals("bos_operationresult", result.getFormId());
        // Two drafts are selected and one is already locked, so the result form reports 2 total, 1
        // locked and 1 failed, and names draft A.
        assertEquals("共2张单据，加锁成功1张，失败1张", result.getCustomParam("title"));
        assertEquals("票据A已被加锁。", result.getCustomParam("errorMsg"));
        assertEquals(1L, Store.normalizeId(Seed.load("cdm_pooldraftbill", b).getRaw("lockbilluser")));
        list.selectRows();
        list.clickItem("tbllock");
        list.closeChild(new HashMap<>(Seed.map("lockBillUser", outside)));
        // Uses contains because the empty-selection tip is not asserted to be the last
        // notification.
        assertTrue(list.getNotifications().contains("tip: 请选择要执行的数据!"));
    }
}
