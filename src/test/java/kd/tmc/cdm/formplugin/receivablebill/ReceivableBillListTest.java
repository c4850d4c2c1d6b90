/*
 * Exercises the receivable bill list's other operations: which rows it lists, endorsement and
 * trusteeship pushes, row-count and state guards, guarantee, unaudit of drafts with vouchers,
 * tracing to cashier bills and sign deals, draft info editing and matching by rule. setUp seeds an
 * org and two draft types with settlementtype 1 and 2, and sets noticeclaimallowstatus to
 * registered only. Drafts come from RecClaimBillListTest.draft with the bank type, so they start
 * audited, registered and at 1000. Each check opens its own list through select and reads
 * notifications, operation options, shown forms or stored fields.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class ReceivableBillListTest {

    private long org;
    private long bank;
    /**
     * The type with settlementtype 2, which the discount and transfer checks treat differently
     * from the bank type.
     */
    private long promissory;

    @BeforeEach
    void setUp() {
        Seed.reset();
        org = Seed.org("总部");
        bank = Seed.id(Seed.save("cdm_draftbilltype", "name", "银行承兑汇票", "settlementtype", "1"));
        promissory = Seed.id(Seed.save("cdm_draftbilltype", "name", "银行本票", "settlementtype", "2"));
        SystemParamServiceHelper.setAppParameter("cdm", org, "noticeclaimallowstatus", "registered");
    }

    private long draft(String billno, Object... more) {
        return RecClaimBillListTest.draft(org, bank, billno, more);
    }

    private ListView select(Object... ids) {
        ListView list = Host.openList("cdm_receivablebill");
        list.selectRows(ids);
        return list;
    }

    /**
     * Reloads one stored field, so checks see what an operation saved rather than the row on
     * screen.
     */
    private String field(long id, String field) {
        return Seed.load("cdm_receivablebill", id).getString(field);
    }

    @Test
    void listShowsOnlyReceivableDrafts() {
        // B-ReceivableBillList-1
        long rec = draft("R1");
        // A paybill draft is seeded only to show that the list leaves it out.
        draft("P1", "rptype", "paybill");
        ListView list = Host.openList("cdm_receivablebill");
        assertEquals(1, list.getRows().size());
        assertEquals(rec, list.getRows().get(0).getLong("id"));
    }

    @Test
    void successfulEndorsementPushesATradeBill() {
        // B-ReceivableBillList-2
        long id = draft("T1");
        ListView list = select(id);
        // Each operation sets the tradeType variable of the pushtradebill option: transer gives
        // endorse, mandator gives trusteeship.
        list.invokeOperation("transer");
        assertEquals("endorse", list.getOperationOption("pushtradebill").getVariableValue("tradeType"));
        list.invokeOperation("mandator");
        assertEquals("trusteeship", list.getOperationOption("pushtradebill").getVariableValue("tradeType"));
    }

    @Test
    void draftOperationGuardsStopTheOperationOrThePush() {
        long a = draft("G1");
        long b = draft("G2", "draftbillstatus", "endorsed");
        long paper = draft("G3", "draftbilltype", promissory, "istransfer", false);
        ListView two = select(a, b);
        // invalid and refund accept only one selected row.
        assertFalse(two.invokeOperation("invalid").isSuccess());
        assertEquals("error: 作废只能选择一行数据。", two.lastNotification());
        assertFalse(two.invokeOperation("refund").isSuccess());
        assertEquals("error: 退回只能选择一行数据。", two.lastNotification());
        // Status endorsed blocks refund, as does electag true, while the plain registered draft
        // passes.
        ListView endorsed = select(b);
        assertFalse(endorsed.invokeOperation("refund").isSuccess());
        assertEquals("error: 该票据不能退回。", endorsed.lastNotification());
        ListView eleDraft = select(draft("G4", "electag", true));
        assertFalse(eleDraft.invokeOperation("refund").isSuccess());
        assertTrue(select(a).invokeOperation("refund").isSuccess());
        // For the promissory type, discount is refused with the draft's billno, and transer leaves
        // no pushtradebill option.
        ListView onPaper = select(paper);
        onPaper.invokeOperation("discount");
        assertEquals("error: G3是本票，不能执行该操作。", onPaper.lastNotification());
        onPaper.invokeOperation("transer");
        assertNull(onPaper.getOperationOption("pushtradebill"));
        // A bank draft with istransfer false is refused endorsement with its own message and gets
        // no push.
        ListView fixed = select(draft("G5", "istransfer", false));
        fixed.invokeOperation("transer");
        assertEquals("error: “能否转让”为否的票据不允许进行背书转让操作。", fixed.lastNotification());
        assertNull(fixed.getOperationOption("pushtradebill"));
    }

    @Test
    void guaranteeOpensTheGuaranteeFormForTheSelectedDrafts() {
        // B-ReceivableBillList-3
        long id = draft("U1");
        ListView list = select(id);
        // The guarantee form receives biztype guarantee and the selected ids as billIds.
        list.invokeOperation("guarantee");
        assertEquals("cdm_guarantee_discount", list.lastShownForm().getFormId());
        assertEquals("guarantee", list.lastShownForm().getCustomParams().get("biztype"));
        assertEquals(Seed.list(id), list.lastShownForm().getCustomParams().get("billIds"));
    }

    @Test
    void guaranteeChecksTheGuaranteeStateOfTheDrafts() {
        // With nothing selected, a tip is shown rather than an error.
        ListView none = select();
        none.invokeOperation("guarantee");
        assertEquals("tip: 请先选择一行数据。", none.getNotifications().get(0));
        ListView guaranteed = select(draft("V1", "isguarantee", true));
        assertFalse(guaranteed.invokeOperation("guarantee").isSuccess());
        assertEquals("tip: V1：票据已担保且未解除担保，不能再次担保。", guaranteed.lastNotification());
        ListView free = select(draft("V2"));
        assertFalse(free.invokeOperation("unguarantee").isSuccess());
        assertEquals("tip: V2：票据未担保，不能解除担保。", free.lastNotification());
        ListView unaudited = select(draft("V3", "billstatus", "A"));
        assertFalse(unaudited.invokeOperation("guarantee").isSuccess());
        assertEquals("tip: V3：未审核的票据不能担保或解除担保。", unaudited.lastNotification());
    }

    @Test
    void unauditAsksFirstWhenADraftHasAVoucher() {
        // B-ReceivableBillList-4
        long plain = draft("W1");
        // Without a voucher, unaudit runs at once and moves the status from C to B; with
        // isvoucher, a confirm naming the billno appears and the status stays C until Yes is
        // answered.
        assertTrue(select(plain).clickItem("tblunaudit"));
        assertEquals("B", field(plain, "billstatus"));
        long vouchered = draft("W2", "isvoucher", true);
        ListView list = select(vouchered);
        assertFalse(list.clickItem("tblunaudit"));
        assertEquals("(W2;\r\n)单据已经生成凭证 ,是否继续反审核？", list.lastConfirm().message);
        assertEquals("C", field(vouchered, "billstatus"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", field(vouchered, "billstatus"));
        ListView none = select();
        none.clickItem("tblunaudit");
        assertEquals("tip: 请先选择一行数据。", none.getNotifications().get(0));
    }

    @Test
    void traceShowsTheCashierBillsAndTheSignDeal() {
        // B-ReceivableBillList-5
        long id = draft("X1");
        long rec = Seed.id(Seed.save("cas_recbill", "billno", "R1", "draftbill", Seed.list(Seed.row("cas_recbill", "draftbill", "fbasedataid", id))));
        ListView list = select(id);
        // viewcasrecbill opens a cas_recbill list limited to receipts whose draftbill entries
        // refer to the draft; with no payment bills, viewcaspaybill only shows a tip.
        list.clickItem("viewcasrecbill");
        ListShowParameter shown = (ListShowParameter) list.lastShownForm();
        assertEquals("cas_recbill", shown.getBillFormId());
        assertEquals(Seed.list(rec), Host.pickerRows(shown));
        list.clickItem("viewcaspaybill");
        assertEquals("tip: 下游不存在出纳单据。", list.lastNotification());
        list.invokeOperation("relationtrackdown");
        assertEquals("tip: 没有联查数据。", list.lastNotification());
        // Before any deal exists, relationtrackdown shows a no-data tip; once a deal has the draft
        // as sourceid, it opens that deal.
        long deal = Seed.id(Seed.save("cdm_electronic_sign_deal", "billno", "S1", "sourceid", id));
        list.invokeOperation("relationtrackdown");
        assertEquals(deal, ((BillShowParameter) list.lastShownForm()).getPkId());
        assertEquals("cdm_electronic_sign_deal", list.lastShownForm().getFormId());
    }

    @Test
    void draftInfoEditOpensOneDraftForModifying() {
        // B-ReceivableBillList-6
        long a = draft("Y1");
        long b = draft("Y2");
        ListView two = select(a, b);
        // Editing refuses multiple selection; one row opens with modifydata true, and after
        // draftinfoupdate the last operation recorded is refresh.
        assertFalse(two.clickItem("tbldraftinfoedit"));
        assertEquals("tip: 不支持多选。", two.lastNotification());
        ListView one = select(a);
        one.clickItem("tbldraftinfoedit");
        BillShowParameter shown = (BillShowParameter) one.lastShownForm();
        assertEquals(a, shown.getPkId());
        assertEquals(true, shown.getCustomParams().get("modifydata"));
        one.invokeOperation("draftinfoupdate");
        assertEquals("refresh", one.getOperations().get(one.getOperations().size() - 1));
    }

    @Test
    void matchByRuleLinksTheDraftToAReceiptOfTheSameAmount() {
        // B-ReceivableBillList-7
        Seed.save("cdm_recbill_matchrule", "name", "金额一致", "company", org, "matchentity", Seed.list(Seed.row("cdm_recbill_matchrule",
                "matchentity", "e_matchplan_real_TAG", "[{\"recbillfields\":\"amount\",\"relation\":\"equals\",\"bizfields\":\"actrecamt\"}]")));
        // The rule compares draft amount with actrecamt for equality, so Z1 at 1000 matches R1 at
        // 1000, R0 at 999 is passed over, and Z2 at 5 finds nothing.
        long other = Seed.id(Seed.save("cas_recbill", "billno", "R0", "actrecamt", new BigDecimal("999")));
        long rec = Seed.id(Seed.save("cas_recbill", "billno", "R1", "actrecamt", new BigDecimal("1000")));
        long id = draft("Z1");
        long unmatched = draft("Z2", "amount", new BigDecimal("5"));
        ListView list = select(id, unmatched);
        list.invokeOperation("matchrecbill");
        assertEquals("共2条记录，已匹配1条，未匹配1条", list.getMessages().get(0));
        // The matched draft gets rectype 4 and the rule name, and the receipt gains a draftbill
        // entry that refers to it.
        assertEquals("4", field(id, "rectype"));
        assertEquals("金额一致", field(id, "rulename"));
        assertEquals(id, Seed.load("cas_recbill", rec).getDynamicObjectCollection("draftbill").get(0).getLong("fbasedataid"));
        assertTrue(Seed.load("cas_recbill", other).getDynamicObjectCollection("draftbill").isEmpty());
        // Z1 now counts as linked, so a second match is refused, as are a draft with a claim
        // number and one with status collected.
        assertEquals("error: PZ1已关联收款，不能操作按规则匹配", refused(id));
        assertEquals("error: PZ3已发起过收款认领通知，不能操作按规则匹配", refused(draft("Z3", "claimnoticebillno", "N1")));
        assertEquals("error: PZ4票据状态不支持按规则匹配", refused(draft("Z4", "draftbillstatus", "collected")));
    }

    /** The error a user sees who matches the draft by rule. */
    private String refused(long draft) {
        // A fresh list per call keeps lastNotification tied to this draft alone.
        ListView list = select(draft);
        list.invokeOperation("matchrecbill");
        return list.lastNotification();
    }
}
