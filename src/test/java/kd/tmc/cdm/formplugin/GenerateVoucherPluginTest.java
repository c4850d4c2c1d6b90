/*
 * Checks the derived columns of the cdm_payablebill_voucher list against payable bills saved
 * through Seed: joined draft numbers, claim status, occupied credit and remaining surety. setUp
 * resets the store before each test, so the list shows only the rows that test saved. The rule
 * tests cover the cut to 1999 characters, claim bills that share a number, and receivable rows.
 */
package kd.tmc.cdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class GenerateVoucherPluginTest {

    private static final String F = "cdm_payablebill";
    private static final String LIST = "cdm_payablebill_voucher";

    @BeforeEach
    void setUp() {
        Seed.reset();
    }

    /**
     * Reads row 0, so callers must have saved just one payable bill.
     */
    private static DynamicObject onlyRow() {
        return Host.openList(LIST).getRows().get(0);
    }

    @Test
    void ticketNumbersAndClaimStatusColumns() {
        // A-GenerateVoucherPlugin-1
        Object d2 = Seed.save(F, "draftbillno", "D2").getPkValue();
        Object d3 = Seed.save(F, "draftbillno", "D3").getPkValue();
        Seed.save("cas_claimcenterbill", "billno", "C1", "claimstatus", "1");
        Object pk = Seed.save(F, "claimnoticebillno", "C1", "draftbill", Seed.list(
                Seed.row(F, "draftbill", "fbasedataid", d2), Seed.row(F, "draftbill", "fbasedataid", d3))).getPkValue();
        // Drafts D2 and D3 are payable bills too and appear in the same list, so the row is picked
        // by key rather than by position.
        DynamicObject row = Host.openList(LIST).getRows().stream().filter(r -> r.getPkValue().equals(pk)).findFirst().get();
        assertEquals("D2,D3", row.getString("settletnumber"));
        // Expected text for claim status "1" of claim bill C1, which the bill references through
        // claimnoticebillno.
        assertEquals("待认领", row.getString("claimbllstatus"));
    }

    @Test
    void occupiedCreditAndRemainingSuretyColumns() {
        // A-GenerateVoucherPlugin-2
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "L1"));
        Object pk = Seed.save(F, "rptype", "paybill", "creditlimit", limit, "paybilltype", ",guarantee,").getPkValue();
        // This use has billstatus A. With the status C use of 400, the expected occupied credit is
        // 400, not 401, so the A use is left out.
        Seed.save("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "billstatus", "A", "realamt", 1);
        Seed.save("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "billstatus", "C", "realamt", 400);
        Seed.save("fbd_suretybill", "surplusamount", 60, "entry", Seed.list(Seed.row("fbd_suretybill", "entry", "debtbillid", pk)));
        DynamicObject row = onlyRow();
        assertEquals(0, new BigDecimal(400).compareTo(row.getBigDecimal("amountofcredit")));
        assertEquals(0, new BigDecimal(60).compareTo(row.getBigDecimal("suretyremainamount")));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    void longTicketNumberListIsCutTo1999Characters() {
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < 2100; i++) {
            number.append('9');
        }
        Object draft = Seed.save(F, "draftbillno", number.toString()).getPkValue();
        Seed.save(F, "draftbill", Seed.list(Seed.row(F, "draftbill", "fbasedataid", draft)));
        // The draft with the 2100-digit number comes first. The bill that references it is read at
        // index 1, and its joined number is cut from 2100 to 1999 characters.
        assertEquals(1999, Host.openList(LIST).getRows().get(1).getString("settletnumber").length());
    }

    @Test
    void claimBillsSharingANumberStillShowThePage() {
        Seed.save("cas_claimcenterbill", "billno", "C1", "claimstatus", "1");
        Seed.save("cas_claimcenterbill", "billno", "C1", "claimstatus", "2");
        Seed.save(F, "claimnoticebillno", "C1");
        // Two claim bills share number C1, with statuses 1 and 2. The list still opens and shows
        // the text for status 1, the one saved first.
        assertEquals("待认领", Host.openList(LIST).getRows().get(0).getString("claimbllstatus"));
    }

    @Test
    void receivableRowsAndBillsWithoutCreditKeepTheirColumns() {
        long limit = Seed.id(Seed.save("cfm_creditlimit", "name", "L1"));
        Object pk = Seed.save(F, "rptype", "receivebill", "creditlimit", limit, "paybilltype", ",guarantee,").getPkValue();
        Seed.save("cfm_credituse", "sourcebillid", pk, "isrelease", "0", "billstatus", "C", "realamt", 400);
        DynamicObject row = onlyRow();
        // A receivebill row gets zero occupied credit even with a status C use of 400, and its
        // claim status stays an empty string.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("amountofcredit")));
        assertEquals("", row.getString("claimbllstatus"));
    }
}
