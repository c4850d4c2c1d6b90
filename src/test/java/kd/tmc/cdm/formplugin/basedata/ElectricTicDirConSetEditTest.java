/*
 * Tests the cdm_electicdirconset edit form: picking the default direct-connect account, the fields
 * it fills, the checks made before the picker opens, the clearing of dependent fields, and closing
 * after save. setUp builds two fund orgs, two channels each tied to one bank, and four bank
 * accounts. Three of the accounts each differ in one respect from the one account the picker
 * should offer.
 */
package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class ElectricTicDirConSetEditTest {

    private long hq;
    private long branch;
    private long channel;
    private long otherChannel;
    private long account;

    @BeforeEach
    void setUp() {
        Seed.reset();
        hq = Seed.org("总部");
        branch = Seed.org("分部");
        channel = Seed.id(Seed.save("bd_bankcgsetting", "number", "CMB", "name", "招商银行"));
        otherChannel = Seed.id(Seed.save("bd_bankcgsetting", "number", "ICBC", "name", "工商银行"));
        long bankType = Seed.id(Seed.save("bd_finorgtype", "number", "01", "name", "银行", "type", "0"));
        long beBank = Seed.id(Seed.save("bd_bebank", "number", "308", "name", "招商银行深圳分行"));
        long bank = Seed.id(Seed.save("bd_finorginfo", "number", "F1", "name", "招行深圳",
                "bebank", beBank, "finorgtype", bankType, "bank_cate", channel));
        long otherBank = Seed.id(Seed.save("bd_finorginfo", "number", "F2", "name", "工行",
                "finorgtype", bankType, "bank_cate", otherChannel));
        // The only account that has ECD among its functions, belongs to hq and sits at the bank of
        // channel. The next three lack ECD, belong to 分部 or sit at the other channel's bank, so
        // the picker must leave each of them out.
        account = account(hq, bank, "ECD,BDP");
        account(hq, bank, "BDP");
        account(branch, bank, "ECD");
        account(hq, otherBank, "ECD");
    }

    private long account(long company, long bank, String funcs) {
        return Seed.id(Seed.save("bd_accountbanks", "number", "6225" + funcs, "company", company, "bank", bank,
                "issetbankinterface", true, "bebankfunc", funcs, "bankinterface", "CMB-BEI"));
    }

    private FormView openWithChannel() {
        FormView view = Host.openBill("cdm_electicdirconset");
        view.getModel().setValue("company", hq);
        // Type "0" matches the type value of the seeded bank type.
        view.getModel().setValue("finorgtype", "0");
        view.getModel().setValue("directconnchannel", channel);
        return view;
    }

    @Test
    void chooseTheDirectConnectAccount() {
        // D-ElectricTicDirConSetEdit-1
        FormView view = openWithChannel();
        assertEquals(Arrays.asList(account), Host.pickerRows(view.openF7("defaultaccount")));
        assertTrue(view.selectF7("defaultaccount", account));
        // Choosing the account copies its bankinterface and the name of its bank's bebank.
        assertEquals("CMB-BEI", view.getModel().getValue("bankinterface"));
        assertEquals("招商银行深圳分行", view.getModel().getValue("bankname"));
        view.getModel().setValue("directconnchannel", otherChannel);
        assertNull(view.getModel().getValue("defaultaccount"));
    }

    @Test
    void accountPickerNeedsCompanyAndChannel() {
        FormView view = Host.openBill("cdm_electicdirconset");
        assertNull(view.openF7("defaultaccount"));
        // The company is checked before the channel, so with neither set the company error is
        // shown and the picker returns null.
        assertEquals("error: 请先选择资金组织。", view.lastNotification());
        view.getModel().setValue("company", hq);
        view.getModel().setValue("finorgtype", "0");
        assertNull(view.openF7("defaultaccount"));
        assertEquals("error: 请先选择直连渠道。", view.lastNotification());
    }

    @Test
    void companyOrTypeChangeClearsWhatWasChosenUnderIt() {
        FormView view = openWithChannel();
        view.getModel().setValue("defaultaccount", account);
        assertNotNull(view.getModel().getValue("directconnchannel"));
        // Changing the company clears the channel and, with it, the account. Changing finorgtype
        // from "0" to "1" clears the channel again.
        view.getModel().setValue("company", branch);
        assertNull(view.getModel().getValue("directconnchannel"));
        assertNull(view.getModel().getValue("defaultaccount"));
        view.getModel().setValue("directconnchannel", channel);
        view.getModel().setValue("finorgtype", "1");
        assertNull(view.getModel().getValue("directconnchannel"));
    }

    @Test
    void closeAfterSave() {
        // D-ElectricTicDirConSetEdit-2
        FormView view = openWithChannel();
        view.getModel().setValue("defaultaccount", account);
        view.invokeOperation("save");
        // The save both stores the record and closes the view. The stored defaultaccount is read
        // back from the store, not from the form.
        assertTrue(view.isClosed());
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals(account, Seed.load("cdm_electicdirconset", pk).getDynamicObject("defaultaccount").getPkValue());
    }
}
