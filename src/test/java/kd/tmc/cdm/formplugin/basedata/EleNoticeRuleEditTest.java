package kd.tmc.cdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class EleNoticeRuleEditTest {

    private long hq;
    private long branch;

    @BeforeEach
    void setUp() {
        Seed.reset();
        hq = Seed.org("总部");
        branch = Seed.org("分部");
        Seed.save("bos_org", "number", "admin", "name", "行政", "fisbankroll", false);
    }

    @Test
    void orgPickerOffersAuthorizedOrgsNotChosenOnOtherRows() {
        FormView view = Host.openBill("cdm_ele_notice_rule");
        view.getModel().createNewEntryRow("org_entry");
        view.getModel().setValue("u_org", hq, 0);
        view.getModel().createNewEntryRow("org_entry");
        ListShowParameter picker = view.openF7("u_org", 1);
        assertEquals(Arrays.asList(hq, branch), picker.getCustomParam("range"));
        assertEquals(Arrays.asList(branch), Host.pickerRows(picker));
        assertTrue(view.selectF7("u_org", branch, 1));
    }
}
