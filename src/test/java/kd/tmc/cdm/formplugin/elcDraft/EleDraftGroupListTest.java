/*
 * Checks the electronic-draft page, where a card list of electronic bills ("cardbilllist") drives
 * a bank-log list ("billlistap"). setUp seeds one card in each of two orgs and one log sourced
 * from each card. It also seeds an extra log whose source type is cas_recbill and whose source id
 * is cardA's, which must never show. ids() reads the row ids in order, so the checks also depend
 * on row order.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class EleDraftGroupListTest {

    private long orgA;
    private long orgB;
    private long cardA;
    private long cardB;
    private long logA;
    private long logB;

    @BeforeEach
    void setUp() {
        Seed.reset();
        orgA = Seed.org("总部");
        orgB = Seed.org("分部");
        cardA = Seed.id(Seed.save("cdm_electronicbill", "billno", "EB001", "company", orgA));
        cardB = Seed.id(Seed.save("cdm_electronicbill", "billno", "EB002", "company", orgB));
        logA = Seed.id(Seed.save("bei_banklog", "sourcebilltype", "cdm_electronicbill", "sourceid", cardA, "company", orgA));
        logB = Seed.id(Seed.save("bei_banklog", "sourcebilltype", "cdm_electronicbill", "sourceid", cardB, "company", orgB));
        Seed.save("bei_banklog", "sourcebilltype", "cas_recbill", "sourceid", cardA, "company", orgA);
    }

    private static List<Object> ids(BillList list) {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void theSelectedCardChoosesTheBankLogs() {
        // B-EleDraftGroupList-1
        ListView page = Host.openList("cdm_eledraftgroup");
        BillList cards = page.getControl("cardbilllist");
        BillList logs = page.getControl("billlistap");
        // Cards are listed in save order, and the first one gets the focus.
        assertEquals(Seed.list(cardA, cardB), ids(cards));
        assertEquals(cardA, cards.getFocusRowPkId());
        // On opening, the logs of all listed cards are shown, not only those of the focused card;
        // the cas_recbill log is excluded.
        assertEquals(Seed.list(logA, logB), ids(logs));
        page.clickRow("cardbilllist", 1);
        // Clicking a card narrows the logs to those sourced from that card.
        assertEquals(Seed.list(logB), ids(logs));
        Seed.reset();
        // After a reset, the only log points to a card id that no longer exists, so a new page
        // shows no logs.
        Seed.save("bei_banklog", "sourcebilltype", "cdm_electronicbill", "sourceid", cardA);
        assertTrue(((BillList) Host.openList("cdm_eledraftgroup").getControl("billlistap")).getRows().isEmpty());
    }

    @Test
    void searchAndRefreshFilterTheCardsByNumberAndCompany() {
        // B-EleDraftGroupList-2
        ListView page = Host.openList("cdm_eledraftgroup");
        page.clickRow("cardbilllist", 1);
        // Refresh moves the focus back to the first card, and the logs then follow that card
        // alone.
        page.invokeOperation("refresh");
        assertEquals(cardA, ((BillList) page.getControl("cardbilllist")).getFocusRowPkId());
        assertEquals(Seed.list(logA), ids(page.getControl("billlistap")));
        // The company filter limits the cards to orgA, and the fast filter "EB00" matches both
        // card numbers; only cardA remains, with its log.
        page.search(Collections.singletonMap("company.id", Seed.list(String.valueOf(orgA))), null,
                Collections.singletonMap("sourcebillno", "EB00"));
        assertEquals(Seed.list(cardA), ids(page.getControl("cardbilllist")));
        assertEquals(Seed.list(logA), ids(page.getControl("billlistap")));
        page.invokeOperation("refresh");
        // A refresh keeps the search filters in force.
        assertEquals(Seed.list(cardA), ids(page.getControl("cardbilllist")));
    }

    @Test
    void aNewSearchOrCardClickReplacesTheEarlierFilters() {
        ListView page = Host.openList("cdm_eledraftgroup");
        page.search(Collections.emptyMap(), null, null);
        page.clickRow("cardbilllist", 1);
        assertEquals(Seed.list(logB), ids(page.getControl("billlistap")));
        page.search(Collections.singletonMap("company.id", Seed.list(String.valueOf(orgA))), null, null);
        // Each search replaces the earlier one instead of adding to it, so after the orgB search
        // only cardB and its log remain.
        page.search(Collections.singletonMap("company.id", Seed.list(String.valueOf(orgB))), null, null);
        assertEquals(Seed.list(cardB), ids(page.getControl("cardbilllist")));
        assertEquals(Seed.list(logB), ids(page.getControl("billlistap")));
    }

    @Test
    void cardsOpenTheDraftAndBankLogsOpenTheLog() {
        // B-EleDraftGroupList-3
        ListView page = Host.openList("cdm_eledraftgroup");
        ((BillList) page.getControl("cardbilllist")).fireHyperLink("billno", 1);
        // The billno hyperlink on card row 1 opens cardB's electronic bill in view mode.
        BillShowParameter draft = (BillShowParameter) page.lastShownForm();
        assertEquals("cdm_electronicbill", draft.getFormId());
        assertEquals(cardB, draft.getPkId());
        assertEquals(OperationStatus.VIEW, draft.getStatus());
        ((BillList) page.getControl("billlistap")).fireRowClick(1, true);
        // A row click in the log list opens that log in edit mode.
        assertEquals(logB, ((BillShowParameter) page.lastShownForm()).getPkId());
        assertEquals(OperationStatus.EDIT, page.lastShownForm().getStatus());
        page.selectRows(logA);
        // The "message" operation opens the selected log (logA here) as a bei_banklog form.
        page.invokeOperation("message");
        assertEquals("bei_banklog", page.lastShownForm().getFormId());
        assertEquals(logA, ((BillShowParameter) page.lastShownForm()).getPkId());
    }
}
