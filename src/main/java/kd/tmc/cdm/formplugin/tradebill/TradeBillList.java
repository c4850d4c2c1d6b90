/*
 * Handles toolbar clicks and operations on the draft trade bill list (cdm_drafttradebill). Before
 * unaudit it warns about bills that already have vouchers. The "bar_drawbill" click checks each
 * bill's transaction status and collects endorse bills whose finish date may be edited. It then
 * either opens the modal cdm_bizfinishdate form or runs drawbillsave at once. When that form
 * closes, closedCallBack writes the returned date into the eligible bills, saves them and runs
 * drawbillsave. Before submit, discount bills are checked and one confirm is shown;
 * confirmCallBack reruns the cancelled operation after clearing the confirm flag, so
 * beforeDoOperation lets it through.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 票据交易列表插件
 */
public class TradeBillList extends AbstractTmcBillBaseList {
    private static Log logger = LogFactory.getLog(TradeBillList.class);
    /**
     * While true, beforeDoOperation runs its submit checks. It is set to false when the combined
     * submit confirm is shown, and when a submit, save or discount confirm is answered Yes. Only
     * this initializer sets it to true, so once it is cleared, this plugin instance skips the
     * checks from then on.
     */
    private boolean confirm = true;
    /**
     * Operation keys after which afterDoOperation refreshes the list. drawbillsave is among them,
     * so the run started by callDraftSave also ends with a refresh.
     */
    private static final String[] needUpdateOpKeyArr = new String[]{"submitele", "drawbillsave", "canceldrawbill", "syncebstatus"};

    /**
     * Refreshes the list after the operations in needUpdateOpKeyArr. For a successful
     * "relationtrackdown" it finds the electronic receipt processing bills linked to the trade
     * bill's draft bills and passes them to the tracking view.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            // 更新页面数据
            this.getView().invokeOperation("refresh");
        }
        // Only the first successful primary key is tracked, so with several bills selected only
        // one bill's links are shown.
        if ("relationtrackdown".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            // 下查关联的电票收票处理单
            Object pkValue = args.getOperationResult().getSuccessPkIds().get(0);
            // Only id, sourceid and the entry draft bill are loaded, which is all that the lookup
            // below reads.
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(pkValue,
                    "cdm_drafttradebill", "id,sourceid,entrys.draftbill");
            List<Long> idList = new ArrayList<>(8);
            if (tradeBill != null) {
                DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                for (DynamicObject dynamicObject : entrys) {
                    idList.add(dynamicObject.getDynamicObject("draftbill").getLong("id"));
                }
            }
            // Receipt processing bills are matched by their sourceid against the draft bill ids
            // from the entries, not against the trade bill id. If the trade bill did not load,
            // idList stays empty.
            QFilter sourceIdFilter = new QFilter("sourceid", "in", idList);
            DynamicObject[] receivableBill = TmcDataServiceHelper.load("cdm_electronic_rec_deal",
                    "id,sourceid",
                    new QFilter[]{sourceIdFilter});
            List<Long> ids = new ArrayList<>(8);
            for (DynamicObject dynamicObject : receivableBill) {
                ids.add(dynamicObject.getLong("id"));
            }
            List<Tuple<String, List<Long>>> tuples = new ArrayList<>();
            // A tuple is added only when at least one receipt processing bill matched; otherwise
            // showTrackParameter gets an empty list.
            if (!EmptyUtil.isEmpty(ids)) {
                tuples.add(new Tuple<>("cdm_electronic_rec_deal", ids));
            }
            TmcBotpHelper.showTrackParameter(tuples, this.getView());
        }
    }

    /**
     * Checks the selection before three toolbar items run: tblunaudit, bar_drawbill and
     * bar_drawfail. Other item keys pass through unchanged.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblunaudit":
                // With nothing selected, only a tip is shown and the click is not cancelled.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                } else {
                    // Collecting into a set drops duplicate primary keys before they go into the
                    // "in" filter.
                    Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                    QFilter idFilter = new QFilter("id", "in", idsSet);
                    QFilter voucherFilter = new QFilter("isvoucher", "=", "1");
                    DynamicObjectCollection tradeBillList = QueryServiceHelper.query("cdm_drafttradebill",
                            "id,isvoucher,billno",
                            new QFilter[]{idFilter, voucherFilter});
                    // If none of the selected bills has isvoucher = "1", the click goes on to
                    // unaudit without a prompt.
                    if (null != tradeBillList && tradeBillList.size() > 0) {
                        Set<String> billNos = tradeBillList.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
                        logger.info("isVoucher list is:" + billNos);
                        // The joiner has an empty delimiter, so each bill number carries its own
                        // suffix: bills B1 and B2 give "B1;\r\nB2;\r\n". The order follows the set
                        // and is not defined.
                        StringJoiner msg = new StringJoiner("");
                        for (String billNo : billNos) {
                            msg.add(billNo);
                            msg.add(";\r\n");
                        }
                        String billnoStr = msg.toString();
                        this.getView().showConfirm(
                                String.format(
                                        ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？", "TradeBillList_2", "tmc-cdm-formplugin", new Object[0]
                                        ), billnoStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_UNAUDITBILLTRADELIST_CALLBACK", this));
                        // The click is cancelled here; the unaudit runs only from confirmCallBack
                        // when the user answers Yes.
                        evt.setCancel(true);
                    }
                }
                break;
            case "bar_drawbill":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                } else {
                    Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                    QFilter idFilter = new QFilter("id", "in", idsSet);
                    DynamicObject[] tradeBillList = BusinessDataServiceHelper.load("cdm_drafttradebill",
                            "id,company,bizdate,electag,drafttype,bizfinishdate,tradetype,source,draftbilltranstatus,billno",
                            new QFilter[]{idFilter});
                    Set<Long> willUpdateSet = new HashSet<>();
                    Set<Date> dateSet = new HashSet<>();
                    for (DynamicObject tradeBill : tradeBillList) {
                        String draftbilltranstatus = tradeBill.getString("draftbilltranstatus");
                        // The first bill whose draftbilltranstatus equals "success" stops the
                        // whole click with a tip naming that bill. Sets filled for earlier bills
                        // are then dropped.
                        if (EmptyUtil.isNoEmpty(draftbilltranstatus) && "success".equals(draftbilltranstatus)) {
                            this.getView().showTipNotification(
                                    String.format(
                                            ResManager.loadKDString("单据 %s:票据交易状态为空或交易失败才允许确认完成",
                                                    "TradeBillDrawBillValidator_9", "tmc-cdm-formplugin", new Object[0]),
                                            tradeBill.getString("billno")
                                    ));
                            evt.setCancel(true);
                            return;
                        }
                        String tradetype = tradeBill.getString("tradetype");
                        // Only endorse bills can be collected. Other trade types neither block the
                        // click nor open the finish date form.
                        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                            String appId = AppMetadataCache.getAppInfo("cdm").getId();
                            // Both app parameters are read per bill for that bill's company, so
                            // bills from different companies can get different results.
                            boolean isAllowmodifydate = (Boolean) TmcParameterHelper.getAppParameter(appId,
                                    tradeBill.getDynamicObject("company").getLong("id"), "isallowmodifydate");
                            boolean isElect = Objects.equals(tradeBill.getDynamicObject("drafttype").get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
                            boolean isElectTag = tradeBill.getBoolean("electag");
                            boolean issucwriteback = (Boolean) TmcParameterHelper.getAppParameter(appId,
                                    tradeBill.getDynamicObject("company").getLong("id"), "issucwriteback");
                            boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(tradeBill.getString("source"));
                            // A bill is skipped if it is electronic with electag set, if either
                            // company parameter is off, or if its source is "cdm-draftallocate".
                            // closedCallBack applies the same rule.
                            if ((isElect && isElectTag) || !isAllowmodifydate || !issucwriteback || isDraftallocate) {
                                continue;
                            }
                            willUpdateSet.add(tradeBill.getLong("id"));
                            dateSet.add(tradeBill.getDate("bizdate"));
                        }
                    }
                    // If no bill qualifies, drawbillsave runs at once. Otherwise the finish date
                    // form opens, and drawbillsave runs later from closedCallBack.
                    if (!EmptyUtil.isNoEmpty(willUpdateSet)) {
                        logger.info("willUpdateSet is null");
                        this.callDraftSave();
                    } else {
                        this.fillBizFinishDate(dateSet, willUpdateSet);
                    }
                }
                break;
            case "bar_drawfail":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                } else {
                    // Runs drawbillfail on the current selection. A failure is only logged;
                    // nothing is shown to the user here.
                    OperationResult operationResult = this.getView().invokeOperation("drawbillfail", OperateOption.create());
                    if (!operationResult.isSuccess()) {
                        logger.info("edit operationResult.getMessage:" + operationResult.getMessage());
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Each callback id is acted on only when the result is Yes. Unaudit is reissued without
     * touching confirm, because beforeDoOperation only checks submit. Submit and save clear
     * confirm first, so the reissued operation is not held up by the same prompts again.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("CONFIRM_UNAUDITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("unaudit");
        }
        if ("CONFIRM_SUBMITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("submit");
        }
        if ("CONFIRM_SAVEDISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("save");
        }
        if ("CONFIRM_SUBMIT_DISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("submit");
        }
    }

    /**
     * Opens cdm_bizfinishdate as a modal with the close callback id that closedCallBack listens
     * for. A default bizdate is passed only when all collected bills share one business date. For
     * example, two bills dated the same day give a set of size 1 and prefill that date; two
     * different dates give no default.
     */
    private void fillBizFinishDate(Set<Date> dateSet, Set<Long> willUpdateSet) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cdm_bizfinishdate");
        para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
        if (EmptyUtil.isNoEmpty(dateSet) && dateSet.size() == 1) {
            List<Date> dateList = new ArrayList<>(dateSet);
            para.setCustomParam("bizdate", dateList.get(0));
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }

    /**
     * Acts only on the cdm_bizfinishdate close. A null return, as when the form is closed without
     * data, skips both the save and drawbillsave.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equals("cdm_bizfinishdate_back", actionId)) {
            ParamMap dataMap = (ParamMap) returnData;
            if (dataMap != null) {
                IListView listview = (IListView) this.getView();
                // The selection is read again when the form closes, and eligibility is worked out
                // again with the same rule as the bar_drawbill click.
                ListSelectedRowCollection selectedRows = listview.getSelectedRows();
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", idsSet);
                DynamicObject[] tradeBillList = BusinessDataServiceHelper.load("cdm_drafttradebill",
                        "id,company,bizdate,electag,drafttype,bizfinishdate,tradetype,source",
                        new QFilter[]{idFilter});
                // finishdate is cast to Date, so the form must return a Date or null under that
                // key. A null is written as-is into the eligible bills.
                Date finishDate = (Date) dataMap.get("finishdate");
                for (DynamicObject cdmBill : tradeBillList) {
                    String tradetype = cdmBill.getString("tradetype");
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        boolean isAllowmodifydate = (Boolean) TmcParameterHelper.getAppParameter(appId,
                                cdmBill.getDynamicObject("company").getLong("id"), "isallowmodifydate");
                        boolean isElect = Objects.equals(cdmBill.getDynamicObject("drafttype").get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
                        boolean isElectTag = cdmBill.getBoolean("electag");
                        boolean issucwriteback = (Boolean) TmcParameterHelper.getAppParameter(appId,
                                cdmBill.getDynamicObject("company").getLong("id"), "issucwriteback");
                        boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(cdmBill.getString("source"));
                        if ((isElect && isElectTag) || !isAllowmodifydate || !issucwriteback || isDraftallocate) {
                            continue;
                        }
                        cdmBill.set("bizfinishdate", finishDate);
                    }
                }
                // All loaded bills are saved, including those left unchanged, inside a new
                // transaction from TX.requiresNew that is scoped to this try block. This save
                // finishes before drawbillsave is invoked below.
                try (TXHandle tx = TX.requiresNew()) {
                    TmcDataServiceHelper.save(tradeBillList);
                }
            }
            if (dataMap != null) {
                logger.info("list closedCallBack");
                this.callDraftSave();
            }
        }
    }

    /**
     * Runs drawbillsave on the list selection. A failure is only logged, and the list refresh
     * comes from afterDoOperation.
     */
    private void callDraftSave() {
        OperationResult operationResult = this.getView().invokeOperation("drawbillsave", OperateOption.create());
        if (!operationResult.isSuccess()) {
            logger.info("list operationResult.getMessage:" + operationResult.getMessage());
        }
    }

    /**
     * Holds up submit when discount bills need user confirmation. Every selected bill is loaded in
     * full whatever the operation, but only "submit" uses them. When the confirm flag is already
     * cleared, nothing is checked.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!this.confirm) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] pkArr = selectedRows.getPrimaryKeyValues();
        Set<Object> companyIds = new HashSet<>();
        StringJoiner msg = new StringJoiner("");
        StringJoiner msgStr = new StringJoiner("");
        StringJoiner allMsg = new StringJoiner("");
        DynamicObject[] drafttradebills = BusinessDataServiceHelper.load(pkArr, MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
        if ("submit".equals(opKey)) {
            for (DynamicObject drafttradebill : drafttradebills) {
                // The first pass collects the companies of discount bills only. This gives
                // isInElecticdirconset a single batch lookup instead of one query per bill.
                if (this.isDiscountBill(drafttradebill)) {
                    companyIds.add(drafttradebill.getDynamicObject("company").getPkValue());
                }
            }

            ArrayList<Long> inElecticdirconset = this.isInElecticdirconset(companyIds.toArray(new Object[0]));

            for (DynamicObject drafttradebill : drafttradebills) {
                String busicontractno = drafttradebill.getString("busicontractno");
                Long company = drafttradebill.getDynamicObject("company").getLong("id");
                DynamicObject draftType = drafttradebill.getDynamicObject("drafttype");
                if (this.isDiscountBill(drafttradebill)) {
                    DynamicObject reBody = drafttradebill.getDynamicObject("recbody");
                    String number = null;
                    String billMedium = draftType.getString("billmedium");
                    if (!ObjectUtils.isEmpty(reBody)) {
                        DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(bank_cate)) {
                            number = bank_cate.getString("number");
                        }
                    }
                    // A discount bill is listed for the contract-number prompt only if all of
                    // these hold: its busicontractno is empty, its receiving body's bank category
                    // number is "BC-0032", its medium is electric, and its company has a matching
                    // direct-connection setting.
                    if (StringUtils.isEmpty(busicontractno) && number != null && number.equals("BC-0032") &&
                            BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && (inElecticdirconset.contains(company))) {
                        msg.add(drafttradebill.getString("billno"));
                        msg.add(";\r\n");
                    } else {
                        // Otherwise the bill is listed for the interest prompt when the helper
                        // returns false.
                        boolean isNeedConfirm = TradeBillAmountHelper.notConfirmDisounctInterest(drafttradebill);
                        if (!isNeedConfirm) {
                            msgStr.add(drafttradebill.getString("billno"));
                            msgStr.add(";\r\n");
                        }
                    }
                    boolean iseditdiscountentry = drafttradebill.getBoolean("iseditdiscountentry");
                    DynamicObjectCollection entry = drafttradebill.getDynamicObjectCollection("entrys");
                    // The first discount bill with more than one entry and the edit switch off shows
                    // the confirm, once, and cancels the submit. This can happen in the same pass as
                    // the combined message below.
                    if (EmptyUtil.isNoEmpty(entry) && entry.size() > 1 && !iseditdiscountentry && !args.isCancel()) {
                        this.getView().showConfirm(ResManager.loadKDString("打开编辑利息明细开关才能完成提交电票在线贴现，是否继续？",
                                        "TradeBillTplEdit_36", "tmc-cdm-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMIT_DISCOUNT_CALLBACK", this));
                        args.setCancel(true);
                    }
                }
            }

            String billnoStr = msg.toString();
            String billSaveStr = msgStr.toString();
            // Both lists can be non-empty, and their messages are joined without a separator into
            // one confirm text.
            if (billnoStr != null && billnoStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？", "TradeBillList_1", "tmc-cdm-formplugin", new Object[0]), billnoStr));
            }

            if (billSaveStr != null && billSaveStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)实付贴现利息与贴现试算结果不一致，是否继续？", "TradeBillList_1_1", "tmc-cdm-formplugin", new Object[0]), billSaveStr));
            }

            String allMsgStr = allMsg.toString();
            if (allMsgStr != null && allMsgStr.length() > 0) {
                this.getView().showConfirm(allMsgStr, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("CONFIRM_SUBMITBILLTRADELIST_CALLBACK", this));
                // confirm is cleared before the user answers, so a later submit skips these checks
                // even if this prompt is cancelled. On Yes, confirmCallBack reissues the submit.
                confirm = false;
                args.setCancel(true);
            }
        }

    }

    /**
     * A null trade type counts as not a discount.
     */
    private boolean isDiscountBill(DynamicObject drafttradebill) {
        String tradeType = drafttradebill.getString("tradetype");
        return tradeType != null && tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue());
    }

    /**
     * Returns the ids of the given companies that have a cdm_electicdirconset row with the fixed
     * directconnchannel value. A company with several such rows appears more than once, which does
     * not change the contains check in beforeDoOperation.
     */
    private ArrayList<Long> isInElecticdirconset(Object[] company) {
        List<Long> ishave = new ArrayList<>(8);
        QFilter orgFilter = new QFilter("company", "in", company);
        orgFilter.and("directconnchannel", "=", 544782186595789012L);
        DynamicObject[] electricDirects = BusinessDataServiceHelper.load("cdm_electicdirconset",
                "defaultaccount,company",
                orgFilter.toArray());
        // Both branches return the same list, so when no row matches, the caller gets an empty
        // list and not null.
        if (electricDirects != null && electricDirects.length >= 1) {
            for (DynamicObject electricDirect : electricDirects) {
                ishave.add(electricDirect.getDynamicObject("company").getLong("id"));
            }
            return (ArrayList) ishave;
        } else {
            return (ArrayList) ishave;
        }
    }

}
