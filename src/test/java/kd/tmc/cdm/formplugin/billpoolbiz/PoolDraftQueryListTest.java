/*
 * Checks the pool draft query list with the same seeding shape as PoolDraftListTest, but the
 * drafts are chosen by the company of their pool rather than their own company. Drafts in hq's
 * pool are listed even when they belong to outside, while a draft in outside's pool or with no
 * pool is not. The trace-down test links a signature record to one draft only and checks both the
 * opened record and the tip for a draft with none.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import static kd.tmc.cdm.formplugin.billpoolbiz.PoolDraftListTest.ids;
import static kd.tmc.cdm.formplugin.billpoolbiz.PoolDraftListTest.poolItems;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class PoolDraftQueryListTest {

    private long pool;
    private long draft;
    private long foreign;

    @BeforeEach
    void setUp() {
        Seed.reset();
        long hq = Seed.org("总部");
        long outside = Seed.id(Seed.save("bos_org", "name", "外部", "fisbankroll", false));
        pool = Seed.id(Seed.save("cdm_billpool", "name", "池一", "company", hq));
        long outsidePool = Seed.id(Seed.save("cdm_billpool", "name", "池二", "company", outside));
        // Listed: its pool belongs to hq.
        draft = Seed.id(Seed.save("cdm_pooldraftbill", "billpool", pool, "company", hq));
        // Also listed although its own company is outside, because its pool belongs to hq.
        foreign = Seed.id(Seed.save("cdm_pooldraftbill", "billpool", pool, "company", outside));
        // Left out: its company is hq, but its pool belongs to outside.
        Seed.save("cdm_pooldraftbill", "billpool", outsidePool, "company", hq);
        // Left out: it has no pool.
        Seed.save("cdm_pooldraftbill", "company", hq);
    }

    @Test
    void onlyDraftsInPoolsOfAuthorizedCompaniesAreQueried() {
        // E-PoolDraftQueryList-1
        ListView list = Host.openList("cdm_pooldraftbill_query");
        assertEquals(Arrays.asList(pool + " 池一"), poolItems(list));
        assertEquals(Arrays.asList(draft, foreign), ids(list));
    }

    @Test
    void trackDownOpensTheSignatureRecordOfTheDraft() {
        // E-PoolDraftQueryList-2
        long deal = Seed.id(Seed.save("cdm_electronic_sign_deal", "sourceid", draft));
        ListView list = Host.openList("cdm_pooldraftbill_query");
        list.selectRows(draft);
        list.invokeOperation("relationtrackdown");
        BillShowParameter shown = (BillShowParameter) list.lastShownForm();
        assertEquals("cdm_electronic_sign_deal", shown.getFormId());
        assertEquals(deal, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        list.selectRows(foreign);
        list.invokeOperation("relationtrackdown");
        assertEquals("tip: 没有联查数据。", list.lastNotification());
    }
}
