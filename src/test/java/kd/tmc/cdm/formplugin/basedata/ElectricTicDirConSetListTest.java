package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        b = Seed.id(Seed.save("cdm_electicdirconset", "company", company, "istransbank", "0"));
        other = Seed.id(Seed.save("cdm_electicdirconset", "company", Seed.org("分部"), "istransbank", "1"));
    }

    private String isDefault(long id) {
        return Seed.load("cdm_electicdirconset", id).getString("istransbank");
    }

    @Test
    void setDefaultMakesTheOtherAccountsOfTheCompanyNonDefault() {
        ListView list = Host.openList("cdm_electicdirconset");
        list.selectRows(b);
        list.clickItem("tblsetdefault");
        assertEquals("1", isDefault(b));
        assertEquals("0", isDefault(a));
        assertEquals("1", isDefault(other));
        assertEquals("refresh", list.getOperations().get(0));
    }

    @Test
    void setDefaultRefusesTwoAccountsOfOneCompany() {
        ListView list = Host.openList("cdm_electicdirconset");
        list.selectRows(a, b);
        list.clickItem("tblsetdefault");
        assertEquals("tip: 资金组织只能设置一个默认账户。", list.lastNotification());
        assertEquals("0", isDefault(b));
    }
}
