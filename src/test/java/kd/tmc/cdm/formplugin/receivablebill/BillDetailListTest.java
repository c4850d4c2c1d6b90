/*
 * Checks the draft bill detail list cdm_draftbilldetail as a user sees it, through a ListView
 * opened by Host.openList over records written with Seed. Each test starts from Seed.reset and one
 * organisation from Seed.org, whose id is kept in org and used as the company of seeded rows. The
 * tests cover which captions the draftbillstatus filter offers for receivable and payable types,
 * and which filter defaults come from a filterMap passed by the opener. They also check that rows
 * and company choices are limited to the org, where the claim notice hyperlink leads, and how
 * payable rows get their credit and surety amounts.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class BillDetailListTest {

    /**
     * Id of the organisation seeded in setUp; rows saved with it as company are the ones the list
     * is expected to show.
     */
    private long org;

    @BeforeEach
    void setUp() {
        // Reset comes before the org is seeded, so the org created next is not cleared by it.
        Seed.reset();
        org = Seed.org("总部");
    }

    /**
     * Returns the captions of the draftbillstatus combo items in their order, so assertions
     * compare ordered lists; the cast expects that column to be a CommonFilterColumn and throws
     * ClassCastException otherwise.
     */
    private List<String> statusOptions(ListView list) {
        CommonFilterColumn status = (CommonFilterColumn) list.getFilterContainerInitArgs().getFilterColumn("draftbillstatus");
        return status.getComboItems().stream().map(item -> item.getCaption().toString()).collect(Collectors.toList());
    }

    @Test
    void statusOptionsFollowTheBillTypeAndDefaultsComeFromTheOpener() {
        // B-BillDetailList-1
        ListView list = Host.openList("cdm_draftbilldetail", Seed.map("filterMap", Seed.map("company",
                new JSONArray(Seed.list("总部")), "rptype", "receivebill", "bizdate", new JSONArray())));
        // With rptype receivebill from the opener, six status captions are expected, in this
        // order.
        assertEquals(Seed.list("已登记", "已背书", "已贴现", "已托收", "已质押", "已托管"), statusOptions(list));
        // The single name in the opener's company array becomes the default value of company.name.
        FilterColumn company = list.getFilterContainerInitArgs().getFilterColumn("company.name");
        assertEquals("总部", company.getDefaultValue());
        assertEquals(Seed.list("receivebill"), list.getFilterContainerInitArgs().getFilterColumn("rptype").getDefaultValues());
        // An empty bizdate array yields one empty-string default, not an empty list.
        assertEquals(Seed.list(""), list.getFilterContainerInitArgs().getFilterColumn("bizdate").getDefaultValues());
        // Searching with rptype paybill, named as the changed field, replaces the options with the
        // two payable captions.
        list.search(Collections.singletonMap("rptype", Seed.list("paybill")), "rptype", null);
        assertEquals(Seed.list("已登记", "已结清"), statusOptions(list));
    }

    @Test
    void onlyDraftsOfAuthorizedCompaniesAreListedAndOffered() {
        // B-BillDetailList-2
        long other = Seed.id(Seed.save("bos_org", "name", "外部", "fisbankroll", false));
        // Only D1, whose company is the org, is expected among the rows; D2 belongs to an org
        // saved with fisbankroll false.
        long mine = Seed.id(Seed.save("cdm_draftbilldetail", "billno", "D1", "company", org));
        Seed.save("cdm_draftbilldetail", "billno", "D2", "company", other);
        ListView list = Host.openList("cdm_draftbilldetail");
        assertEquals(Seed.list(mine), list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
        // The company filter column and its F7 picker must carry the same filter, an id-in list
        // holding only the org id, e.g. "id in [" + org + "]".
        QFilter offered = list.loadFilterColumn("company.name").getQFilters().get(0);
        assertEquals("id in [" + org + "]", offered.toString());
        assertEquals(offered.toString(), list.openFilterF7("company.name").getQfilters().get(0).toString());
    }

    @Test
    void claimNoticeNumberOpensTheClaimCenterBill() {
        // B-BillDetailList-3
        long draft = Seed.id(Seed.save("cdm_receivablebill", "billno", "R1", "company", org, "claimnoticebillno", "N1"));
        // The detail row is saved with the receivable bill's id and the same claimnoticebillno N1
        // as the claim center bill's number.
        Seed.save("cdm_draftbilldetail", "id", draft, "billno", "R1", "company", org, "claimnoticebillno", "N1");
        long claim = Seed.id(Seed.save("cas_claimcenterbill", "billno", "N1"));
        ListView list = Host.openList("cdm_draftbilldetail");
        // The click returns false, and the shown form must be a BillShowParameter whose pk is the
        // claim bill's id.
        assertFalse(list.clickHyperLink("claimnoticebillno", 0));
        assertEquals(claim, ((BillShowParameter) list.lastShownForm()).getPkId());
    }

    @Test
    void payableRowsShowTheOccupiedCreditAndTheRemainingSurety() {
        // B-BillDetailList-4; a receivable row ahead on the same page
        Seed.save("cdm_draftbilldetail", "billno", "R1", "rptype", "receivebill", "company", org);
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "授信1"));
        long payable = Seed.id(Seed.save("cdm_payablebill", "creditlimit", limit, "paybilltype", ",guarantee,"));
        Seed.save("cdm_draftbilldetail", "id", payable, "billno", "P1", "rptype", "paybill", "company", org);
        // The released use of 50 is left out, so the occupied credit expected is 300, not 350.
        Seed.save("cfm_credituse", "sourcebillid", payable, "realamt", new BigDecimal("50"), "isrelease", true);
        Seed.save("cfm_credituse", "sourcebillid", payable, "realamt", new BigDecimal("300"));
        // The surety bill links to the payable through an entry row's debtbillid; its
        // surplusamount of 800 is expected as suretyremainamount.
        Seed.save("fbd_suretybill", "surplusamount", new BigDecimal("800"),
                "entry", Seed.list(Seed.row("fbd_suretybill", "entry", "debtbillid", payable)));
        DynamicObject row = Host.openList("cdm_draftbilldetail").getRows().get(1);
        assertEquals("P1", row.getString("billno"));
        // compareTo is used so a difference in scale, such as 300 against 300.00, does not fail
        // the check.
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("amountofcredit")));
        assertEquals(0, new BigDecimal("800").compareTo(row.getBigDecimal("suretyremainamount")));
    }
}
