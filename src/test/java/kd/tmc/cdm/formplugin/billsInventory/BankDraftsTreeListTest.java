/*
 * Checks the tree beside the bank drafts list and the filter panel it keeps in step with. setUp
 * saves three currencies, two orgs with hq as the current org, four accounts (one closed, one
 * virtual, one owned by branch) and three bills. Tree clicks narrow the rows to an org or to one
 * account-currency pair. A search with org filters rebuilds the tree, the currency options and the
 * account and currency filters to match the chosen orgs.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class BankDraftsTreeListTest {

    private long cny;
    private long usd;
    private long eur;
    private long hq;
    private long branch;
    private long main;
    private long cnyBill;
    private long usdBill;
    private long branchBill;

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.id(Seed.save("bd_currency", "name", "人民币"));
        usd = Seed.id(Seed.save("bd_currency", "name", "美元"));
        eur = Seed.id(Seed.save("bd_currency", "name", "欧元"));
        hq = Seed.org("总部");
        branch = Seed.org("分部");
        RequestContext.get().setOrgId(hq);
        // main holds CNY and USD, and both hq bills use it.
        main = account(hq, "6222", "", false, cny, usd);
        // Closed account, and its node is expected to be absent from hq's subtree.
        account(hq, "6223", "closed", false, cny);
        // Virtual account, and it still gets a node, 6224_欧元.
        account(hq, "6224", "", true, eur);
        long branchAcct = account(branch, "6225", "", false, eur);
        cnyBill = bill(hq, main, cny);
        usdBill = bill(hq, main, usd);
        branchBill = bill(branch, branchAcct, eur);
    }

    /**
     * The first currency becomes the default, so at least one currency is needed. ismulcurrency is
     * true when there is more than one.
     */
    private long account(long org, String number, String status, boolean virtual, long... currencies) {
        List<Object> rows = new ArrayList<>();
        for (long currency : currencies) {
            rows.add(Seed.row("bd_accountbanks", "currency", "fbasedataid", currency));
        }
        return Seed.id(Seed.save("bd_accountbanks", "company", org, "bankaccountnumber", number, "acctstatus", status,
                "isvirtual", virtual, "currency", rows, "ismulcurrency", rows.size() > 1, "defaultcurrency", currencies[0]));
    }

    private long bill(long org, long acct, long currency) {
        return Seed.id(Seed.save("cdm_bankdrafts", "org", org, "bankaccount", acct, "billcurrency", currency));
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    private static List<String> texts(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    private static List<String> values(ListView list, String field) {
        // Reads the combo values of the filter column initialised for the given field.
        CommonFilterColumn column = (CommonFilterColumn) list.getFilterContainerInitArgs().getFilterColumn(field);
        return column.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void orgAndAccountCurrencyTreeDrivesTheList() {
        // C1-BankDraftsTreeList-1
        ListView list = Host.openList("cdm_bankdrafts");
        TreeNode root = list.getTreeRoot();
        // Only the current org, hq, appears under the root at first.
        assertEquals(Seed.list("总部"), texts(root));
        String orgNode = root.getChildren().get(0).getId();
        list.clickTreeNode(orgNode);
        // Clicking an org node lists that org's bills.
        assertEquals(Seed.list(cnyBill, usdBill), ids(list));
        TreeNode org = root.getTreeNode(orgNode);
        // One node per open account and currency, labelled "number_currency name". The closed 6223
        // is left out.
        assertEquals(Seed.list("6222_人民币", "6222_美元", "6224_欧元"), texts(org));
        list.clickTreeNode(org.getChildren().get(1).getId());
        // The second child is main's USD node, so only the USD bill remains.
        assertEquals(Seed.list(usdBill), ids(list));
        list.clickTreeNode(root.getId());
        // Clicking the root brings back all three bills, branch's included.
        assertEquals(3, ids(list).size());
    }

    @Test
    void filterPanelSetUp() {
        // C1-BankDraftsTreeList-2
        ListView list = Host.openList("cdm_bankdrafts");
        assertFalse(list.isVisible("flexpanelap1"));
        assertFalse(list.isVisible("flexpanel_treebtn"));
        assertEquals(String.valueOf(hq), list.getPageCache().get("org.id"));
        // The org options are hq, branch and a trailing "0".
        assertEquals(Seed.list(String.valueOf(hq), String.valueOf(branch), "0"), values(list, "org.id"));
        // Currency options are CNY and USD only, not the EUR of hq's virtual account, and no
        // currency is preselected.
        assertEquals(Seed.list(String.valueOf(cny), String.valueOf(usd)), values(list, "billcurrency.id"));
        assertEquals("", list.getFilterContainerInitArgs().getFilterColumn("billcurrency.id").getDefaultValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchKeepsCurrencyOptionsAndTreeInStep() {
        // C1-BankDraftsTreeList-3
        ListView list = Host.openList("cdm_bankdrafts");
        // Searches with org set to branch plus main's account and CNY, which do not belong to
        // branch.
        list.search((Map) Seed.map("org.id", Seed.list(String.valueOf(branch)), "bankaccount.id", Seed.list(String.valueOf(main)),
                "billcurrency.id", Seed.list(String.valueOf(cny))), "org.id", null);
        assertEquals(Seed.list("分部"), texts(list.getTreeRoot()));
        assertEquals(Seed.list(String.valueOf(eur)), values(list, "billcurrency.id"));
        // The account filter is reset to a single empty value, and the currency filter is dropped.
        assertEquals(Seed.list(""), list.getControlFilters().getFilter("bankaccount.id"));
        assertEquals(null, list.getControlFilters().getFilter("billcurrency.id"));
        assertEquals(Seed.list(branchBill), ids(list));
        // The chosen orgs are cached as a JSON array of string ids.
        assertEquals("[\"" + branch + "\"]", list.getPageCache().get("selectedOrgIdList"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchWithSeveralOrgsShowsThemAllInTheTree() {
        ListView list = Host.openList("cdm_bankdrafts");
        // The empty string among the org values adds no tree node, so only the two orgs are shown.
        list.search((Map) Seed.map("org.id", Seed.list(String.valueOf(hq), String.valueOf(branch), "")), "org.id", null);
        assertEquals(Seed.list("总部", "分部"), texts(list.getTreeRoot()));
        // With both orgs chosen, the currency options cover the currencies of both orgs' accounts.
        assertEquals(Seed.list(String.valueOf(cny), String.valueOf(usd), String.valueOf(eur)), values(list, "billcurrency.id"));
    }
}
