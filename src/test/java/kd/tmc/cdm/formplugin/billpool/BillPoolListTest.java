/*
 * Tests the bill-pool list "cdm_billpool" and its card list "cardbilllist". By default the list
 * shows pools whose company is an authorized bank-roll org. Two custom params widen it to pools
 * shared through entry rows. The card list mirrors the detail list, and clicking, linking,
 * searching and refreshing change which card is focused and which rows the detail list shows. Card
 * operations act on the focused card and do nothing when none is chosen. A form layout without the
 * card list still refreshes and runs list operations.
 */
package kd.tmc.cdm.formplugin.billpool;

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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.tmc.cdm.Seed;

class BillPoolListTest {

    private long hq;
    private long bank1;
    private long bank2;
    private long p1;
    private long p2;
    private long p3;

    @BeforeEach
    void setUp() {
        Seed.reset();
        hq = Seed.org("总部");
        // An org with fisbankroll false, owning the shared pool below.
        long outside = Seed.id(Seed.save("bos_org", "name", "外部", "fisbankroll", false));
        bank1 = Seed.id(Seed.save("bd_finorginfo", "name", "甲银行"));
        bank2 = Seed.id(Seed.save("bd_finorginfo", "name", "乙银行"));
        long bank3 = Seed.id(Seed.save("bd_finorginfo", "name", "丙银行"));
        p1 = Seed.id(Seed.save("cdm_billpool", "name", "池一", "company", hq, "bank", bank1));
        p2 = Seed.id(Seed.save("cdm_billpool", "name", "池二", "company", hq, "bank", bank2));
        // A pool of hq with no bank; it is among the three default rows but adds nothing to the
        // bank filter.
        Seed.save("cdm_billpool", "name", "池四", "company", hq);
        // The pool of the outside org is shared with hq through an entryentity row; the default
        // list excludes it, while both custom params below include it.
        DynamicObject shared = Seed.save("cdm_billpool", "name", "池三", "company", outside, "bank", bank3);
        shared.getDynamicObjectCollection("entryentity").addNew().set("e_company", hq);
        p3 = Seed.id(Seed.save(shared));
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    /**
     * Ids of the records of an entity that the given filters match.
     */
    private static List<Object> matching(String entity, List<QFilter> filters) {
        return ids(Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))));
    }

    @Test
    void onlyPoolsOfAuthorizedCompaniesAndTheirCompaniesAndBanks() {
        // E-BillPoolList-1
        ListView list = Host.openList("cdm_billpool");
        assertEquals(3, list.getRows().size());
        assertFalse(ids(list.getRows()).contains(p3));
        assertEquals(4, Host.openList("cdm_billpool", Seed.map("isFromCommonFilterColumn", true)).getRows().size());
        assertEquals(4, Host.openList("cdm_billpool", Seed.map("isfrompoolselect", "1")).getRows().size());
        // The company filter column offers only hq, and the bank filter only the banks of hq's own
        // pools.
        assertEquals(Arrays.asList(hq), matching("bos_org", list.loadFilterColumn("company.name").getQFilters()));
        assertEquals(Arrays.asList(bank1, bank2), matching("bd_finorginfo", list.loadFilterColumn("bank.name").getQFilters()));
    }

    @Test
    void cardsFollowTheDetailListAndAChosenCardFiltersIt() {
        // E-BillPoolList-2
        ListView list = Host.openList("cdm_billpool");
        BillList cards = list.getControl("cardbilllist");
        // Cards list the same ids as the detail list, with the first card focused.
        assertEquals(ids(list.getRows()), ids(cards.getRows()));
        assertEquals(p1, cards.getFocusRowPkId());
        // Clicking card 1 narrows the detail list to its pool.
        list.clickRow("cardbilllist", 1);
        assertEquals(Arrays.asList(p2), ids(list.getRows()));
        // The name link of card 0 narrows the list to p1 and opens it in EDIT status.
        cards.fireHyperLink("name", 0);
        assertEquals(Arrays.asList(p1), ids(list.getRows()));
        BaseShowParameter shown = (BaseShowParameter) list.lastShownForm();
        assertEquals(p1, shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        list.clickRow("cardbilllist", 1);
        // A search puts focus back on the first card, while a refresh leaves no card focused.
        list.search(new HashMap<>());
        assertEquals(p1, cards.getFocusRowPkId());
        list.clickRow("cardbilllist", 1);
        list.invokeOperation("refresh");
        assertNull(cards.getFocusRowPkId());
    }

    @Test
    void cardOperationsDisableEnableAndDeleteTheChosenPool() {
        // E-BillPoolList-3
        ListView list = Host.openList("cdm_billpool");
        list.clickRow("cardbilllist", 1);
        // Card operations act on the clicked card; enable is stored as "0" or "1".
        list.invokeOperation("carddisable");
        assertEquals("0", Seed.load("cdm_billpool", p2).getString("enable"));
        assertEquals("success: 禁用成功。", list.lastNotification());
        list.clickRow("cardbilllist", 1);
        list.invokeOperation("cardenable");
        assertEquals("1", Seed.load("cdm_billpool", p2).getString("enable"));
        assertEquals("success: 启用成功。", list.lastNotification());
        list.clickRow("cardbilllist", 1);
        list.invokeOperation("carddelete");
        // Delete first asks for confirmation and only deletes after Yes.
        assertEquals("删除当前记录后，将无法恢复，确认要删除当前记录吗？", list.lastConfirm().message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(Seed.load("cdm_billpool", p2));
        assertEquals("success: 删除成功。", list.lastNotification());

        ((BillList) list.getControl("cardbilllist")).clearSelection();
        int shown = list.getNotifications().size();
        list.invokeOperation("carddisable");
        list.invokeOperation("carddelete");
        assertEquals(shown, list.getNotifications().size());
        assertNull(list.lastConfirm());
    }

    @Test
    void aLayoutWithoutTheCardListRefreshesAndRunsOperations() {
        // The shared form metadata gets a lists section holding only billlistap; finally puts the
        // original back so the change lasts only for this open.
        JSONObject form = Meta.form("cdm_billpool").json;
        Object lists = form.get("lists");
        form.put("lists", JSON.parseObject("{\"billlistap\": \"cdm_billpool\"}"));
        ListView list;
        try {
            list = Host.openList("cdm_billpool");
        } finally {
            form.put("lists", lists);
        }
        assertNull(list.getControl("cardbilllist"));
        assertTrue(list.invokeOperation("refresh").isSuccess());
        assertEquals(3, list.getRows().size());
        // Without cards, operations use the rows selected in the detail list.
        list.selectRows(p1);
        assertTrue(list.invokeOperation("disable").isSuccess());
        assertEquals("0", Seed.load("cdm_billpool", p1).getString("enable"));
    }
}
