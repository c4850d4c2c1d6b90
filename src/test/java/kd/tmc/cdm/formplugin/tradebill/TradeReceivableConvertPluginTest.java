/*
 * Tests the push from the trade-bill list that creates receivable drafts from a trade bill's
 * entries. setUp seeds four bill types, two orgs, a bank, two accounts sharing one number, a split
 * receivable draft N1 with one earlier endorsement, and an endorse trade of 300 from the head
 * office to the sub org. push runs the conversion from the toolbar or with an autoallocation
 * option, and returns the last receivable whose source is the trade. The tests check the org,
 * account, bill type, sub-ticket range, copied draft details and endorsement rows that receivable
 * gets.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class TradeReceivableConvertPluginTest {

    /**
     * The org the trade endorses to, under which the receivable is expected.
     */
    private long sub;
    private long bebank;
    private long account;
    private DynamicObject draft;
    private DynamicObject trade;

    @BeforeEach
    void setUp() {
        Seed.reset();
        // Bill types 1001 to 1004; the tests expect 1001 for settlement type 1 and 1004 for type
        // 2.
        for (long id = 1001L; id <= 1004L; id++) {
            Seed.save("bos_billtype", "id", id, "number", "T" + id);
        }
        long hq = Seed.org("总部");
        sub = Seed.org("子公司");
        bebank = Seed.id(Seed.save("bd_bebank", "name", "某银行某支行"));
        long finOrg = Seed.id(Seed.save("bd_finorginfo", "bebank", bebank));
        // Two accounts share number 6225; only the one whose bank is the fin org of bebank should
        // be chosen, not this one under another bank.
        Seed.save("bd_accountbanks", "bankaccountnumber", "6225", "bank", Seed.save("bd_finorginfo", "name", "他行"));
        account = Seed.id(Seed.save("bd_accountbanks", "bankaccountnumber", "6225", "bank", finOrg));
        // A split draft starting at sub-ticket 1 with one existing endorsement, which the pushed
        // receivable is expected to copy ahead of a new row.
        draft = Seed.save("cdm_receivablebill", "draftbillno", "N1", "supperbillamount", new BigDecimal("5000"),
                "accepterbebank", bebank, "issplit", true, "subbillstartflag", 1L, "istransfer", true,
                "eledraftstatus", "030004", "acceptdate", Seed.date("2024-01-02"), "promisegrade", "AAA");
        draft.getDynamicObjectCollection("endorseentry").addNew().set("opponentname", "前手");
        Seed.save(draft);
        trade = Seed.save("cdm_drafttradebill", "billno", "T1", "company", hq, "tradetype", "endorse",
                "bizfinishdate", Seed.date("2024-05-08"), "bank", bebank, "bankacct", "6225", "payeetype", "bos_org",
                "beendorsor", sub, "payeetypetext", "org", "drafttype", Seed.save("cdm_draftbilltype", "settlementtype", "1"));
        DynamicObject entry = trade.getDynamicObjectCollection("entrys").addNew();
        entry.set("draftbill", draft);
        entry.set("billamt", new BigDecimal("300"));
        Seed.save(trade);
    }

    /** The receivable draft a user pushes from the trade-bill list (with the option a caller passes, if any). */
    private DynamicObject push(String autoAllocation) {
        // With no option the toolbar push runs; otherwise the push operation gets the given
        // autoallocation value.
        ListView list = Host.openList("cdm_drafttradebill");
        list.selectRows(trade.getPkValue());
        if (autoAllocation == null) {
            list.clickItem("tblpush");
        } else {
            OperateOption option = OperateOption.create();
            option.setVariableValue("autoallocation", autoAllocation);
            list.invokeOperation("push", option);
        }
        List<DynamicObject> pushed = Seed.find("cdm_receivablebill", "sourcebillid", trade.getPkValue());
        // Tests that push more than once take the last match as the latest receivable.
        return pushed.get(pushed.size() - 1);
    }

    @Test
    void receivableGoesToTheEndorseesOrgWithItsAccountBillTypeAndAllocationFlag() {
        // E-TradeReceivableConvertPlugin-1
        DynamicObject bill = push(null);
        assertEquals(sub, bill.getDynamicObject("company").getPkValue());
        assertEquals(account, bill.getDynamicObject("bankaccount").getPkValue());
        assertEquals(1001L, bill.getDynamicObject("billtype").getPkValue());
        assertEquals(bebank, bill.getDynamicObject("accepterbebank").getPkValue());
        assertFalse(bill.getBoolean("isfromalloc"));
    }

    @Test
    void receivableTakesTheSubTicketRangeTheDraftDetailsAndTheEndorsement() {
        // E-TradeReceivableConvertPlugin-2
        DynamicObject bill = push(null);
        assertEquals(0, new BigDecimal("5000").compareTo(bill.getBigDecimal("supperbillamount")));
        // The range ends at 300 × 100 = 30000, counted from start flag 1, for an entry amount of
        // 300.
        assertEquals(30000L, bill.getLong("subbillquantity"));
        assertEquals("1-30000", bill.getString("subbillrange"));
        assertEquals("030004", bill.getString("eledraftstatus"));
        assertEquals("AAA", bill.getString("promisegrade"));
        assertEquals(Seed.date("2024-01-02"), bill.getDate("acceptdate"));
        DynamicObjectCollection endorsements = bill.getDynamicObjectCollection("endorseentry");
        assertEquals(2, endorsements.size());
        DynamicObject endorsement = endorsements.get(1);
        assertEquals("transfer", endorsement.getString("endorsetype"));
        assertTrue(endorsement.getBoolean("endorseistransfer"));
        assertEquals(Seed.date("2024-05-08"), endorsement.getDate("signdate"));
        assertEquals("总部", endorsement.getString("initiatorname"));
        assertEquals("子公司", endorsement.getString("opponentname"));
        // The source draft still has only its own endorsement, so the new row goes on the
        // receivable alone.
        assertEquals(1, Seed.load("cdm_receivablebill", draft.getPkValue()).getDynamicObjectCollection("endorseentry").size());

        // a sub-ticket range stored on the trade wins
        DynamicObject entry = trade.getDynamicObjectCollection("entrys").get(0);
        // With a range stored on the entry, the receivable takes 101 to 30100 as given instead of
        // deriving one.
        entry.set("subbillstartflag", 101L);
        entry.set("subbillendflag", 30100L);
        entry.set("subbillrange", "101-30100");
        Seed.save(trade);
        bill = push(null);
        assertEquals(101L, bill.getLong("subbillstartflag"));
        assertEquals(30100L, bill.getLong("subbillendflag"));
        assertEquals("101-30100", bill.getString("subbillrange"));
    }

    @Test
    void eachDraftOfTheTradeGivesItsOwnReceivable() {
        DynamicObject second = Seed.save("cdm_receivablebill", "draftbillno", "N2", "supperbillamount", new BigDecimal("800"));
        DynamicObject entry = trade.getDynamicObjectCollection("entrys").addNew();
        entry.set("draftbill", second);
        entry.set("billamt", new BigDecimal("200"));
        Seed.save(trade);
        push(null);
        List<DynamicObject> pushed = Seed.find("cdm_receivablebill", "sourcebillid", trade.getPkValue());
        // One receivable per entry, in entry order, each carrying the entry's amount: 200, not
        // N2's full 800.
        assertEquals(2, pushed.size());
        assertEquals("N1", pushed.get(0).getString("draftbillno"));
        assertEquals("N2", pushed.get(1).getString("draftbillno"));
        assertEquals(0, new BigDecimal("200").compareTo(pushed.get(1).getBigDecimal("amount")));
    }

    @Test
    void allocationFlagOnlyForALowercaseY() {
        // Only a lowercase y sets isfromalloc; uppercase Y does not.
        assertTrue(push("y").getBoolean("isfromalloc"));
        assertFalse(push("Y").getBoolean("isfromalloc"));
    }

    @Test
    void otherEndorseeIsNamedByTextAndOtherTradesAddNoEndorsement() {
        // An other-type payee with no endorser org and no bank leaves company and account empty,
        // and settlement type 2 gives bill type 1004.
        trade.set("payeetypetext", "other");
        trade.set("beendorsor", null);
        trade.set("beendorsortext", "外部单位");
        trade.set("bank", null);
        trade.getDynamicObject("drafttype").set("settlementtype", "2");
        Seed.save(trade);
        // The draft type is saved on its own so that its new settlement type is stored.
        Seed.save(trade.getDynamicObject("drafttype"));
        DynamicObject bill = push(null);
        assertNull(bill.getDynamicObject("company"));
        assertNull(bill.getDynamicObject("bankaccount"));
        assertEquals(1004L, bill.getDynamicObject("billtype").getPkValue());
        assertEquals("外部单位", bill.getDynamicObjectCollection("endorseentry").get(1).getString("opponentname"));
        // A pledge adds no endorsement, and the receivable's list is empty, without even N1's
        // existing row.
        trade.set("tradetype", "pledge");
        Seed.save(trade);
        assertTrue(push(null).getDynamicObjectCollection("endorseentry").isEmpty());
    }
}
