/*
 * Guards and launches the draft-change operation on a draft trade bill form and opens its change
 * history. beforeDoOperation cancels "changedraft" unless the trade type is endorse, pledge or
 * discount, the failing entries are not all repaid or rejected, the bill is not from draft
 * allocation and it is not marked draw-failed. After the operation, afterDoOperation picks the
 * failing entries still open for change. It checks the saved bill for drafts already being
 * changed, then opens the cdm_draftbillchange form with the trade bill id and a per-draft map.
 * "querychangerecord" opens a list of change bills filtered by this bill's number, or shows a tip
 * when none exist.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description: 交易单据换票
 */
public class TradeBillChangeDraftEdit extends AbstractTmcBillEdit {
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject data = this.getModel().getDataEntity(true);
        // 只有背书、质押、贴现业务支持换票
        Set<String> tradeTypeSet = new HashSet<>(3);
        tradeTypeSet.add(DraftTradeTypeEnum.ENDORSE.getValue());
        tradeTypeSet.add(DraftTradeTypeEnum.PLEDGE.getValue());
        tradeTypeSet.add(DraftTradeTypeEnum.DISCOUNT.getValue());
        if (tradeTypeSet.contains(data.getString("tradetype"))) {
            // 业务类型为背书,贴现,质押的时候都可以换票

            if ("changedraft".equals(operateKey)) {
                //已经失败重付或拒收退票的票据不支持换票
                if (isRepayOrRejectRefund(data)) {
                    // isRepayOrRejectRefund is true only when at least one entry is failing and
                    // every failing entry is repaid or reject-refunded. For example, with two
                    // failing entries where only one is repaid, it returns false and the check
                    // passes.
                    this.getView().showTipNotification(ResManager.loadKDString("已经失败重付或拒收退票的票据不支持换票操作。", "TradeBillChangeDraftEdit_3", "tmc-cdm-formplugin"));
                    event.setCancel(true);
                    return;
                }

                //票据来源是票据调度的不支持换票操作
                if (isFromDraftAllocate(data)) {
                    this.getView().showTipNotification(ResManager.loadKDString("来源是票据调度的单据不支持换票操作。", "TradeBillChangeDraftEdit_6", "tmc-cdm-formplugin"));
                    event.setCancel(true);
                    return;
                }
                //确认失败的单据不支持换票操作
                boolean isDrawFail = (Boolean) this.getModel().getValue("isdrawfail");
                if (isDrawFail) {
                    this.getView().showTipNotification(ResManager.loadKDString("已经确认失败的单据不支持换票操作。", "TradeBillChangeDraftEdit_7", "tmc-cdm-formplugin"));
                    event.setCancel(true);
                    return;
                }
            }
        } else {
            //其他业务类型不支持换票
            if ("changedraft".equals(operateKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有背书,质押，贴现业务支持换票。", "TradeBillChangeDraftEdit_8", "tmc-cdm-formplugin"));
                event.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject data = this.getModel().getDataEntity(true);
        if ("changedraft".equals(operateKey)) {
            //获取换票的单据(批量操作)
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            // 筛选交易状态为失败中且未重付、未拒收退票的分录
            List<DynamicObject> tranFailEntries = entries.stream().filter(
                    e -> DraftTranStatusEnum.FAILING.getValue().equals(e.getString("transtatus")) && !e.getBoolean("entryisrepay") && !e.getBoolean("entryisrejectrefund"))
                    .collect(Collectors.toList());
            // With no qualifying entry, only a tip is shown and no change form is opened.
            if (EmptyUtil.isEmpty(tranFailEntries)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可换票据。", "TradeBillChangeDraftEdit_5", "tmc-cdm-formplugin"));
                return;
            }

            List<Object> transFailIdList = tranFailEntries.stream().map(e -> e.getDynamicObject("draftbill").getPkValue()).collect(Collectors.toList());
            // 判断待换票的票据是否有正在进行换票的
            if (haveBillDoingChange(transFailIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选票据正在换票，请完成换票后再操作。", "TradeBillChangeDraftEdit_1", "tmc-cdm-formplugin"));
                return;
            }
            //换票票据的原票据id -> 日志id、金额、交易分录id
            Map<Object, Map<String, Object>> needToChangeBillMap = new HashMap<>(16);

            tranFailEntries.forEach(entry -> {
                Map<String, Object> dataMap = new HashMap<>(8);
                Object draftBillId = entry.getDynamicObject("draftbill").getPkValue();
                dataMap.put("billlogid", entry.get("billlogid"));
                dataMap.put("billamt", entry.get("billamt"));
                dataMap.put("tradeEntryId", entry.getPkValue());
                needToChangeBillMap.put(draftBillId, dataMap);
            });

            Map<String, Object> param = new HashMap<>();
            Map<String, Object> customParam = new HashMap<>();
            // The page id is converted through its string form to a Long. It travels in
            // customParam together with the per-draft map, so the change form can link back to
            // this trade bill.
            Long pkValue = Long.parseLong(this.getModel().getValue("id").toString());
            customParam.put("id", pkValue);
            customParam.put("needToChangeBills", needToChangeBillMap);
            param.put("customParam", customParam);
            param.put("formId", "cdm_draftbillchange");
            param.put("showType", ShowType.MainNewTabPage);
            CdmCommonHelper.showWebBill(param, this);
        }
        //查询换票记录
        if ("querychangerecord".equals(operateKey)) {

            //操作未成功，则不打开换票记录的列表界面
            if (!event.getOperationResult().isSuccess()) {
                return;
            }
            String tradeBillNo = data.getString("billno");
            QFilter qFilter = new QFilter("tradebillno", "=", tradeBillNo);
            // Both conditions must hold: a non-empty bill number and at least one
            // cdm_draftbillchange record with a matching "tradebillno". The same filter object is
            // then added to the list's filters, so the list shows exactly the records that the
            // existence check found.
            if (EmptyUtil.isNoEmpty(tradeBillNo) && QueryServiceHelper.exists("cdm_draftbillchange", new QFilter[]{qFilter})) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("cdm_draftbillchange");
                List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
                qFiltersCol.add(qFilter);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("本单据暂无换票记录。", "TradeBillChangeDraftEdit_4", "tmc-cdm-formplugin"));
            }
        }
    }

    /**
     * @param tradeBill 单据
     * @return 失败中的分录是否都已进行过重付或拒收退票
     * @description: 判断是否已经进行过【重付】或者【拒收退票】的操作。
     */
    private boolean isRepayOrRejectRefund(DynamicObject tradeBill) {
        DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
        // Only FAILING entries are inspected; succeeded or other-status entries never affect the
        // result.
        List<DynamicObject> dataList = entries.stream().filter(e -> DraftTranStatusEnum.FAILING.getValue().equals(e.getString("transtatus"))).collect(Collectors.toList());

        // An empty failing list returns false, so a bill with no failing entries is not blocked by
        // this rule.
        return EmptyUtil.isNoEmpty(dataList) && dataList.stream().allMatch(e -> e.getBoolean("entryisrepay") || e.getBoolean("entryisrejectrefund"));
    }

    /**
     * @description: 所选票据中是否有正在进行换票的
     */
    private boolean haveBillDoingChange(List<Object> selectBillIds) {
        // Membership uses the primary key objects' equals against the ids collected from the
        // page's draft bills.
        DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(this.getModel().getValue("id"), "cdm_drafttradebill");
        DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries) {
            if (entry.getBoolean("isinchange") && selectBillIds.contains(entry.getDynamicObject("draftbill").getPkValue())) {
                //正在换票的票据不能重复换票
                return true;
            }
        }
        return false;
    }

    /**
     * @description: 票据是否更新, true 更新， false 未更新
     */
    private boolean haveBillIsChange() {
        // The database copy and the page copy are compared by the draft bill ids of entries
        // flagged "changeflag". True means the page's flagged set differs from the saved one.
        DynamicObject data = this.getModel().getDataEntity(true);
        // 如果数据状态是新增，则视为未更新
        if (!data.getDataEntityState().getFromDatabase()) {
            return false;
        }
        DynamicObject tradeBillDB = TmcDataServiceHelper.loadSingle(this.getModel().getValue("id"), "cdm_drafttradebill");
        DynamicObjectCollection entriesDB = tradeBillDB.getDynamicObjectCollection("entrys");
        // Collectors.toMap throws IllegalStateException if two flagged entries reference the same
        // draft bill id.
        Map<Long, DynamicObject> isChangeBillIdToBillMapDB = entriesDB.stream().filter(entry -> entry.getBoolean("changeflag")).collect(Collectors.toMap(e -> e.getDynamicObject("draftbill").getLong("id"), x -> x));
        if (EmptyUtil.isEmpty(isChangeBillIdToBillMapDB) || isChangeBillIdToBillMapDB.size() == 0) {
            // No saved flagged entries gives false, whatever the page currently holds.
            return false;
        }
        // 当前页面中有换票标记的分录票据
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
        Map<Long, DynamicObject> isChangeBillIdToBillMap = entries.stream().filter(entry -> entry.getBoolean("changeflag")).collect(Collectors.toMap(e -> e.getDynamicObject("draftbill").getLong("id"), x -> x));
        if (EmptyUtil.isEmpty(isChangeBillIdToBillMap) || isChangeBillIdToBillMap.size() == 0) {
            // Saved flagged entries exist but the page has none, so the flags were cleared and
            // this counts as a change.
            return true;
        }
        // Any page id absent from the saved set means a change. Otherwise only the sizes are
        // compared: saved {1,2} against page {1} passes the loop but gives 2 != 1, so the result
        // is true.
        for (Long billId : isChangeBillIdToBillMap.keySet()) {
            if (!isChangeBillIdToBillMapDB.containsKey(billId)) {
                return true;
            }
        }
        return isChangeBillIdToBillMapDB.size() != isChangeBillIdToBillMap.size();
    }

    /**
     * 判断是否是票据调度的数据
     */
    private boolean isFromDraftAllocate(DynamicObject data) {
        // StringUtils.equals compares the bill's "source" with the draft-allocation source value;
        // a null source does not match.
        return StringUtils.equals(SourceEnum.CDM_DRAFT_ALLOCATE.getValue(), data.getString("source"));
    }
}
