/*
 * Tests the list buttons of cdm_electicdirconset: setting and cancelling the default account,
 * switching to the new or old interface, and toggling the split lock. setUp saves a, the default
 * of 总部; b, a non-default account of 总部 with the split locked; and other, the default of 分部.
 * Values are read back from the store after each click.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class ElectricTicDirConSetListTest {

    private long a;
    private long b;
    private long other;

    @BeforeEach
    void setUp() {
        Seed.reset();
        long company = Seed.org("总部");
        a = Seed.id(Seed.save("cdm_electicdirconset", "company", company, "istransbank", "1"));
        b = Seed.id(Seed.save("cdm_electicdirconset", "company", company, "istransbank", "0", "islockedsplit", true));
        other = Seed.id(Seed.save("cdm_electicdirconset", "company", Seed.org("分部"), "istransbank", "1"));
    }

    /**
     * Loads a fresh copy each time, so the assertions see what the button saved rather than a list
     * row.
     */
    private String field(long id, String field) {
        return Seed.load("cdm_electicdirconset", id).getString(field);
    }

    private String isDefault(long id) {
        return field(id, "istransbank");
    }

    @Test
    void setDefaultMakesTheOtherAccountsOfTheCompanyNonDefault() {
        // D-ElectricTicDirConSetList-1
        ListView list = Host.openList("cdm_electicdirconset");
        list.selectRows(b);
        list.clickItem("tblsetdefault");
        assertEquals("1", isDefault(b));
        assertEquals("0", isDefault(a));
        // Setting b as default clears a, the other account of 总部, but leaves other, which belongs
        // to 分部.
        assertEquals("1", isDefault(other));
        assertEquals("refresh", list.getOperations().get(0));
        list.selectRows(b);
        list.clickItem("tblcanceldefault");
        assertEquals("0", isDefault(b));
    }

    @Test
    void setDefaultRefusesTwoAccountsOfOneCompany() {
        ListView list = Host.openList("cdm_electicdirconset");
        list.selectRows(a, b);
        list.clickItem("tblsetdefault");
        assertEquals("tip: 资金组织只能设置一个默认账户。", list.lastNotification());
        // The refused selection saves nothing, so b stays non-default.
        assertEquals("0", isDefault(b));
    }

    @Test
    void setOrCancelDefaultNeedsAFittingSelection() {
        ListView list = Host.openList("cdm_electicdirconset");
        assertFalse(list.clickItem("tblsetdefault"));
        assertEquals("tip: 请选定需要设为默认的账户", list.lastNotification());
        assertFalse(list.clickItem("tblcanceldefault"));
        assertEquals("tip: 请选定需要取消的默认账户。", list.lastNotification());
        list.selectRows(b);
        assertFalse(list.clickItem("tblcanceldefault"));
        assertEquals("tip: 只有默认账户才能取消默认。", list.lastNotification());
        // None of the refused clicks queues any operation, not even a refresh.
        assertTrue(list.getOperations().isEmpty());
    }

    @Test
    void switchToTheNewOrOldInterface() {
        // D-ElectricTicDirConSetList-2
        ListView list = Host.openList("cdm_electicdirconset");
        assertFalse(list.clickItem("switchnewinter"));
        assertEquals("tip: 请选定数据。", list.lastNotification());
        list.selectRows(a, b);
        list.clickItem("switchnewinter");
        assertEquals("1", field(a, "isnewgenerbill"));
        assertEquals("1", field(b, "isnewgenerbill"));
        list.selectRows(b);
        list.clickItem("switcholdinter");
        assertEquals("0", field(b, "isnewgenerbill"));
        // Only the selected rows change: switching b back to the old interface leaves a at "1".
        assertEquals("1", field(a, "isnewgenerbill"));
    }

    @Test
    void toggleTheSplitLock() {
        // D-ElectricTicDirConSetList-3
        ListView list = Host.openList("cdm_electicdirconset");
        list.selectRows(a, b);
        list.clickItem("switchnewsplit");
        assertEquals("true", field(a, "islockedsplit"));
        // The lock flips per row: a, saved without it, becomes true, and b goes from true to
        // false.
        assertEquals("false", field(b, "islockedsplit"));
        assertEquals("refresh", list.getOperations().get(0));
    }
}
