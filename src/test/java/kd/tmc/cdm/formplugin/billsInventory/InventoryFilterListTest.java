/*
 * Checks that the currency options in the inventory list's filter panel follow the chosen org and
 * bank account. setUp seeds three currencies and two orgs, with HQ as the current org. It gives HQ
 * a multi-currency account holding CNY and USD and a single-currency account defaulting to USD,
 * and gives the branch one account defaulting to EUR. Ids are kept as strings because filter
 * values and the page cache hold strings. currencies() reads the option values of the currency.id
 * filter column in order.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class InventoryFilterListTest {

    private String cny;
    private String usd;
    private String eur;
    private String hq;
    private String branch;
    private String main;
    private String single;

    @BeforeEach
    void setUp() {
        Seed.reset();
        long cnyId = Seed.id(Seed.save("bd_currency", "name", "人民币"));
        long usdId = Seed.id(Seed.save("bd_currency", "name", "美元"));
        long eurId = Seed.id(Seed.save("bd_currency", "name", "欧元"));
        long hqId = Seed.org("总部");
        long branchId = Seed.org("分部");
        RequestContext.get().setOrgId(hqId);
        main = String.valueOf(Seed.id(Seed.save("bd_accountbanks", "company", hqId, "ismulcurrency", true,
                "currency", Seed.list(Seed.row("bd_accountbanks", "currency", "fbasedataid", cnyId),
                        Seed.row("bd_accountbanks", "currency", "fbasedataid", usdId)))));
        single = String.valueOf(Seed.id(Seed.save("bd_accountbanks", "company", hqId, "defaultcurrency", usdId)));
        Seed.save("bd_accountbanks", "company", branchId, "defaultcurrency", eurId);
        cny = String.valueOf(cnyId);
        usd = String.valueOf(usdId);
        eur = String.valueOf(eurId);
        hq = String.valueOf(hqId);
        branch = String.valueOf(branchId);
    }

    private static List<String> currencies(ListView list) {
        CommonFilterColumn column = (CommonFilterColumn) list.getFilterContainerInitArgs().getFilterColumn("currency.id");
        return column.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void currencyOptionsFollowTheChosenOrgAndAccount() {
        // C1-InventoryFilterList-1
        ListView list = Host.openList("cdm_businessnventory");
        // The page cache records the current org under "org.id" when the list opens.
        assertEquals(hq, list.getPageCache().get("org.id"));
        // HQ's accounts give CNY and USD from main plus USD again from single, yet USD is listed
        // only once.
        assertEquals(Seed.list(cny, usd), currencies(list));
        // No currency is preselected; the default value is an empty string.
        assertEquals("", list.getFilterContainerInitArgs().getFilterColumn("currency.id").getDefaultValue());

        // The third argument names the field that changed; choosing the single-currency account
        // narrows the options to its USD.
        list.search((Map) Seed.map("company.id", Seed.list(hq), "bankaccount.id", Seed.list(single)), "bankaccount.id", null);
        assertEquals(Seed.list(usd), currencies(list));
        // Switching to the branch while HQ's account and CNY are still selected is expected to
        // offer only EUR, reset the account filter to a blank value, drop the currency filter and
        // cache the chosen orgs as a JSON array.
        list.search((Map) Seed.map("company.id", Seed.list(branch), "bankaccount.id", Seed.list(main),
                "currency.id", Seed.list(cny)), "company.id", null);
        assertEquals(Seed.list(eur), currencies(list));
        assertEquals(Seed.list(""), list.getControlFilters().getFilter("bankaccount.id"));
        assertNull(list.getControlFilters().getFilter("currency.id"));
        assertEquals("[\"" + branch + "\"]", list.getPageCache().get("selectedOrgIdList"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchWithABlankOrgValueKeepsTheCurrencies() {
        ListView list = Host.openList("cdm_businessnventory");
        // A blank value next to HQ is ignored, so the options match HQ alone.
        list.search((Map) Seed.map("company.id", Seed.list(hq, "")), "company.id", null);
        assertEquals(Seed.list(cny, usd), currencies(list));
    }

    @Test
    void orgFromTheOpeningParameters() {
        // With setDefaultFilters "1", the org passed in the opening parameters replaces the
        // current org, and the options follow the branch's EUR account.
        ListView list = Host.openList("cdm_businessnventory", Seed.map("setDefaultFilters", "1", "org.id", branch));
        assertEquals(branch, list.getPageCache().get("org.id"));
        assertEquals(Seed.list(eur), currencies(list));
    }
}
