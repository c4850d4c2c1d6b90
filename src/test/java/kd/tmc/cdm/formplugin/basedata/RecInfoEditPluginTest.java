/*
 * Tests the receipt-info dialog "cdm_recinfo", which the notice rule opens for one rule row. It
 * takes receiving type, payer, explanation and settlement type from custom params and returns them
 * on btnok. The payer fields depend on e_payertype: a base-data type keeps a payer id, and "other"
 * keeps free text. Clearing the type or the receiving type empties the payer fields, and a payer
 * type without a payer blocks btnok.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class RecInfoEditPluginTest {

    private long hq;
    private long wire;
    private long transfer;

    @BeforeEach
    void setUp() {
        Seed.reset();
        hq = Seed.org("总部");
        wire = Seed.id(Seed.save("bd_receivingtype", "number", "01", "name", "货款"));
        transfer = Seed.id(Seed.save("bd_settlementtype", "number", "JS01", "name", "电汇", "settlementtype", "1"));
    }

    /**
     * Base-data values come back as DynamicObject; this reads their primary key.
     */
    private static Object pk(Object value) {
        return ((DynamicObject) value).getPkValue();
    }

    @Test
    void fillFromTheCallerAndReturnTheReceiptInfo() {
        // D-RecInfoEditPlugin-1
        FormView view = Host.openForm("cdm_recinfo", Seed.map("e_receivingtype", wire, "e_payertype", "bos_org",
                "e_payerbasetype", "bos_org", "e_payer", "总部", "e_payerid", hq, "e_explain", "货款回收", "e_settletype", transfer));
        assertEquals(hq, pk(view.getModel().getValue("e_payerid")));
        assertEquals("bos_org", view.getModel().getValue("e_payerbasetype"));
        // click returns true when btnok passes its checks and the dialog closes.
        assertTrue(view.click("btnok"));
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        assertEquals(wire, pk(data.get("e_receivingtype")));
        assertEquals("bos_org", data.get("e_payertype"));
        assertEquals(hq, pk(data.get("e_payerid")));
        assertEquals("bos_org", data.get("e_payerbasetype"));
        assertEquals("货款回收", data.get("e_explain"));
        assertEquals(transfer, pk(data.get("e_settletype")));
        assertFalse(data.containsKey("e_fundflowitem"));
        // For an org payer the return has e_payerid and e_payerbasetype but no e_payer text and no
        // e_fundflowitem.
        assertFalse(data.containsKey("e_payer"));
        assertTrue(view.isClosed());
    }

    @Test
    void otherPayerIsFreeTextAndPayerTypeNeedsAPayer() {
        // Type "other" returns the typed payer name and no e_payerid.
        FormView view = Host.openForm("cdm_recinfo", Seed.map("e_payertype", "other", "e_payer", "散户甲"));
        view.click("btnok");
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        assertEquals("散户甲", data.get("e_payer"));
        assertFalse(data.containsKey("e_payerid"));
        FormView empty = Host.openForm("cdm_recinfo", Seed.map());
        empty.getModel().setValue("e_payertype", "bd_customer");
        // A payer type without a payer fails the check: click returns false, a tip is shown and
        // the dialog stays open with no return.
        assertFalse(empty.click("btnok"));
        assertEquals("tip: 付款人类型有值时付款人不能为空。", empty.lastNotification());
        assertNull(empty.getReturnData());
        assertFalse(empty.isClosed());
    }

    @Test
    void settlementTypesOffered() {
        // D-RecInfoEditPlugin-2
        Seed.save("bd_settlementtype", "number", "JS03", "name", "现金", "settlementtype", "3");
        long draft = Seed.id(Seed.save("bd_settlementtype", "number", "JS06", "name", "票据", "settlementtype", "6"));
        FormView view = Host.openForm("cdm_recinfo", Seed.map());
        // Of the seeded settlement types, kinds "1" and "6" are offered and kind "3" is not.
        assertEquals(Arrays.asList(transfer, draft), Host.pickerRows(view.openF7("e_settletype")));
    }

    @Test
    void payerFieldsFollowThePayerType() {
        // D-RecInfoEditPlugin-3
        FormView view = Host.openForm("cdm_recinfo", Seed.map());
        view.getModel().setValue("e_receivingtype", wire);
        view.getModel().setValue("e_payertype", "bos_org");
        assertEquals("bos_org", view.getModel().getValue("e_payerbasetype"));
        view.getModel().setValue("e_payerid", hq);
        // Picking a payer id fills e_payer with that id as a string.
        assertEquals(String.valueOf(hq), view.getModel().getValue("e_payer"));
        // Switching to "other" clears the payer id, the payer text and the base type.
        view.getModel().setValue("e_payertype", "other");
        assertNull(view.getModel().getValue("e_payerid"));
        assertEquals("", view.getModel().getValue("e_payer"));
        assertEquals("", view.getModel().getValue("e_payerbasetype"));
        view.getModel().setValue("e_payertype", "bos_user");
        // Clearing the receiving type also clears payer type and base type.
        view.getModel().setValue("e_receivingtype", null);
        assertEquals("", view.getModel().getValue("e_payertype"));
        assertEquals("", view.getModel().getValue("e_payerbasetype"));
    }
}
