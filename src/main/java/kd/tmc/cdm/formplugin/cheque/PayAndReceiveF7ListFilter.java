/*
 * Drives a list picker of drafts that is filtered by receive or pay type. A radio group and a tab
 * strip stay in step, the list query is narrowed by the chosen type, and row clicks total the
 * selected amounts into model fields. The custom param "source" from the opener hides tabs in
 * initialize and, when it is "pay", forces the pay tab in setFilter. On confirm, beforeClick sends
 * the selected pay-type drafts to draftIsQuoteCas, which finds drafts already used by cas_paybill
 * bills, and cancels with a tip if any remain after checkRefusedData prunes them. Unless source is
 * "rec", it also cancels when DraftHelper returns a pre-receipt message.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收付票据F7列表过滤
 */
public class PayAndReceiveF7ListFilter extends AbstractListPlugin {

    /**
     * Used only by draftIsQuoteCas, to log exceptions that it catches and does not rethrow.
     */
    private static Log logger = LogFactory.getLog(PayAndReceiveF7ListFilter.class);

    /**
     * Radio group whose value is "all" or a ReceivePayTypeEnum value; tab selection writes it and
     * setFilter reads it to choose the query.
     */
    private static final String RADIOGROUP = "radiogroup";

    private static final String RADIO_ALL = "all";

    /**
     * Both radio values come from ReceivePayTypeEnum, so the same string is the radio value and
     * the rptype compared in every query.
     */
    private static final String RADIO_RECEIVEBILL = ReceivePayTypeEnum.RECEIVEBILL.getValue();

    private static final String RADIO_PAYBILL = ReceivePayTypeEnum.PAYBILL.getValue();

    /**
     * Tab strip whose tab keys tabChange maps one-to-one onto radio values.
     */
    private static final String TABAP = "tabap";

    private static final String TABAP_ALL = "tabap_all";

    private static final String TABAP_RECEIVEBILL = "tabap_receivebill";

    private static final String TABAP_PAYBILL = "tabap_paybill";

    /**
     * Confirm button key; beforeClick only runs its checks for this key.
     */
    private final static String BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
        // 获得父页面的参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // "rec" leaves only the receive tab visible and "pay" leaves only the pay tab; any other
        // value, null included, keeps all three tabs.
        String source = (String)showParameter.getCustomParam("source");
        if ("rec".equals(source)) {
            this.getView().setVisible(false, new String[]{"tabap_all"});
            this.getView().setVisible(false, new String[]{"tabap_paybill"});
        } else if ("pay".equals(source)) {
            this.getView().setVisible(false, new String[]{"tabap_all"});
            this.getView().setVisible(false, new String[]{"tabap_receivebill"});
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // These listeners route clicks on btnok to beforeClick and row clicks in billlistap to
        // listRowClick, which keeps the totals current.
        addClickListeners(RADIOGROUP, BTNOK);
        tabChange();
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addListRowClickListener(this);

    }

    /**
     * 选中页签事件监听
     */
    private void tabChange() {
        Tab tab = (Tab)this.getControl(TABAP);
        // Any tab key other than the pay or receive tab, tabap_all included, sets the radio to
        // "all".
        tab.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();
            if (TABAP_PAYBILL.equals(tabKey)) {
                this.getModel().setValue(RADIOGROUP, RADIO_PAYBILL);
            } else if (TABAP_RECEIVEBILL.equals(tabKey)) {
                this.getModel().setValue(RADIOGROUP, RADIO_RECEIVEBILL);
            } else {
                this.getModel().setValue(RADIOGROUP, RADIO_ALL);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // On first load the radio is blank, so the receive tab is activated and the value read
        // back, leaving selectedRadioValue non-blank for the branches below.
        String selectedRadioValue = (String)this.getModel().getValue(RADIOGROUP);
        //按钮选中项为空，默认展示收款单
        if (StringUtils.isBlank(selectedRadioValue)) {
            Tab tab = (Tab)this.getControl(TABAP);
            tab.activeTab(TABAP_RECEIVEBILL);//设置活动页签
            this.getModel().setValue(RADIOGROUP, RADIO_RECEIVEBILL);
            selectedRadioValue = (String)this.getModel().getValue(RADIOGROUP);
        }
        // 获得父页面的参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // With source "pay" this runs on every setFilter call, so the pay tab and pay radio value
        // replace whatever was chosen before.
        String source = (String)showParameter.getCustomParam("source");
        if ("pay".equals(source)) {
            Tab tab = (Tab)this.getControl(TABAP);
            tab.activeTab(TABAP_PAYBILL);//设置活动页签
            this.getModel().setValue(RADIOGROUP, RADIO_PAYBILL);
            selectedRadioValue = (String)this.getModel().getValue(RADIOGROUP);
        }
        // "all" shows every receive draft plus only those pay drafts whose draftbilltranstatus is
        // SUCCESS; a pay draft in any other status is hidden.
        if (selectedRadioValue.equals(RADIO_ALL)) {
            QFilter filter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.RECEIVEBILL.getValue());
            QFilter payBillFilter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.PAYBILL.getValue()).and("draftbilltranstatus", QCP.equals, DraftTranStatusEnum.SUCCESS.getValue());
            filter.or(payBillFilter);
            e.getQFilters().add(filter);
        } else if (selectedRadioValue.equals(RADIO_RECEIVEBILL)) {
            QFilter filter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.RECEIVEBILL.getValue());
            e.getQFilters().add(filter);
        } else if (selectedRadioValue.equals(RADIO_PAYBILL)) {
            // The pay branch keeps the same SUCCESS condition on draftbilltranstatus.
            QFilter filter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.PAYBILL.getValue()).and("draftbilltranstatus", QCP.equals, DraftTranStatusEnum.SUCCESS.getValue());
            e.getQFilters().add(filter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles a change to any property whose model value is a String, not only the radio
        // group; a String matching none of the three radio values changes nothing.
        String fieldKey = e.getProperty().getName();
        Object fieldKeyObj = this.getModel().getValue(fieldKey);
        if (fieldKeyObj instanceof String) {
            String selectedRadioValue = (String)fieldKeyObj;
            BillList billList = (BillList)this.getControl("billlistap");
            // Each branch here tests rptype alone, sets it as the list's filter parameter and
            // refreshes the list.
            FilterParameter filterParameter = new FilterParameter();
            if (selectedRadioValue.equals(RADIO_ALL)) {
                QFilter filter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.RECEIVEBILL.getValue());
                filter.or(new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.PAYBILL.getValue()));
                filterParameter.setFilter(filter);
                billList.setFilterParameter(filterParameter);
                billList.refresh();
            } else if (selectedRadioValue.equals(RADIO_RECEIVEBILL)) {
                QFilter filter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.RECEIVEBILL.getValue());
                filterParameter.setFilter(filter);
                billList.setFilterParameter(filterParameter);
                billList.refresh();
            } else if (selectedRadioValue.equals(RADIO_PAYBILL)) {
                QFilter filter = new QFilter("rptype", QCP.equals, ReceivePayTypeEnum.PAYBILL.getValue());
                filterParameter.setFilter(filter);
                billList.setFilterParameter(filterParameter);
                billList.refresh();
            }
        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // Uses every row selected after this click, not just the clicked row, and reads their
        // type, currency and amount from cdm_draftbillf7.
        List<Object> tSelectedPkIds = evt.getListSelectedRowCollection().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // 已选票据
        DynamicObjectCollection tSelectedDrafts = QueryServiceHelper.query("cdm_draftbillf7", String.join(",", "id", "rptype", "currency", "amount"), new QFilter[] {new QFilter("id", "in", tSelectedPkIds)});
        BigDecimal receiveamount = BigDecimal.ZERO;
        BigDecimal payamount = BigDecimal.ZERO;
        // Any rptype other than the receive value counts as pay. Example: receive 100 and pay 40
        // give receiveamount 100, payamount 40, totalamount 140. With no rows the amounts are
        // zero.
        for (DynamicObject tSelectedDraft : tSelectedDrafts) {
            // 判断是收款
            if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(tSelectedDraft.getString("rptype"))) {
                receiveamount = receiveamount.add(tSelectedDraft.getBigDecimal("amount"));
            } else {
                payamount = payamount.add(tSelectedDraft.getBigDecimal("amount"));
            }
            // Overwritten on each pass, so the currency of the last row returned wins; with no
            // rows it keeps its old value.
            getModel().setValue("currency", tSelectedDraft.getLong("currency"));
        }
        getModel().setValue("receiveamount", receiveamount);
        getModel().setValue("payamount", payamount);
        getModel().setValue("totalamount", receiveamount.add(payamount));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button)source).getKey();
            if (BTNOK.equals(key)) {
                //如果已经被关联付款单，不允许再次关联应付票据。
                Set<Long> set = new HashSet<>();
                // Reads the rows selected at confirm time; only pay-type drafts from them are
                // checked for existing payment links.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                List<Object> tSelectedPkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                // 已选票据
                DynamicObjectCollection tSelectedDrafts = QueryServiceHelper.query("cdm_draftbillf7", String.join(",", "id", "company", "billno","rptype", "currency", "amount", "draftbilltype"), new QFilter[] {new QFilter("id", "in", tSelectedPkIds)});
                for (DynamicObject tSelectedDraft : tSelectedDrafts) {
                    // 判断是付款
                    if (ReceivePayTypeEnum.PAYBILL.getValue().equals(tSelectedDraft.getString("rptype"))) {
                        Long id = tSelectedDraft.getLong("id");
                        set.add(id);
                    }
                }
                // A non-empty result cancels the click and shows the draft numbers, but the method
                // goes on, so the pre-receipt check below can show a second tip.
                Set<String> errorBillNo = this.draftIsQuoteCas(set);
                if(EmptyUtil.isNoEmpty(errorBillNo)){
                    String msg = String.format(ResManager.loadKDString("已关联付款单，不可再次关联应付票据。请重新选择。结算号：%s。", "PayAndReceiveF7ListFilter_1", "tmc-cdm-formplugin", new Object[0]), errorBillNo);
                    evt.setCancel(true);
                    this.getView().showTipNotification(msg);
                }
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String sourceStr = (String)showParameter.getCustomParam("source");
                // 收款单不校验预收暂收
                if (!"rec".equals(sourceStr)) {
                    // 校验引用票据的预收暂收情况，不满足则提示并取消操作
                    String needPreRecButNotRecMsg = DraftHelper.getNeedPreRecButNotRec(tSelectedDrafts, false);
                    // Cancelling stops the confirm; the return ends the handler here.
                    if(EmptyUtil.isNoEmpty(needPreRecButNotRecMsg)){
                        this.getView().showTipNotification(needPreRecButNotRecMsg);
                        evt.setCancel(true);
                        return;
                    }
                }

            }
        }
    }


    /**
     * Returns the draft numbers of the given ids that appear in a draftbill entry of a cas_paybill
     * bill. The payment bill named by "paymentbillid" is excluded, and the result is empty when
     * the PAY-status bills' actual amounts sum to zero. Drafts pruned by checkRefusedData are
     * dropped. Null or empty input returns an empty set. An exception is logged and whatever was
     * gathered so far still goes through the pruning below.
     */
    private Set<String> draftIsQuoteCas(Set<Long> draftIds){
        Set<String> draftbillnoSet = new HashSet<>();
        //已被关联的付款类型票据
        Set<Long> payDraftIdSet = new HashSet<>();
        //已被关联的收款类型票据
        Set<Long> recDraftIdSet = new HashSet<>();
        //已被关联票据的id的集合
        Set<Long> allDraftIdSet = new HashSet<>();
        Map<Long,String> draftIdAndNumMap = new HashMap<>();
        try{
            if(null == draftIds || draftIds.size() == 0){
                return draftbillnoSet;
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Matches bills whose multi-select draftbill field holds any of the ids; excluding the
            // current payment bill stops a bill from counting its own drafts.
            QFilter billIdFilter = new QFilter("draftbill.fbasedataid", QCP.in,draftIds);
            Object id = formShowParameter.getCustomParam("paymentbillid");
            if (EmptyUtil.isNoEmpty(id)) {
                billIdFilter.and("id" , QCP.not_equals , id);
            }
            DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill.fbasedataid,actpayamt,billstatus", new QFilter[]{billIdFilter});
            if(null != payObjs && payObjs.length > 0){
                // Only bills with billstatus PAY add to the sum, and a missing actpayamt adds
                // zero. Example: two PAY bills with 0 and 0 give 0 and an early empty result; once
                // the sum is non-zero, drafts from every loaded bill are collected, whatever its
                // status.
                BigDecimal sum = Arrays.stream(payObjs)
                        .filter(payBill -> StringUtils.equals(payBill.getString("billstatus"), BillStatusEnum.PAY.getValue()))
                        .map(payBill -> EmptyUtil.isNoEmpty(payBill.get("actpayamt")) ? payBill.getBigDecimal("actpayamt") : BigDecimal.ZERO)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                //已付款的付款单实付金额合计为0时不算作关联
                if(BigDecimal.ZERO.compareTo(sum) == 0){
                    return draftbillnoSet;
                }
                for(DynamicObject payObj : payObjs){
                    //关联票据的分录
                    DynamicObjectCollection draftbillColl = payObj.getDynamicObjectCollection("draftbill");
                    for(DynamicObject draftbill : draftbillColl){
                        DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
                        // Entries pointing at drafts outside the requested ids are skipped.
                        if(fbasedataid != null &&draftIds.contains(fbasedataid.getLong("id"))){
                            String draftbillno = fbasedataid.getString("draftbillno");
                            long draftId = fbasedataid.getLong("id");
                            draftbillnoSet.add(draftbillno);
                            allDraftIdSet.add(draftId);
                            String rptypeStr = fbasedataid.getString("rptype");
                            //付款类型票据存储到付款集合中
                            if ("paybill".equals(rptypeStr)) {
                                payDraftIdSet.add(draftId);
                            }//否则存储到收款集合中
                            else{
                                recDraftIdSet.add(draftId);
                            }
                            // Maps each linked draft id to its number, so the ids left after
                            // pruning can be turned back into numbers.
                            draftIdAndNumMap.put(draftId,draftbillno);
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.error("draftIsQuoteCas has error:" ,e);
        }
        //如果没有被关联，直接返回空集合,也没有必要往下执行直接返回空集合
        if(!EmptyUtil.isNoEmpty(draftbillnoSet) || draftbillnoSet.size() <= 0){
            return draftbillnoSet;
        }

        //剔除关联的付款单流水均已被拒绝的票据
        checkRefusedData(payDraftIdSet, allDraftIdSet, "cdm_payablebill");
        checkRefusedData(recDraftIdSet, allDraftIdSet, "cdm_receivablebill");
        if(EmptyUtil.isNoEmpty(allDraftIdSet) && allDraftIdSet.size() > 0){
            // Rebuilds the result from the ids that survived pruning, so pruned drafts no longer
            // appear in the message.
            draftbillnoSet = allDraftIdSet.stream().map(draftIdAndNumMap::get).collect(Collectors.toSet());
        }else{
            draftbillnoSet.clear();
        }
        return draftbillnoSet;
    }

    /**
     * The first set holds draft ids to examine, of either type. Qualifying ids
     * are removed from allDraftIdSet in place.
     */
    private void checkRefusedData(Set<Long> draftIdSet, Set<Long> allDraftIdSet, String draftEntity) {
        // Drafts with no related entries are kept. A draft whose entries include no cas_paybill
        // entry with rel_isrefuse false is removed. Example: entries [cas_paybill refused, another
        // type] remove the draft; one cas_paybill entry not refused keeps it.
        if (EmptyUtil.isNoEmpty(draftIdSet) && draftIdSet.size() > 0) {
            //查询出票据并且关联的付款单流水如果有未拒绝的，则不做处理
            DynamicObject[] hasCasPayBillRecDraftArr = BusinessDataServiceHelper.load(draftEntity, "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_isrefuse", new QFilter[]{new QFilter("id", QCP.in, draftIdSet)});
            for (DynamicObject hasCasPayBillRecDraft : hasCasPayBillRecDraftArr) {
                DynamicObjectCollection releatedcasbillentrys = hasCasPayBillRecDraft.getDynamicObjectCollection("releatedcasbillentrys");
                if(EmptyUtil.isNoEmpty(releatedcasbillentrys) && releatedcasbillentrys.size() != 0){
                    Set<DynamicObject> not_refuseSet = releatedcasbillentrys.stream().filter(e -> "cas_paybill".equals(e.getString("rel_billtype")) && !e.getBoolean("rel_isrefuse")).collect(Collectors.toSet());
                    if (EmptyUtil.isEmpty(not_refuseSet) || not_refuseSet.size() == 0) {
                        long needRemoveDraftId = hasCasPayBillRecDraft.getLong("id");
                        allDraftIdSet.remove(needRemoveDraftId);
                    }
                }
            }
        }
    }
}
