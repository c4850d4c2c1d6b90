/*
 * Tests the trade-bill list: confirming completion and failure, tracking down receipt deals,
 * unaudit, and submitting discount bills. Each test seeds an org and two draft types, saves bills
 * through the bill helper, selects rows in a list opened through Host, and clicks toolbar items.
 * Results are read back with stored. Dialogs, confirms and notifications are read from the list,
 * and answering a confirm or closing a child dialog lets the operation go on.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.Host;
import kd.tmc.cdm.Seed;
import kd.tmc.fbp.common.param.ParamMap;

class TradeBillListTest {

    /**
     * The org every bill is saved under and for which app parameters are set.
     */
    private long company;
    private DynamicObject paper;
    private DynamicObject electric;

    @BeforeEach
    void setUp() {
        Seed.reset();
        company = Seed.org("总部");
        // Two draft types that differ only in billmedium.
        paper = Seed.save("cdm_draftbilltype", "billmedium", "1");
        electric = Seed.save("cdm_draftbilltype", "billmedium", "2");
    }

    /**
     * Extra fields come as name-value pairs, so more must hold an even count; an odd count fails
     * at more[i + 1]. The second save stores those fields on the bill created by the first save,
     * and its id is returned.
     */
    private long bill(String billNo, String tradeType, DynamicObject draftType, Object... more) {
        DynamicObject bill = Seed.save("cdm_drafttradebill", "billno", billNo, "company", company, "tradetype", tradeType,
                "drafttype", draftType, "bizdate", Seed.date("2024-05-06"));
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return Seed.id(Seed.save(bill));
    }

    private static DynamicObject stored(long id) {
        return Seed.load("cdm_drafttradebill", id);
    }

    @Test
    void confirmCompletionAsksTheFinishDateOfEndorsementsThenConfirms() {
        // E-TradeBillList-1
        SystemParamServiceHelper.setAppParameter("cdm", company, "isallowmodifydate", true);
        // Both parameters are on for the company here; confirmCompletionChecks sets neither, and
        // no date dialog appears there.
        SystemParamServiceHelper.setAppParameter("cdm", company, "issucwriteback", true);
        long a = bill("T1", "endorse", paper);
        long b = bill("T2", "endorse", paper);
        // The bill whose source is draft allocation gets no finish date, while a gets the date
        // chosen in the dialog.
        long allocated = bill("T3", "endorse", paper, "source", "CDM-DraftAllocate");
        ListView list = Host.openList("cdm_drafttradebill");
        list.selectRows(a, b, allocated);
        list.clickItem("bar_drawbill");
        // The dialog is seeded with the bills' business date of 2024-05-06.
        FormShowParameter dialog = list.lastShownForm();
        assertEquals("cdm_bizfinishdate", dialog.getFormId());
        assertEquals(Seed.date("2024-05-06"), dialog.getCustomParam("bizdate"));
        ParamMap finish = new ParamMap();
        finish.put("finishdate", Seed.date("2024-05-08"));
        list.closeChild(finish);
        assertEquals(Seed.date("2024-05-08"), stored(a).getDate("bizfinishdate"));
        assertNull(stored(allocated).getDate("bizfinishdate"));
        assertEquals("success", stored(b).getString("draftbilltranstatus"));
        // Exactly these two operations are expected on the list, in this order.
        assertEquals(Arrays.asList("drawbillsave", "refresh"), list.getOperations());

        list.selectRows(a);
        list.clickItem("bar_drawfail");
        assertTrue(stored(a).getBoolean("isdrawfail"));
    }

    @Test
    void confirmCompletionChecks() {
        ListView list = Host.openList("cdm_drafttradebill");
        list.clickItem("bar_drawbill");
        assertEquals("tip: 请先选择一行数据。", list.lastNotification());
        // A bill already marked success blocks the whole selection, so the click returns false and
        // the message names only T1.
        long done = bill("T1", "endorse", paper, "draftbilltranstatus", "success");
        long plain = bill("T2", "endorse", paper);
        list.refresh();
        list.selectRows(done, plain);
        assertFalse(list.clickItem("bar_drawbill"));
        assertEquals("tip: 单据 T1:票据交易状态为空或交易失败才允许确认完成", list.lastNotification());
        list.selectRows(plain);
        list.clickItem("bar_drawbill");
        // the company does not allow a finish date to be chosen: no dialog
        assertNull(list.lastShownForm());
        // No date is asked for, yet the plain bill is still set to success.
        assertEquals("success", stored(plain).getString("draftbilltranstatus"));
    }

    @Test
    void trackDownOpensTheReceiptDealsOfTheTradedDrafts() {
        // E-TradeBillList-2
        long draft = Seed.id(Seed.save("cdm_receivablebill", "draftbillno", "N1"));
        DynamicObject bill = stored(bill("T1", "endorse", paper));
        bill.getDynamicObjectCollection("entrys").addNew().set("draftbill", draft);
        Seed.save(bill);
        // A second deal with an unrelated sourceid shows that only deals whose sourceid is one of
        // the bill's drafts are listed.
        long deal = Seed.id(Seed.save("cdm_electronic_rec_deal", "sourceid", draft));
        Seed.save("cdm_electronic_rec_deal", "sourceid", 1L);
        ListView list = Host.openList("cdm_drafttradebill");
        list.selectRows(bill.getPkValue());
        list.invokeOperation("relationtrackdown");
        assertEquals(Arrays.asList(deal), list.lastShownForm().getCustomParam("cdm_electronic_rec_deal"));
    }

    @Test
    void unauditAsksFirstForBillsWithVouchers() {
        // E-TradeBillList-3
        long voucher = bill("T1", "endorse", paper, "isvoucher", true, "billstatus", "C");
        long plain = bill("T2", "endorse", paper, "billstatus", "C");
        ListView list = Host.openList("cdm_drafttradebill");
        list.selectRows(plain);
        // Without a voucher the bill is unaudited at once, going from C to B.
        assertTrue(list.clickItem("tblunaudit"));
        assertEquals("B", stored(plain).getString("billstatus"));
        list.selectRows(voucher);
        assertFalse(list.clickItem("tblunaudit"));
        // The voucher bill stays at C until the confirm is answered Yes.
        assertEquals("(T1;\r\n)单据已经生成凭证 ,是否继续反审核？", list.lastConfirm().message);
        assertEquals("C", stored(voucher).getString("billstatus"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", stored(voucher).getString("billstatus"));
        list.selectRows();
        list.clickItem("tblunaudit");
        assertEquals("tip: 请先选择一行数据。", list.lastNotification());
    }

    @Test
    void submitOfDiscountsAsksToSwitchOnTheInterestRows() {
        // E-TradeBillList-4
        DynamicObject bill = stored(bill("T1", "discount", electric));
        // An electric discount bill with two empty entries and no iseditdiscountentry set brings
        // up the confirm; the bill stays at A until OK.
        bill.getDynamicObjectCollection("entrys").addNew();
        bill.getDynamicObjectCollection("entrys").addNew();
        Seed.save(bill);
        ListView list = Host.openList("cdm_drafttradebill");
        list.selectRows(bill.getPkValue());
        list.clickItem("tblsubmit");
        assertEquals("打开编辑利息明细开关才能完成提交电票在线贴现，是否继续？", list.lastConfirm().message);
        assertEquals("A", stored(Seed.id(bill)).getString("billstatus"));
        list.answerConfirm(MessageBoxResult.OK);
        assertEquals("B", stored(Seed.id(bill)).getString("billstatus"));
    }

    @Test
    void submitOfDiscountsAsksForContractNumberAndTrialInterest() {
        DynamicObject category = Seed.save("bd_bankcgsetting", "number", "BC-0032");
        long directBank = Seed.id(Seed.save("bd_finorginfo", "bank_cate", category));
        Seed.save("cdm_electicdirconset", "company", company, "directconnchannel", 544782186595789012L);
        long noContract = bill("T1", "discount", electric, "recbody", directBank);
        long contract = bill("T2", "discount", electric, "recbody", directBank, "busicontractno", "HT1");
        long paperBill = bill("T3", "discount", paper, "recbody", directBank, "payinterestamount", BigDecimal.TEN);
        long edited = bill("T4", "discount", electric, "alldiscountinterest", BigDecimal.TEN);
        ListView list = Host.openList("cdm_drafttradebill");
        // Only T1 (direct bank, electric, no contract number) and T4 (alldiscountinterest of 10)
        // are named in the confirm. T2 has a contract number and T3 is a paper draft.
        list.selectRows(noContract, contract, paperBill, edited);
        list.clickItem("tblsubmit");
        assertEquals("(T1;\r\n)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？(T4;\r\n)实付贴现利息与贴现试算结果不一致，是否继续？",
                list.lastConfirm().message);
        // Answering No leaves T4 unsubmitted; clicking again and answering Yes moves it to B.
        list.answerConfirm(MessageBoxResult.No);
        assertEquals("A", stored(edited).getString("billstatus"));
        list.clickItem("tblsubmit");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", stored(edited).getString("billstatus"));
    }
}
