/*
 * Drives the electronic sign-deal list through a stub host to check claim notification and its
 * cancellation. Each test seeds records with Seed, opens the cdm_electronic_sign_deal list,
 * selects rows and invokes the noticeclaim or cancelnoticeclaim operation. The shared state is the
 * signnoticebill number stored on each deal, which noticeNo reads back, together with
 * cas_claimcenterbill records and the messages captured by MessageServiceHelper. Notice runs in
 * steps: the operation applies notice rules and checks, asks for confirmation, and the remaining
 * rows are finished after the user-picker child closes with user ids.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MessageServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.tmc.cdm.Seed;

class EleDraftRecClaimListTest {

    /**
     * Organisation id seeded in setUp and used as the company of every deal built through deal.
     */
    private long org;
    /**
     * Id of the seeded bos_user. It is both the user named in the notice rule and the one returned
     * from the user picker.
     */
    private long user;

    @BeforeEach
    void setUp() {
        // Resets the seed data before each test, so each test starts from its own records.
        Seed.reset();
        org = Seed.org("总部");
        user = Seed.id(Seed.save("bos_user", "name", "出纳"));
    }

    /**
     * Saves a deal of the test org with the given billno and an amount of 1000, then appends the
     * extra field/value pairs after these defaults. The rule test passes amount 10 this way to
     * take E2 below the rule's 1000 threshold.
     */
    private long deal(String billno, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("billno", billno, "company", org, "amount", new BigDecimal("1000")));
        values.addAll(Arrays.asList(more));
        return Seed.id(Seed.save("cdm_electronic_sign_deal", values.toArray()));
    }

    /**
     * Reloads the deal from the store, so the value is what the operation saved and not a cached
     * list row. An empty string means the deal has no claim notice.
     */
    private String noticeNo(long deal) {
        return Seed.load("cdm_electronic_sign_deal", deal).getString("signnoticebill");
    }

    /**
     * Opens a fresh list and selects the given deal ids, which is the input every operation below
     * works on.
     */
    private ListView select(Object... ids) {
        ListView list = Host.openList("cdm_electronic_sign_deal");
        list.selectRows(ids);
        return list;
    }

    /**
     * The claim status column comes from the cas_claimcenterbill whose billno equals the deal's
     * signnoticebill (N1 here), and clicking that link opens the claim bill by its primary key.
     */
    @Test
    void rowsShowTheClaimStatusAndLinkToTheClaimCenterBill() {
        // B-EleDraftRecClaimList-1
        deal("E1", "signnoticebill", "N1");
        long claim = Seed.id(Seed.save("cas_claimcenterbill", "billno", "N1", "claimstatus", "2"));
        ListView list = Host.openList("cdm_electronic_sign_deal");
        assertEquals("2", list.getRows().get(0).getString("claimstatus"));
        assertFalse(list.clickHyperLink("signnoticebill", 0));
        assertEquals(claim, ((BillShowParameter) list.lastShownForm()).getPkId());
    }

    /**
     * One rule row on the org sends notice for deals with amount >= 1000 to the seeded user. E1
     * (1000) matches it, E2 (10) does not and is left for chosen users, and E3 with tradetype
     * endorse fails the status check, so the confirm counts 3 records: 1 by rule, 1 failed and 1
     * needing users.
     */
    @Test
    void noticeClaimByRuleThenForTheRestWithChosenUsers() {
        // B-EleDraftRecClaimList-2
        Seed.save("cdm_ele_notice_rule", "company", org, "rule_entity", Seed.list(Seed.row("cdm_ele_notice_rule", "rule_entity",
                "e_handlescheme", "noticeclaim", "e_rulesname", "大额", "e_savenotifi_TAG", "{\"userids\":[" + user + "]}",
                "e_datafilter_TAG", "{\"expression\":\"amount >= 1000\"}")));
        long byRule = deal("E1", "ebstatus", "bank_success");
        long small = deal("E2", "amount", new BigDecimal("10"));
        long traded = deal("E3", "tradetype", "endorse");
        ListView list = select(byRule, small, traded);
        list.invokeOperation("noticeclaim");
        assertEquals("共3条记录，已按规则通知认领1条，未通过校验1条，需指定参与认领用户信息1条，确认是否继续？", list.lastConfirm().message);
        assertTrue(list.lastConfirm().detail.contains("E3：只有票据状态为提示收票待签收/背书待签收/质押解除待签收且操作状态为空的记录才能操作通知认领。"));
        // E1 already has a number from the rule before the user answers the confirm.
        assertFalse(noticeNo(byRule).isEmpty());
        list.answerConfirm(MessageBoxResult.OK);
        assertEquals("cas_noticeclaim", list.lastShownForm().getFormId());
        // Closing the picker with the user id finishes E2. E3 keeps an empty number, and two
        // messages are sent in all, matching the two notified deals.
        list.closeChild(Seed.map("userids", Seed.list(user)));
        assertEquals("success: 操作成功", list.lastNotification());
        assertFalse(noticeNo(small).isEmpty());
        assertEquals("", noticeNo(traded));
        assertEquals(2, MessageServiceHelper.getSentMessages().size());
    }

    /**
     * Deleting a selected deal between the confirm and the picker close leaves it without a claim
     * bill, and the test expects a message for the kept deal alone.
     */
    @Test
    void noNoticeIsSentForADraftThatGotNoClaimBill() {
        long kept = deal("E1");
        long gone = deal("E2");
        ListView list = select(kept, gone);
        list.invokeOperation("noticeclaim");
        list.answerConfirm(MessageBoxResult.OK);
        Store.delete("cdm_electronic_sign_deal", gone);
        list.closeChild(Seed.map("userids", Seed.list(user)));
        assertEquals(1, MessageServiceHelper.getSentMessages().size());
        assertFalse(noticeNo(kept).isEmpty());
    }

    /**
     * A deal with signopinion reject first gets its own confirm, and Yes clears signopinion and
     * remark before the regular noticeClaimConfirm dialog follows. The second selection gets a
     * summary message instead: E5 in bank_processing fails the check, and E9, already holding N9,
     * counts as needing no notice.
     */
    @Test
    void rejectedDraftsAreClearedBeforeANewNoticeAndFailedChecksAreListed() {
        long rejected = deal("E4", "signopinion", "reject", "signnoticebill", "N0", "remark", "拒收");
        ListView list = select(rejected);
        list.invokeOperation("noticeclaim");
        assertEquals("通知签收的票据已被拒收。重新发起通知将清空上一次签收意见。是否继续？", list.lastConfirm().message);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("", Seed.load("cdm_electronic_sign_deal", rejected).getString("signopinion"));
        assertEquals("", Seed.load("cdm_electronic_sign_deal", rejected).getString("remark"));
        assertEquals("noticeClaimConfirm", list.lastConfirm().getCallBackId());
        long failing = deal("E5", "ebstatus", "bank_processing");
        long notified = deal("E9", "signnoticebill", "N9");
        ListView other = select(failing, notified);
        other.invokeOperation("noticeclaim");
        assertTrue(other.getMessages().get(0).startsWith("共2条记录，已通知认领0条，未通过校验1条，无需通知1条"));
        assertTrue(other.getMessages().get(0).contains("E5：电票操作状态不是交易成功或交易失败的单据不能通知认领。"));
    }

    /**
     * Cancel finds the claim bill by sourceid and sourcetype, deletes it and clears the deal's
     * number. The message title formats reamount 1000 with the currency sign as ¥1,000.00.
     */
    @Test
    void cancelNoticeDeletesTheClaimBillAndClearsTheNumbers() {
        // B-EleDraftRecClaimList-3
        long cny = Seed.id(Seed.save("bd_currency", "number", "CNY", "sign", "¥"));
        long id = deal("E6", "signnoticebill", "N6");
        Seed.save("cas_claimcenterbill", "billno", "N6", "sourceid", id, "sourcetype", "cdm_electronic_sign_deal", "currency", cny,
                "reamount", new BigDecimal("1000"), "entryentity1",
                Seed.list(Seed.row("cas_claimcenterbill", "entryentity1", "claimtype", "user", "claimtypeid", user)));
        ListView list = select(id);
        list.invokeOperation("cancelnoticeclaim");
        assertEquals("success: 操作成功", list.lastNotification());
        assertEquals("", noticeNo(id));
        assertFalse(QueryServiceHelper.exists("cas_claimcenterbill", new QFilter[]{new QFilter("billno", "=", "N6")}));
        assertEquals("1笔收款（金额：¥1,000.00）已取消通知认领", MessageServiceHelper.getSentMessages().get(0).get("title"));
    }

    /**
     * The claim bill numbered N6 has no sourceid here, so the cancel reports an error and neither
     * the deal's number nor the claim bill changes.
     */
    @Test
    void cancelNoticeThatCannotClearTheNumberIsNoSuccess() {
        long cny = Seed.id(Seed.save("bd_currency", "number", "CNY", "sign", "¥"));
        long id = deal("E6", "signnoticebill", "N6");
        Seed.save("cas_claimcenterbill", "billno", "N6", "currency", cny);
        ListView list = select(id);
        list.invokeOperation("cancelnoticeclaim");
        assertTrue(list.getMessages().get(0).contains("待签收单据不存在，不能取消认领通知。"));
        assertEquals("N6", noticeNo(id));
        assertTrue(QueryServiceHelper.exists("cas_claimcenterbill", new QFilter[]{new QFilter("billno", "=", "N6")}));
    }

    /**
     * Two refusals. A deal whose company org has fisbankroll false fails on permission with an
     * error notification. A deal whose claim bill has claimstatus 2 is refused, with its billno
     * named in the message, and keeps N8.
     */
    @Test
    void cancelNoticeNeedsThePermissionAndAWaitingClaimBill() {
        long other = Seed.id(Seed.save("bos_org", "name", "外部", "fisbankroll", false));
        long foreign = Seed.id(Seed.save("cdm_electronic_sign_deal", "billno", "E7", "company", other, "signnoticebill", "N7"));
        ListView denied = select(foreign);
        assertFalse(denied.invokeOperation("cancelnoticeclaim").isSuccess());
        assertEquals("error: 当前用户没有取消通知认领的权限！", denied.lastNotification());
        long claimed = deal("E8", "signnoticebill", "N8");
        Seed.save("cas_claimcenterbill", "billno", "N8", "sourceid", claimed, "claimstatus", "2");
        ListView list = select(claimed);
        list.invokeOperation("cancelnoticeclaim");
        assertTrue(list.getMessages().get(0).contains("只有已发起收款认领通知且状态为待认领的单据，才能取消通知认领。单据编号“E8”取消通知认领失败。"));
        assertEquals("N8", noticeNo(claimed));
    }
}
