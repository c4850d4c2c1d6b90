/*
 * List-page plugin for receivable draft bills. It limits the list to rows whose rptype is the
 * receive-bill value and checks the selection before certain operations run. It intercepts toolbar
 * clicks to confirm unaudit and to open downstream cashier bills. After an operation finishes, it
 * runs a follow-up: opening a form, pushing a trade bill with a trade type, or running rule-based
 * matching. Unaudit is split across two methods: beforeItemClick cancels the click and shows a
 * confirm box with a callback id, and confirmCallBack invokes "unaudit" when the user answers Yes.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @description: 应收票据列表
 */
public class ReceivableBillList extends AbstractTmcBillBaseList {

    private static Log logger = LogFactory.getLog(ReceivableBillList.class);
    /**
     * Settlement type compared against draftbilltype.settlementtype in afterDoOperation. Bills of
     * this type are refused discount, mandator, retrieve and billsplitsub.
     */
    private static String DRAFT_TYPE_CONSTANT_BENPIAO = "2";//本票

    /**
     * The rptype condition is added to the event's existing filters, so user and scheme filters
     * still apply on top of it.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("rptype",QCP.equals, ReceivePayTypeEnum.RECEIVEBILL.getValue()));
    }

    /**
     * Checks the current list selection against the operation key before the operation runs. A
     * failing branch shows a notification and sets cancel, which stops the operation. Keys with no
     * case here pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "invalid": // 作废
                if(selectedRows.size() > 1){
                    this.getView().showErrorNotification(new CdmBizResource().getTipInvalidCheck());
                    args.setCancel(true);
                }
                break;
            case "refund": // 退回
                if(selectedRows.size() > 1){
                    this.getView().showErrorNotification(new CdmBizResource().getNobatchReFund());
                    args.setCancel(true);
                }
                else if(!DraftHelper.isRefund(selectedRows.getPrimaryKeyValues(), false)){
                    this.getView().showErrorNotification(new CdmBizResource().getNoReFund());
                    args.setCancel(true);
                }
                break;
            case "billsplitsub": // 分割
                if(selectedRows.size() > 1){
                    this.getView().showErrorNotification(new CdmBizResource().getSplitNumWrong());
                    args.setCancel(true);
                }
                break;
            case"guarantee":
            case"unguarantee":
                // 担保/解除担保
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    args.setCancel(true);
                    break;
                }
                // Collecting into a set drops duplicate keys before they go to the helpers.
                Set<Object> idSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                // A non-empty string from the helper is the message to show, and an empty one
                // means the check passed. The second check runs only when the first passes, so at
                // most one message appears.
                String result = GuaranteeHelper.validatedGuaranteeTrade(idSet, ReceivePayTypeEnum.RECEIVEBILL.getValue(), operateKey);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                    break;
                }
                result = GuaranteeHelper.validatedIsReleaseGuaranteeBill(idSet, operateKey);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * Runs before the platform handles a toolbar click; cancelling the event suppresses the
     * default action. parameterRec is created up front for the two cashier-bill cases, which pass
     * it to DraftHelper.getCasBillId and then show it.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        Object[] cdmRecBillIdArr = selectedRows.getPrimaryKeyValues();
        ListShowParameter parameterRec = new ListShowParameter();
        switch (itemKey){
            case "tblunaudit": // 反审核
                // With no rows selected, a tip is shown and the voucher check is skipped.
                if(selectedRows.size() ==0 ){
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    break;
                }
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).
                        collect(Collectors.toSet());

                 // Only selected bills whose isvoucher is "1" come back. If none match, the click
                 // is not cancelled and the standard unaudit proceeds directly.
                 QFilter idFilter = new QFilter("id",QCP.in, idsSet);
                 QFilter voucherFilter = new QFilter("isvoucher",QCP.equals, "1");
                DynamicObjectCollection cdmRecBillList = QueryServiceHelper.query("cdm_receivablebill",
                        "id,isvoucher,billno", new QFilter[]{idFilter, voucherFilter});
                if (null != cdmRecBillList && cdmRecBillList.size() > 0 ) {
                    Set<String> voucherBillNos = cdmRecBillList.stream()
                            .map(e -> (e.getString("billno"))).collect(Collectors.toSet());
                    logger.info("isVoucher list is:"+voucherBillNos);
                    // The joiner has an empty delimiter, so each bill number is followed by
                    // ";\r\n". For example, B1 and B2 become "B1;\r\nB2;\r\n". The order follows
                    // the unordered set.
                    StringJoiner msg  =  new StringJoiner("");
                    for (String billNo : voucherBillNos) {
                        msg.add(billNo);
                        msg.add(";\r\n");
                    }
                    String billnoStr = msg.toString();
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？",
                                    "ReceivableBillList_1", "tmc-cdm-formplugin", new Object[0]),
                                    billnoStr), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_UNAUDITBILLRECLIST_CALLBACK",
                                    this));
                    // The click is cancelled so that unaudit runs only through confirmCallBack
                    // once the user answers Yes.
                    evt.setCancel(true);
                }
                break;
            case "tbldraftinfoedit":
                // 修改票据信息
                if(selectedRows.size() > 1){
                    this.getView().showTipNotification(new CdmBizResource().getNotMulitSelected());
                    evt.setCancel(true);
                }
                break;
            case "viewcaspaybill":
                // 出纳付款单
                Set<Long> casPayBillIdSetAll = DraftHelper.getCasBillId(cdmRecBillIdArr,"receivebill", "cas_paybill", parameterRec);
                if(EmptyUtil.isEmpty(casPayBillIdSetAll)){
                    this.getView().showTipNotification(ResManager.loadKDString("下游不存在出纳单据。", "PayableApplyBillBatchList_3_1",
                            "tmc-cdm-formplugin", new Object[0]));
                    break;
                }
                this.getView().showForm(parameterRec);
                break;
            case "viewcasrecbill":
                // 出纳收款单
                Set<Long> casRecBillIdSetAll = DraftHelper.getCasBillId(cdmRecBillIdArr,"receivebill", "cas_recbill", parameterRec);
                if(EmptyUtil.isEmpty(casRecBillIdSetAll)){
                    this.getView().showTipNotification(ResManager.loadKDString("下游不存在出纳单据。", "PayableApplyBillBatchList_3_1",
                            "tmc-cdm-formplugin", new Object[0]));
                    break;
                }
                this.getView().showForm(parameterRec);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only this callback id with a Yes answer triggers unaudit; other answers and ids do
        // nothing beyond the superclass handling. beforeDoOperation has no case for "unaudit", so
        // the invoked operation runs without further checks there.
        if ("CONFIRM_UNAUDITBILLRECLIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            //如果选择继续，则调用标准反审核功能
            getView().invokeOperation("unaudit");
        }
    }

    /**
     * Runs after an operation completes. It first collects the selected keys twice: as strings and
     * as raw values for loading and for guarantee parameters. It then reloads the bills to apply
     * the transfer and settlement-type rules before dispatching on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IListView listview = (IListView)this.getView();
        Object focusRowPkId = listview.getFocusRowPkId();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        ArrayList<String> pkValues = new ArrayList<>();
        ArrayList<Object> ids = new ArrayList<>(selectedRows.size());
        for(ListSelectedRow row : selectedRows){
            pkValues.add(row.getPrimaryKeyValue().toString());
            ids.add(row.getPrimaryKeyValue());
        }
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        //所选单据是否均可转让
        Boolean isTransfer = true;
        DynamicObject[] receivableBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,istransfer,draftbilltype,billno", new QFilter[]{new QFilter("id", "in", ids)});
        //获取单据对应的票据种类，判断是否是本票
        for (DynamicObject receivableBill: receivableBills) {
            if (!receivableBill.getBoolean("istransfer")) {
                isTransfer = false;
            }

            // Assumes every loaded bill has a draft bill type set. If one is missing, this line
            // has no object to read from.
            String settlementType = receivableBill.getDynamicObject("draftbilltype").getString("settlementtype");
            if (DRAFT_TYPE_CONSTANT_BENPIAO.equals(settlementType) &&
                    ("discount".equals(operateKey)             // 贴现
                            || "mandator".equals(operateKey)   //托管
                            || "retrieve".equals(operateKey)   //撤回
                            || "billsplitsub".equals(operateKey)) //分割
            ){
                this.getView().showErrorNotification(String.format(new CdmBizResource().getIsDoWhat(),
                        receivableBill.getString("billno")));
                // Returning here ends the whole method, so no follow-up runs for any selected
                // bill. Only the first offending bill is named. For example, discounting bills A
                // (type "2") and B shows an error naming A, and no trade bill is pushed.
                return;//本票不能做该操作
            }
        }
        switch (operateKey) {
            case "modifydata":
                // Opens the focused row, not the whole selection, in a new main tab with custom
                // parameter modifydata set to true. This happens only after a successful
                // operation.
                if (operationResult != null && operationResult.isSuccess()) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setPkId(focusRowPkId);
                    parameter.setFormId("cdm_receivablebill");
                    parameter.getCustomParams().put("modifydata",true);
                    this.getView().showForm(parameter);
                }
                break;
            case "transer" :
                // A single non-transferable bill in the selection blocks the endorsement push for
                // all of them.
                if(!isTransfer){
                    this.getView().showErrorNotification(ResManager.loadKDString("“能否转让”为否的票据不允许进行背书转让操作。",
                            "ReceivableBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
                    return;
                }
                //背书
                transerOperate(operationResult,pkValues,"endorse");
                break;
            case "discount" :
                //贴现
                transerOperate(operationResult,pkValues,"discount");
                break;
            case "pledge" :
                //质押
                transerOperate(operationResult,pkValues,"pledge");
                break;
            case "collect" :
                //托收
                transerOperate(operationResult,pkValues,"collect");
                break;
            case "mandator" :
                //托管
                transerOperate(operationResult,pkValues,"trusteeship");
                break;
            case "refund" :
                //退回
                transerOperate(operationResult,pkValues,"refund");
                break;
            case "retrieve" :
                //撤回
                transerOperate(operationResult,pkValues,"retrieve");
                break;
            case "rlspledge" :
                //解除质押
                transerOperate(operationResult,pkValues,"rlspledge");
                break;
            case "billsplitsub" :
                //分割
                transerOperate(operationResult,pkValues,"billsplit");
                break;
            case "payinterestdeal" :
                //付息
                transerOperate(operationResult,pkValues,"payinterest");
                break;
            case "relationtrackdown":
                //联查下游电子签章交易单
                this.relationTrackDown(operationResult);
                break;
            case "draftinfoupdate":
                //票据信息更新
                if (operationResult != null && operationResult.isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            case"guarantee":
            case"unguarantee":
                // 担保/解除担保
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("biztype", operateKey);
                customParam.put("billIds", ids);
                param.put("customParam", customParam);
                param.put("formId", "cdm_guarantee_discount");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            break;
            case "matchrecbill":
                // 按规则匹配
                List<Long> selectIds = selectedRows.stream()
                        .map(selectedRow -> Long.parseLong(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                QFilter recFilter = new QFilter("id", QCP.in, selectIds);
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno,draftbillno,rectype,company,draftbillstatus", new QFilter[] {recFilter});
                if (EmptyUtil.isNoEmpty(recBills)) {
                    // 强校验-发起过收款认领通知弹框提示获取票据号：票据号1；票据号2；票据号3；发起过收款认领通知，不能操作按规则匹配
                    List<String> draftBillNos = Arrays.stream(recBills).filter(bill -> StringUtils.isNotEmpty(bill.getString("claimnoticebillno"))).map(e -> e.getString("draftbillno")).collect(Collectors.toList());
                    if (draftBillNos.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s已发起过收款认领通知，不能操作按规则匹配", "ReceivableBillList_11", "tmc-cdm-formplugin", new Object[0]), String.join(";", draftBillNos)));
                    }

                    // 强校验-关联收款提示：票据号1；票据号2；票据号3；已关联收款，不能操作按规则匹配
                    List<String> recTypeDraftBillNos = Arrays.stream(recBills).filter(bill -> StringUtils.isNotEmpty(bill.getString("rectype"))).map(e -> e.getString("draftbillno")).collect(Collectors.toList());
                    if (recTypeDraftBillNos.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s已关联收款，不能操作按规则匹配", "ReceivableBillList_12", "tmc-cdm-formplugin", new Object[0]), String.join(";", recTypeDraftBillNos)));
                    }

                    // 业务单据校验：票据状态不在“收款通知认领的允许的票据状态”内的不可操作按规则匹配。提示：票据号1；票据号2；票据号3；票据状态不支持按规则匹配
                    // 根据公司分组
                    Map<Long, List<DynamicObject>> companyMaps = Arrays.stream(recBills).collect(Collectors.groupingBy(bill -> bill.getDynamicObject("company").getLong("id")));
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    for (Map.Entry<Long, List<DynamicObject>> longListEntry : companyMaps.entrySet()) {
                        List<DynamicObject> recBillGroup = longListEntry.getValue();
                        long companyId = longListEntry.getKey();
                        // 根据当前公司查询参数
                        String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");
                        // The allowed-status check is a substring test on the parameter string.
                        // For example, with a parameter of "A,B", status "B" passes and status "C"
                        // fails. A null parameter fails every bill in the group.
                        List<String> allowStatusDraftBillNos = recBillGroup.stream().filter(bill -> noticeClaimAllowStatus == null || !noticeClaimAllowStatus.contains(bill.getString("draftbillstatus"))).map(e -> e.getString("draftbillno")).collect(Collectors.toList());
                        if (allowStatusDraftBillNos.size() > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s票据状态不支持按规则匹配", "ReceivableBillList_13", "tmc-cdm-formplugin", new Object[0]), String.join(";", allowStatusDraftBillNos)));
                        }
                    }
                }
                // 自动匹配并提示记录数、已匹配数和未匹配数
                Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);
                List<String> successCdmRecBills = new ArrayList<>(successCdmRecBillMap.values());
                if (successCdmRecBills.size() > 0) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条记录，已匹配%2$s条，未匹配%3$s条", "ReceivableBillList_4", "tmc-cdm-formplugin", new Object[0]), selectIds.size(), successCdmRecBills.size(), selectIds.size() - successCdmRecBills.size()), "", MessageTypes.Default);
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条记录，已匹配%2$s条，未匹配%3$s条", "ReceivableBillList_4", "tmc-cdm-formplugin", new Object[0]), selectIds.size(), 0, selectIds.size()), "", MessageTypes.Default);
                }
                break;
        }
    }

    /**
     * Acts only when the operation result exists and succeeded. It then invokes pushtradebill with
     * the trade type passed as the tradeType variable of the operate option.
     */
    private void transerOperate(OperationResult operationResult, ArrayList<String> pkValues , String type) {
        if (operationResult != null && operationResult.isSuccess()){
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", type);
            this.getView().invokeOperation("pushtradebill", option);
        }
    }

    /**
     * Acts only when the operation succeeded with at least one key, and uses just the first
     * successful key. It loads electronic-sign deals whose sourceid equals that key and opens the
     * first one read-only in a new main tab.
     */
    private void relationTrackDown(OperationResult opResult){
        if (opResult != null && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
             Object pkValue = opResult.getSuccessPkIds().get(0);
            // 查询下游的电子签章交易单
            QFilter sourceIdFilter = new QFilter("sourceid",QCP.equals,pkValue);
            DynamicObject[] electronicSignDeal = TmcDataServiceHelper.load("cdm_electronic_sign_deal", "id,sourceid",
                    new QFilter[]{sourceIdFilter});
            // Only the first loaded record is checked. A missing or non-positive sourceid is
            // treated the same as finding nothing.
            if(EmptyUtil.isEmpty(electronicSignDeal) || EmptyUtil.isEmpty(electronicSignDeal[0].getLong("sourceid"))
                    || electronicSignDeal[0].getLong("sourceid") <= 0
            ){
                this.getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167",
                        "tmc-cdm-common", new Object[0]));
                return;
            }else {
                // 查到下游的单据。
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setAppId("cdm");
                parameter.setFormId("cdm_electronic_sign_deal");
                parameter.setPkId(electronicSignDeal[0].getLong("id"));
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }
    }

}
