/*
 * Checks the dialog that sets up an import of bank draft data: its default org and data date, the
 * fields that reset when another field changes, the validation done on confirm, and the parameters
 * it returns. setUp clears the seed store, makes a fund org the current org and gives that org a
 * bank account named "基本户". dialog() fills in the import way, the account and biz type "2" and
 * keeps the default data date. A successful confirm closes the dialog and returns a ParamMap whose
 * ids and date are strings.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;

class ImportBankDraftsEditTest {

    private long org;
    private long acct;

    @BeforeEach
    void setUp() {
        Seed.reset();
        org = Seed.org("总部");
        RequestContext.get().setOrgId(org);
        acct = Seed.id(Seed.save("bd_accountbanks", "company", org, "name", "基本户"));
    }

    /**
     * Today at midnight, built by a format-and-parse round trip. getLastDay(today(), 1) then gives
     * yesterday at midnight, the expected default data date for the "import" way.
     */
    private static Date today() {
        return DateUtils.stringToDate(DateUtils.formatString(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
    }

    /**
     * The import way comes first: "bei" is expected to move the data date to today, while "import"
     * keeps yesterday.
     */
    private FormView dialog(String importWay) {
        FormView view = Host.openForm("cdm_importbankdata", Seed.map());
        view.getModel().setValue("importway", importWay);
        view.getModel().setValue("bankaccount", acct);
        view.getModel().setValue("biztype", "2");
        return view;
    }

    @Test
    void dialogDefaultsAndDependentFields() {
        // C1-ImportBankDraftsEdit-1
        FormView view = Host.openForm("cdm_importbankdata", Seed.map());
        IDataModel model = view.getModel();
        // The org defaults to the current org from the request context.
        assertEquals(org, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(DateUtils.getLastDay(today(), 1), model.getValue("datadate"));
        model.setValue("importway", "bei");
        assertEquals(today(), model.getValue("datadate"));
        model.setValue("bankaccount", acct);
        // Changing the org is expected to clear the chosen bank account.
        model.setValue("org", Seed.org("分部"));
        assertNull(model.getValue("bankaccount"));
        // One hour before today's midnight still falls on yesterday, and the stored value is
        // expected to be yesterday at midnight.
        model.setValue("datadate", new Date(today().getTime() - 3600_000L));
        assertEquals(DateUtils.getLastDay(today(), 1), model.getValue("datadate"));
        model.setValue("datadate", null);
        // Clearing the date raises the error straight away, before any confirm.
        assertEquals("error: 请填写数据日期。", view.lastNotification());

        // An org whose fisbankroll is false is not used as a default, so a newly opened dialog has
        // an empty org.
        RequestContext.get().setOrgId(Seed.id(Seed.save("bos_org", "name", "行政", "fisbankroll", false)));
        assertNull(Host.openForm("cdm_importbankdata", Seed.map()).getModel().getValue("org"));
    }

    @Test
    void confirmReturnsImportParametersOrQueriesTheBank() {
        // C1-ImportBankDraftsEdit-2
        FormView view = dialog("import");
        view.invokeOperation("confirmop");
        ParamMap returned = (ParamMap) view.getReturnData();
        assertEquals("import", returned.get("dataSource"));
        assertEquals("2", returned.get("biztype"));
        // The org and account ids come back as strings, and the data date as yyyy-MM-dd text.
        assertEquals(String.valueOf(org), returned.get("orgid"));
        assertEquals(String.valueOf(acct), returned.get("bankaccid"));
        assertEquals(DateUtils.formatString(DateUtils.getLastDay(today(), 1), "yyyy-MM-dd"), returned.get("datadate"));
        assertTrue(view.isClosed());

        FormView bei = dialog("bei");
        bei.invokeOperation("confirmop");
        // The "bei" way also closes the dialog, with dataSource set to "bei" and no other dialog
        // shown.
        assertEquals("bei", ((ParamMap) bei.getReturnData()).get("dataSource"));
        assertTrue(bei.isClosed());
    }

    @Test
    void confirmWithoutFundOrgReturnsTheImportParameters() {
        // With a non-fund current org the org field stays empty, yet confirm still returns the
        // parameters, so the org is not required at confirm time.
        RequestContext.get().setOrgId(Seed.id(Seed.save("bos_org", "name", "行政", "fisbankroll", false)));
        FormView view = dialog("import");
        view.invokeOperation("confirmop");
        assertEquals(String.valueOf(acct), ((ParamMap) view.getReturnData()).get("bankaccid"));
        assertTrue(view.isClosed());
    }

    @Test
    void confirmRefusesMissingFieldsAndInventoriedData() {
        FormView view = dialog("import");
        view.getModel().setValue("bankaccount", null);
        view.invokeOperation("confirmop");
        assertEquals("error: 请填写银行账号。", view.lastNotification());
        view.getModel().setValue("bankaccount", acct);
        view.getModel().setValue("datadate", null);
        view.invokeOperation("confirmop");
        // Index 2 is the third notification: index 0 is the missing-account error and index 1
        // comes from clearing the date at once. Index 2 therefore proves that confirm itself also
        // rejects the empty date.
        assertEquals("error: 请填写数据日期。", view.getNotifications().get(2));

        Date day = DateUtils.stringToDate("2024-05-01", "yyyy-MM-dd");
        // One of the two entries is "B", and that alone is expected to make the account and date
        // count as already inventoried.
        Seed.save("cdm_bankdrafts", "bankaccount", acct, "datadate", day, "bankdraftentry",
                Seed.list(Seed.row("cdm_bankdrafts", "bankdraftentry", "e_inventorystatus", "A"),
                        Seed.row("cdm_bankdrafts", "bankdraftentry", "e_inventorystatus", "B")));
        view.getModel().setValue("datadate", day);
        view.invokeOperation("confirmop");
        // The error names the data date and the account's name, and the dialog stays open with no
        // return data.
        assertEquals("error: 数据日期：2024-05-01, 银行账户：基本户：不能重复维护已盘点的数据。", view.lastNotification());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }
}
