/*
 * Tests pushing a payable draft into a receivable draft. convert saves the payable bill, selects
 * it in the list and pushes it, either by clicking tblpush or by invoking push with a
 * draftbillnobydraw option. It then fetches the receivable draft by sourcebillid. setUp seeds the
 * payee organisation, a draft type with settlementtype 1, and bill type 1001, which the tests
 * expect the push to pick. The tests check how fields are resolved, which draft number wins, the
 * cheque path and the error for a payee without a company.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class PayableBillConvertPluginTest {

    /**
     * Organisation id used as the receiver; the tests expect it to become the target's company.
     */
    private long payee;
    private long bankType;

    @BeforeEach
    void setUp() {
        Seed.reset();
        payee = Seed.org("收款公司");
        bankType = Seed.id(Seed.save("cdm_draftbilltype", "name", "银承", "settlementtype", "1"));
        // Bill type 1001's name is the draft type's name behind a fixed prefix; the cheque test
        // seeds 1003 the same way and expects it for its draft type.
        Seed.save("bos_billtype", "id", 1001L, "name", "应收票据-银承");
    }

    private static long id(DynamicObject obj, String key) {
        // The cast requires the referenced object's key to be a Long.
        return (Long) obj.getDynamicObject(key).getPkValue();
    }

    /** The receivable draft a user pushes from the payable-draft list (with the option a caller passes, if any). */
    private DynamicObject convert(String drawNo, Object... payable) {
        // payable is passed to Seed.save unchanged, so it holds key/value pairs for the payable
        // bill.
        Object pk = Seed.save("cdm_payablebill", payable).getPkValue();
        ListView list = Host.openList("cdm_payablebill");
        list.selectRows(pk);
        // A null drawNo takes the toolbar path; otherwise the push runs as an operation carrying
        // the number as a variable.
        if (drawNo == null) {
            list.clickItem("tblpush");
        } else {
            OperateOption option = OperateOption.create();
            option.setVariableValue("draftbillnobydraw", drawNo);
            list.invokeOperation("push", option);
        }
        List<DynamicObject> pushed = Seed.find("cdm_receivablebill", "sourcebillid", pk);
        // Null means no receivable draft was saved, for example when the push stopped with an
        // error.
        return pushed.isEmpty() ? null : pushed.get(0);
    }

    @Test
    void receivableDraftIsCompletedFromThePayableDraft() {
        // A-PayableBillConvertPlugin-1
        long accepterBank = Seed.id(Seed.save("bd_bebank", "name", "工行总行"));
        // The drawer bank's union_number 105 matches drawerbankno, and account number 8888 matches
        // the receiveraccount text. The test expects the push to resolve those texts to the drawer
        // bank and to receiverAccount.
        long drawerBank = Seed.id(Seed.save("bd_bebank", "name", "建行", "union_number", "105"));
        long finOrg = Seed.id(Seed.save("bd_finorginfo", "name", "工商银行", "bebank", accepterBank));
        long drawerAccount = Seed.id(Seed.save("bd_accountbanks", "bankaccountnumber", "6222"));
        long receiverAccount = Seed.id(Seed.save("bd_accountbanks", "bankaccountnumber", "8888"));
        DynamicObject target = convert(null, "receivertype", "bos_org", "receiver", payee, "draftbillno", "P001",
                "draftbilltype", bankType, "accepterfinorg", finOrg, "draweraccount", drawerAccount,
                "drawerbankname", "建行", "drawerbankno", "105", "receiveraccount", "8888", "issplit", true,
                "supperbillamount", 1000);
        assertEquals("P001", target.getString("draftbillno"));
        assertEquals(payee, id(target, "company"));
        assertEquals(1001L, id(target, "billtype"));
        // The accepter bank comes through the accepter financial organisation's bebank, and
        // acceptername takes that organisation's name.
        assertEquals(accepterBank, id(target, "accepterbebank"));
        assertEquals("工商银行", target.getString("acceptername"));
        assertEquals(drawerBank, id(target, "drawerbank"));
        assertEquals(receiverAccount, id(target, "bankaccount"));
        assertEquals(drawerBank, id(target, "deliveropenbank"));
        // deliveraccounttext copies the drawer account's number, 6222, rather than its id.
        assertEquals("6222", target.getString("deliveraccounttext"));
        assertEquals(true, target.getBoolean("issplit"));
        assertEquals("CS03", target.getString("eledraftstatusnew"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    void passedNumberWinsUnlessItDiffersOnlyInCase() {
        // P002 differs from the payable's P001, so the passed number is used. p001 matches P001
        // apart from case, so the payable's own spelling is kept.
        DynamicObject target = convert("P002", "receivertype", "bos_org", "receiver", payee, "draftbillno", "P001",
                "draftbilltype", bankType);
        assertEquals("P002", target.getString("draftbillno"));
        target = convert("p001", "receivertype", "bos_org", "receiver", payee, "draftbillno", "P001",
                "draftbilltype", bankType);
        assertEquals("P001", target.getString("draftbillno"));
    }

    @Test
    void chequeTakesTheDrawerFromTheDrawerOrg() {
        // For a draft type with settlementtype 4, the drawer is the drawer organisation's bebank
        // and drawername is that bank's name, not the organisation's. deliveraccountbase copies
        // draweraccountname.
        long check = Seed.id(Seed.save("cdm_draftbilltype", "name", "支票", "settlementtype", "4"));
        Seed.save("bos_billtype", "id", 1003L, "name", "应收票据-支票");
        long bebank = Seed.id(Seed.save("bd_bebank", "name", "农行"));
        long drawerOrg = Seed.id(Seed.save("bd_finorginfo", "name", "农业银行", "bebank", bebank));
        DynamicObject target = convert(null, "receivertype", "bos_org", "receiver", payee, "draftbilltype", check,
                "drawerorg", drawerOrg, "draweraccountname", "现金户");
        assertEquals(1003L, id(target, "billtype"));
        assertEquals(bebank, id(target, "drawer"));
        assertEquals("农行", target.getString("drawername"));
        assertEquals("现金户", target.getString("deliveraccountbase"));
    }

    @Test
    void payeeWithoutACompanyStopsTheConversion() {
        // A supplier as receiver gives no company to fill in, so the push reports an error and
        // saves no receivable draft.
        long supplier = Seed.id(Seed.save("bd_supplier", "name", "外部供应商"));
        Object pk = Seed.save("cdm_payablebill", "receivertype", "bd_supplier", "receiver", supplier,
                "draftbilltype", bankType).getPkValue();
        ListView list = Host.openList("cdm_payablebill");
        list.selectRows(pk);
        list.clickItem("tblpush");
        assertEquals("error: 收款人不存在", list.lastNotification());
        assertEquals(0, Seed.find("cdm_receivablebill", "sourcebillid", pk).size());
    }
}
