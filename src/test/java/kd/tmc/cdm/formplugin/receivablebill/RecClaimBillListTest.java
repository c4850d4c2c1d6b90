/*
 * Drives the receivable bill list cdm_receivablebill through its claim buttons: notice claim,
 * cancel notice, hand-generated receipt and the claim notice hyperlink. setUp seeds an org, a
 * draft type with settlementtype 1, a CNY currency with its sign and a user, and sets the cdm
 * parameter noticeclaimallowstatus to registered,collocated for that org. The static draft helper
 * builds audited, registered receivable drafts and is also called by ReceivableBillListTest; claim
 * builds claim center bills that point back at a source. Each test selects rows with select,
 * presses an item, then checks notifications, confirm text, shown forms, stored fields and the
 * messages recorded by MessageServiceHelper.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MessageServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;

class RecClaimBillListTest {

    private long org;
    /**
     * Seeded ids reused as the draft type, the claim currency and the claiming user.
     */
    private long type;
    private long cny;
    private long user;

    @BeforeEach
    void setUp() {
        Seed.reset();
        org = Seed.org("总部");
        type = Seed.id(Seed.save("cdm_draftbilltype", "name", "银行承兑汇票", "settlementtype", "1"));
        cny = Seed.id(Seed.save("bd_currency", "number", "CNY", "sign", "¥"));
        user = Seed.id(Seed.save("bos_user", "name", "出纳"));
        // Notice claim accepts only drafts in status registered or collocated; the pledged draft
        // in a later test fails this check.
        SystemParamServiceHelper.setAppParameter("cdm", org, "noticeclaimallowstatus", "registered,collocated");
    }

    /** An audited registered draft of the org, 1000 CNY, with more field values as pairs. */
    static long draft(long org, long type, String billno, Object... more) {
        // draftbillno is P plus billno, which is why messages name numbers such as PL1; caller
        // pairs are appended after the defaults, and the tests rely on a repeated key replacing
        // the default, as A2 does with amount 100.
        List<Object> values = new ArrayList<>(Arrays.asList("billno", billno, "draftbillno", "P" + billno, "company", org,
                "draftbilltype", type, "billstatus", "C", "draftbillstatus", "registered", "draftbilltranstatus", "success",
                "amount", new BigDecimal("1000")));
        values.addAll(Arrays.asList(more));
        return Seed.id(Seed.save("cdm_receivablebill", values.toArray()));
    }

    /**
     * Uses the org and type from setUp.
     */
    private long draft(String billno, Object... more) {
        return draft(org, type, billno, more);
    }

    private DynamicObject bill(long id) {
        return Seed.load("cdm_receivablebill", id);
    }

    private long claim(String billno, long sourceId, Object... more) {
        // A claim with source type cdm_receivablebill, 1000 in CNY and one entryentity1 row of
        // claim type user naming the seeded user; extra pairs are appended after these, as the
        // e-sign deal test does for sourcetype.
        List<Object> values = new ArrayList<>(Arrays.asList("billno", billno, "sourceid", sourceId, "sourcetype", "cdm_receivablebill",
                "currency", cny, "reamount", new BigDecimal("1000"), "entryentity1",
                Seed.list(Seed.row("cas_claimcenterbill", "entryentity1", "claimtype", "user", "claimtypeid", user))));
        values.addAll(Arrays.asList(more));
        return Seed.id(Seed.save("cas_claimcenterbill", values.toArray()));
    }

    /**
     * Opens a fresh list for each call, so a scenario's notifications and shown forms belong to it
     * alone.
     */
    private ListView select(Object... ids) {
        ListView list = Host.openList("cdm_receivablebill");
        list.selectRows(ids);
        return list;
    }

    @Test
    void noticeClaimByRuleThenForTheRestWithChosenUsers() {
        // B-RecClaimBillList-1
        Seed.save("cdm_recbill_noticerule", "company", org, "rule_entity", Seed.list(Seed.row("cdm_recbill_noticerule", "rule_entity",
                "e_handlescheme", "noticeclaim", "e_rulesname", "大额", "e_savenotifi_TAG", "{\"userids\":[" + user + "]}",
                "e_datafilter_TAG", "{\"expression\":\"amount > 500\"}")));
        // 1000 passes the rule filter amount > 500 and A2 at 100 does not, giving one draft
        // notified by rule and one that needs users, as the confirm text counts.
        long big = draft("A1", "currency", cny);
        long small = draft("A2", "amount", new BigDecimal("100"));
        ListView list = select(big, small);
        list.clickItem("noticeclaim");
        assertEquals("共2条记录，已按规则通知认领1条，需指定参与认领用户信息1条，确认是否继续？", list.lastConfirm().message);
        // Before the confirm is answered, the rule-matched draft already holds rectype 6 and the
        // rule name.
        assertEquals("6", bill(big).getString("rectype"));
        assertEquals("大额", bill(big).getString("rulename"));
        // OK opens a user picker that receives orgId; closing it with userids completes the draft
        // no rule matched.
        list.answerConfirm(MessageBoxResult.OK);
        assertEquals(org, list.lastShownForm().getCustomParams().get("orgId"));
        list.closeChild(Seed.map("userids", Seed.list(user)));
        assertEquals("success: 操作成功", list.lastNotification());
        // Both drafts must end with a claim bill whose billno is written back to claimnoticebillno
        // and whose entry names the user.
        for (long id : new long[]{big, small}) {
            DynamicObject claim = QueryServiceHelper.queryOne("cas_claimcenterbill", "billno,entryentity1.claimtypeid",
                    new QFilter[]{new QFilter("sourceid", "=", id)});
            assertEquals(claim.getString("billno"), bill(id).getString("claimnoticebillno"));
            assertEquals(user, claim.getLong("entryentity1.claimtypeid"));
            assertEquals("6", bill(id).getString("rectype"));
        }
        // Two messages are expected, at least one titled with the 1000 amount formatted with the ¥
        // sign, and the first addressed to the user.
        List<Map<String, Object>> sent = MessageServiceHelper.getSentMessages();
        assertEquals(2, sent.size());
        assertTrue(sent.stream().anyMatch(m -> "1笔收款（金额：¥1,000.00）待认领".equals(m.get("title"))));
        assertEquals(Seed.list(user), sent.get(0).get("receivers"));
    }

    @Test
    void noticeClaimRefusesLinkedBillsBillsWithoutPermissionAndFailedChecks() {
        // rectype 5, the value handGenBill leaves after pushing a receipt, is refused with a
        // message naming the draftbillno.
        long linked = draft("L1", "rectype", "5");
        ListView refused = select(linked);
        refused.clickItem("noticeclaim");
        assertEquals("error: PL1已关联收款，不能操作通知认领", refused.lastNotification());
        // A draft of an org with fisbankroll false is refused for lack of permission.
        long other = Seed.id(Seed.save("bos_org", "name", "非资金组织", "fisbankroll", false));
        long foreign = draft(other, type, "F1");
        ListView denied = select(foreign);
        denied.clickItem("noticeclaim");
        assertEquals("error: 当前用户没有通知认领的权限！", denied.lastNotification());
        // Selected alone, a draft with source cas gives one error notification; selected with the
        // pledged draft, the errors are gathered into a bos_operationresult form instead.
        long fromCas = draft("C1", "source", "cas");
        ListView one = select(fromCas);
        one.clickItem("noticeclaim");
        assertEquals("error: 收款单下推的收票登记不能再发起通知认领", one.lastNotification());
        long pledged = draft("C2", "draftbillstatus", "pledged");
        ListView two = select(fromCas, pledged);
        two.clickItem("noticeclaim");
        String errors = two.lastShownForm().getCustomParams().get("errorMsg").toString();
        assertEquals("bos_operationresult", two.lastShownForm().getFormId());
        assertTrue(errors.contains("C1：收款单下推的收票登记不能再发起通知认领;"));
        assertTrue(errors.contains("C2:票据状态为已登记或已托管，且交易状态为交易成功的票据才可以通知认领;"));
        // None of the refused selections created a claim bill.
        assertTrue(QueryServiceHelper.query("cas_claimcenterbill", "id", null).isEmpty());
    }

    @Test
    void cancelNoticeDeletesTheClaimBillAndClearsTheDraft() {
        // B-RecClaimBillList-2
        long id = draft("B1", "claimnoticebillno", "N1", "rectype", "6");
        claim("N1", id);
        ListView list = select(id);
        list.clickItem("cancelnotice");
        assertEquals("success: 操作成功", list.lastNotification());
        // Cancelling deletes the claim bill, sets both draft fields to empty and sends a
        // cancellation message.
        assertFalse(QueryServiceHelper.exists("cas_claimcenterbill", new QFilter[]{new QFilter("billno", "=", "N1")}));
        assertEquals("", bill(id).getString("claimnoticebillno"));
        assertEquals("", bill(id).getString("rectype"));
        assertEquals("1笔收款（金额：¥1,000.00）已取消通知认领", MessageServiceHelper.getSentMessages().get(0).get("title"));
    }

    @Test
    void cancelNoticeReportsEachClaimBillThatMayNotBeCancelledAndRollsBackAFailedWriteBack() {
        long merged = draft("M1", "claimnoticebillno", "N1");
        // A claim with mergestatus 1 cannot be cancelled and M2 has no claim number; both failures
        // appear in one message, and the result is cached under operationresult.
        claim("N1", merged, "mergestatus", "1");
        long noNumber = draft("M2");
        ListView list = select(merged, noNumber);
        list.clickItem("cancelnotice");
        String shown = list.getMessages().get(0);
        assertTrue(shown.contains("只有未合并状态的收款认领单，才能取消通知认领！单据编号：M1取消通知认领失败"));
        assertTrue(shown.contains("应收票据（单据编号：M2）取消通知认领失败"));
        assertNotNull(list.getPageCache().get("operationresult"));
        // the claim bill names a source draft that is gone: the write-back fails and the delete is rolled back
        long orphan = draft("M3", "claimnoticebillno", "N3");
        claim("N3", 999L);
        select(orphan).clickItem("cancelnotice");
        // Claim N3 still existing and an empty sent list show that the delete did not stick and no
        // message went out.
        assertTrue(QueryServiceHelper.exists("cas_claimcenterbill", new QFilter[]{new QFilter("billno", "=", "N3")}));
        assertTrue(MessageServiceHelper.getSentMessages().isEmpty());
    }

    @Test
    void cancelNoticeOfAClaimFromAnESignDealClearsTheReceiptTypeOfTheDraftMadeFromTheDeal() {
        // The claim's source is the deal rather than the draft; the draft refers to the deal
        // through sourcebillid, and its claim fields are expected to be cleared.
        long deal = Seed.id(Seed.save("cdm_electronic_sign_deal", "billno", "E1", "signnoticebill", "N1"));
        long id = draft("S1", "sourcebillid", deal, "claimnoticebillno", "N1", "rectype", "6");
        claim("N1", deal, "sourcetype", "cdm_electronic_sign_deal");
        ListView list = select(id);
        list.clickItem("cancelnotice");
        assertEquals("success: 操作成功", list.lastNotification());
        assertEquals("", bill(id).getString("claimnoticebillno"));
        assertEquals("", bill(id).getString("rectype"));
    }

    @Test
    void handGenBillPushesAReceiptWithTheEnteredInformation() {
        // B-RecClaimBillList-3
        long id = draft("H1");
        ListView list = select(id);
        list.clickItem("handgenbill");
        assertEquals("cdm_recinfo", list.lastShownForm().getFormId());
        list.closeChild(Seed.map("e_payertype", "other", "e_payer", "客户甲", "e_explain", "票据收款"));
        assertEquals("success: 票据“PH1”按规则生成收款单成功。", list.lastNotification());
        DynamicObject rec = QueryServiceHelper.queryOne("cas_recbill", "payer,explain,receivingtype,draftbill.fbasedataid", null);
        assertEquals("客户甲", rec.getString("payer"));
        assertEquals("票据收款", rec.getString("explain"));
        assertEquals(id, rec.getLong("draftbill.fbasedataid"));
        assertEquals("5", bill(id).getString("rectype"));
    }

    @Test
    void handGenBillRefusesNoticedOrUnsupportedDraftsAndReportsFailedPushes() {
        // A draft with a claim number, or with status endorsed, is refused before any form opens.
        long noticed = draft("G1", "claimnoticebillno", "N1");
        ListView refused = select(noticed);
        refused.clickItem("handgenbill");
        assertEquals("error: PG1已发起过收款认领通知，不能操作单据转换生单", refused.lastNotification());
        long endorsed = draft("G2", "draftbillstatus", "endorsed");
        refused = select(endorsed);
        refused.clickItem("handgenbill");
        assertEquals("error: PG2票据状态不支持单据转换生单", refused.lastNotification());
        long quoted = draft("G3");
        // A receipt that already refers to G3 makes the push fail after the form closes with no
        // values; the summary counts one attempt, and rectype stays empty.
        Seed.save("cas_recbill", "billno", "R1", "draftbill", Seed.list(Seed.row("cas_recbill", "draftbill", "fbasedataid", quoted)));
        ListView list = select(quoted);
        list.clickItem("handgenbill");
        list.closeChild(Seed.map());
        assertEquals("按规则生成单1条，成功0条，失败1条。\n票据号码“PG3”生单失败，票据已关联收款单，不能再生成收款单。", list.getMessages().get(0));
        assertEquals("", bill(quoted).getString("rectype"));
    }

    @Test
    void claimNoticeNumberOpensTheClaimCenterBill() {
        // B-RecClaimBillList-4
        long id = draft("K1", "claimnoticebillno", "N1");
        long claimId = claim("N1", id);
        ListView list = select(id);
        // The click returns false and opens the claim center bill by its pk in VIEW status.
        assertFalse(list.clickHyperLink("claimnoticebillno", 0));
        BillShowParameter shown = (BillShowParameter) list.lastShownForm();
        assertEquals("cas_claimcenterbill", shown.getFormId());
        assertEquals(claimId, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}
