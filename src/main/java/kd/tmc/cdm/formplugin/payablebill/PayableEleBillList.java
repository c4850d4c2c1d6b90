/*
 * Drives the list view of payable electronic bills: confirming bill issue, chaining electronic
 * submission, opening linked electronic payment deals and filling computed amount columns. The
 * "bar_drawbill" button checks the selection against each company's parameter that requires a bill
 * number, then either runs "drawbillsave" directly or asks the user and opens the modal
 * "cdm_confirmdrawbill" form. confirmCallBack opens that form, and closedCallBack writes the
 * returned number and dates onto the selected bills before saving. afterDoOperation refreshes the
 * list, turns "submiteleconfirm" into "submitele", and runs "drawbillsave" after "submit" for
 * qualifying bills. A custom list data provider fills the credit and surety-remaining columns from
 * credit-use and surety records.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @Description: 应付票据-电票单据列表插件
 */
public class PayableEleBillList extends AbstractTmcBillBaseList {

    /**
     * Shared by closedCallBack and the nested list data provider, which is static and so can reach
     * only static members.
     */
    private static final Log logger = LogFactory.getLog(PayableEleBillList.class);

    /**
     * 菜单项
     */
    public static final String BAR_DRAWBILL = "bar_drawbill";

    /**
     * Operation keys after which afterDoOperation refreshes the list, whether or not the operation
     * succeeded.
     */
    private static final String[] needUpdateOpKeyArr = {"submitele", "drawbillsave", "canceldrawbill"};

    /**
     * 担保剩余金额属相名称
     */
    private static final String SURETYREMAINAMOUNT = "suretyremainamount";
    /**
     * 融资授信额度属性名称
     */
    private static final String AMOUNTOFCREDIT = "amountofcredit";


    /**
     * Handles only the "bar_drawbill" item. Its checks run in a fixed order and each failure shows
     * a tip and stops. The order is: the company parameter rule, then every bill's status and
     * transaction status, then the medium of the first bill, which decides between the confirm
     * dialog and a direct save.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals(BAR_DRAWBILL)) {
            // 批量校验所有选中数据的状态和票据交易状态
            // 1.状态必须为已审核
            // 2.票据交易状态为空或交易失败则可以确认出票
            List<Long> selectIds = this.getSelectedIdList();
            // An empty selection returns silently, with no tip.
            if (selectIds.size() == 0) {
                return;
            } else {
                QFilter filterId = new QFilter("id", "in", selectIds);
                QFilter[] filtersId = {filterId};
                // Loads only the fields the checks below read: transaction status, bill status,
                // bill type, company and bill number.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill",
                        "draftbilltranstatus,billstatus,draftbilltype,company,draftbillno",
                        filtersId);
                // 按所属组织的参数判断是否要求录入票据号码
                Set<Boolean> booleanSet = new HashSet<>();
                boolean isNeedShowView = true;
                if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                    // Collects the distinct companies of the selected bills so that the
                    // "ishavedraftbillno" parameter is read once per company rather than once per
                    // bill.
                    Set<Long> companyIdSet = Arrays.stream(dynamicObjects).map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    for (Long companyId : companyIdSet) {
                        // The parameter is cast straight to boolean. Because booleanSet holds only
                        // true and/or false, its size after the loop is 1 or 2.
                        boolean isHaveDraftbillno = (boolean) TmcParameterHelper.getAppParameter(appId, companyId, "ishavedraftbillno");
                        booleanSet.add(isHaveDraftbillno);
                    }
                    //不能跨组织
                    if (booleanSet.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不支持选择多条数据确认出票。", "PayableEleBillList_7", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }
                    // Example: two bills from companies that both have the parameter true give
                    // booleanSet {true} and are rejected at the next check. Two bills from
                    // companies that both have it false go on to the bill-number test.
                    if (booleanSet.size() == 1) {
                        if (booleanSet.contains(true)) {
                            // When a number must be entered, only one bill may be chosen. The
                            // modal form returns a single number, and closedCallBack writes it
                            // onto every selected bill.
                            if (selectIds.size() > 1) {
                                this.getView().showTipNotification(ResManager.loadKDString("不支持选择多条数据确认出票。", "PayableEleBillList_7", "tmc-cdm-formplugin", new Object[0]));
                                return;
                            }
                        } else {
                            //批量确认出票时只能操作已填写票据号码的单据；全部已填写票据号码时不需要弹窗
                            List<DynamicObject> noDraftbillnoList = Arrays.stream(dynamicObjects).filter(e -> EmptyUtil.isEmpty(e.getString("draftbillno"))).collect(Collectors.toList());
                            // With the parameter false, a batch is accepted only when every bill
                            // already has a bill number. One unnumbered bill on its own is still
                            // allowed and goes on to the form.
                            if (EmptyUtil.isNoEmpty(noDraftbillnoList)) {
                                // Example: three bills, one without a number, are rejected. One
                                // bill without a number passes and keeps isNeedShowView true.
                                if (selectIds.size() != 1) {
                                    this.getView().showTipNotification(ResManager.loadKDString("批量确认出票仅支持操作已填写票据号码的单据", "PayableEleBillList_8", "tmc-cdm-formplugin", new Object[0]));
                                    return;
                                }
                            } else {
                                //不需要弹窗直接回传
                                isNeedShowView = false;
                            }
                        }
                    }
                }
                // Every loaded bill must be audited. Its transaction status must be empty or
                // FAILING, so a bill already sent or issued cannot be confirmed again.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String billStatus = dynamicObject.getString("billstatus");
                    String draftTranStatus = dynamicObject.getString("draftbilltranstatus");
                    if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("状态为已审核才能确认出票。", "PayableEleBillList_0", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }
                    if (StringUtils.isNotEmpty(draftTranStatus) && !(DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus))) {
                        this.getView().showTipNotification(ResManager.loadKDString("票据交易状态为空或交易失败时，才能进行确认出票。", "PayableEleBillList_1", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }
                }
                // 票据介质--电票
                DynamicObject draftBillType = dynamicObjects[0].getDynamicObject("draftbilltype");
                // The medium is read from the first bill only, and the choice below applies to the
                // whole selection.
                String billMedium = draftBillType.getString("billmedium");
                // 2--电票
                if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && isNeedShowView) {
                    // Electronic bills that still need input get a Yes/No prompt. The answer comes
                    // back to confirmCallBack under the BAR_DRAWBILL callback id.
                    this.getView().showConfirm(ResManager.loadKDString("电票可以在线出票，是否继续？", "PayableEleBillList_2", "tmc-cdm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BAR_DRAWBILL, this));
                } else {
                    // Paper bills, or electronic bills that are all numbered under a false
                    // parameter, skip the form. Only their primary keys go to "drawbillsave", so
                    // no number or date on them is changed here.
                    Object[] objects = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray();
                    // 直接调用出票操作
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", objects, OperateOption.create());
                    // Shows success and refreshes the list, or shows a failure tip.
                    this.callDrawbillSave(operationResult);
                }
            }

        }
    }

    /**
     * On Yes to the draw prompt, opens the confirm form prefilled from the first selected bill. On
     * Yes to "SUMITELEC_CONFIRM", raised in afterDoOperation, it runs the "submitele" operation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(BAR_DRAWBILL, messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Reloads the current selection with the full entity type, because the form needs the
            // expiry, issue, acceptance dates and bill number, which itemClick did not load.
            List<Long> selectIds = this.getSelectedIdList();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            Date expireDate = (Date) dynamicObjects[0].get("draftbillexpiredate");
            Date issueDate = (Date) dynamicObjects[0].get("issuedate");
            Date acceptdate = (Date) dynamicObjects[0].get("acceptdate");
            String draftBillNo = (String) dynamicObjects[0].get("draftbillno");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cdm_confirmdrawbill");
            formShowParameter.setCustomParam("expireDate", expireDate);
            formShowParameter.setCustomParam("draftBillNo", draftBillNo);
            formShowParameter.setCustomParam("issueDate", issueDate);
            formShowParameter.setCustomParam("acceptdate", acceptdate);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id equals BAR_DRAWBILL so that closedCallBack can tell this form's return
            // apart from other callbacks.
            CloseCallBack callBack = new CloseCallBack(this, "bar_drawbill");
            formShowParameter.setCloseCallBack(callBack);
            this.getView().showForm(formShowParameter);
        } else if ("SUMITELEC_CONFIRM".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            //提交确认 执行提交
            this.getView().invokeOperation("submitele");
        }
    }

    /**
     * Takes the values entered in "cdm_confirmdrawbill" and applies them to every selected bill,
     * then saves through "drawbillsave".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), BAR_DRAWBILL)) {
            // Null return data means the form was closed without confirming, so nothing is
            // changed.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            List<Long> selectIds = this.getSelectedIdList();

            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            // The form returns a map with the keys "draftbillno", "drawdate" and "acceptdate". The
            // draw date becomes the bill's issue date.
            Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            String draftBillNo = (String) returnData.get("draftbillno");
            Date drawDate = (Date) returnData.get("drawdate");
            Date acceptdate = (Date) returnData.get("acceptdate");
            // Each selected bill gets the same number and dates and is marked with the SUCCESS
            // transaction status.
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("draftbillno", draftBillNo);
                dynamicObject.set("issuedate", drawDate);
                dynamicObject.set("acceptdate", acceptdate);
                dynamicObject.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                // Must run after "issuedate" is set, because the default expiry is derived from
                // the new issue date.
                issuedateChange(dynamicObject);
            }
            OperateOption operateOption = OperateOption.create();
            // Passes the "ischekrepeat" flag as an operation variable so that the save operation
            // can read it.
            operateOption.setVariableValue("ischekrepeat", "true");
            logger.info("is set param");
            // Passes the modified objects rather than their keys, so the values set above are what
            // "drawbillsave" receives.
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", dynamicObjects, operateOption);
            this.callDrawbillSave(operationResult);
        }
    }


    /**
     * 调用出票保存操作
     *
     * @param operationResult 出票保存操作结果
     */
    private void callDrawbillSave(OperationResult operationResult) {
        // A null result is treated the same as a failed one.
        if (EmptyUtil.isNoEmpty(operationResult) && operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("确认出票成功。", "PayableEleBillList_3", "tmc-cdm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("确认出票失败。", "PayableEleBillList_4", "tmc-cdm-formplugin", new Object[0]));
        }
    }

    /**
     * Post-processing keyed by operation: refreshes, chains "submiteleconfirm" into "submitele",
     * opens the linked electronic payment deal, and triggers "drawbillsave" after "submit". The
     * branches are independent ifs, so each checks only its own key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        //提交成功后刷新列表
        if ("submitele".equals(operateKey) && opResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // A successful "submitele" matches both this check and the one above it, so it triggers
        // two refreshes.
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            // 处理界面返回后刷新列表
            this.getView().invokeOperation("refresh");
        }
        //提交确认成功后  弹确认框  是否继续
        if ("submiteleconfirm".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {

            // Reloads only the bills for which "submiteleconfirm" succeeded, to inspect their bill
            // numbers.
            List<Object> ids = opResult.getSuccessPkIds();
            DynamicObject[] payBills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payablebill"));
            //票号不为空  或者基准票据不为空时 弹出提示框
            boolean billNoIsNotNull = Arrays.stream(payBills)
                    .anyMatch(payableBill -> !EmptyUtil.isEmpty(payableBill.getString("draftbillno")) || !EmptyUtil.isEmpty(payableBill.getString("basedraftbillno")));
            // If any bill has a bill number or a base bill number, the user is warned that
            // submitting will clear it. The answer is routed to confirmCallBack under
            // "SUMITELEC_CONFIRM". Otherwise "submitele" runs at once.
            if (billNoIsNotNull) {
                this.getView().showConfirm(
                        ResManager.loadKDString("提交电票后，将清空已填写的票据号码，是否继续？", "PayableBillSubmitEleValidator_6", "tmc-cdm-business", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("SUMITELEC_CONFIRM", this));
            } else {
                this.getView().invokeOperation("submitele");
            }
        }

        //电票交易状态查询 关联电票交易单
        if ("relationtrackdown".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
            // Only the first successful key is followed, even when the operation covered several
            // bills.
            Object pkValue = args.getOperationResult().getSuccessPkIds().get(0);
            QFilter qFilter = new QFilter("sourceid", "=", pkValue);
            // Finds deals whose "sourceid" is the bill id. When several exist, the first one
            // loaded is opened read-only in a new main tab.
            DynamicObject[] electronicPayDeals = TmcDataServiceHelper.load("cdm_electronic_pay_deal", "id,sourceid", qFilter.toArray());
            if (!EmptyUtil.isEmpty(electronicPayDeals)) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setAppId("cdm");
                parameter.setFormId("cdm_electronic_pay_deal");
                parameter.setPkId(electronicPayDeals[0].getLong("id"));
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common", new Object[0]));
            }
        }

        // 提交操作--触发确认出票操作
        if ("submit".equals(operateKey) && opResult.isSuccess()) {

            // Uses the current list selection, not the operation's successful keys, so bills that
            // failed to submit are also reloaded.
            List<Long> selectIds = this.getSelectedIdList();

            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            List<DynamicObject> needCallDrawSaveList = new ArrayList<>(6);
            //过滤出需要执行出票保存的单据集合
            for (DynamicObject payBill : dynamicObjects) {
                // A bill qualifies only with all three: a non-zero source bill id, source equal to
                // the CAS value, and a bill type that DraftHelper.isPromissory accepts.
                if (!EmptyUtil.isEmpty(payBill.getLong("sourcebillid")) && SourceEnum.CAS.getValue().equals(payBill.getString("source")) && DraftHelper.isPromissory(payBill.getDynamicObject("draftbilltype"))) {
                    needCallDrawSaveList.add(payBill);
                }
            }
            // 触发确认出票操作
            if (EmptyUtil.isNoEmpty(needCallDrawSaveList)) {
                // Runs the save on the qualifying bills only. A failure shows a message, and
                // success refreshes the list.
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave",
                        "cdm_payablebill",
                        needCallDrawSaveList.toArray(new DynamicObject[0]),
                        OperateOption.create());
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("确认出票失败。", "PayableBillEdit_4", "tmc-cdm-formplugin", new Object[0]));
                }

            }
        }
    }

    /**
     * 出票日期变动带出汇票到期日
     *
     * @param payBillDy 列表选择的单据
     */
    private void issuedateChange(DynamicObject payBillDy) {
        // The default expiry is computed from the bill type and the current issue date, and is
        // null when it cannot be computed.
        Date draftBillExpireDate = getDraftBillDefaultExpireDate(payBillDy);
        Date date = payBillDy.getDate("draftbillexpiredate");
        // Sets the default when no expiry exists, or when the existing one is later than the
        // default. An earlier, user-chosen expiry is kept. Example: with a default of June 30, an
        // expiry of July 15 becomes June 30, while June 10 stays.
        if ((date == null && draftBillExpireDate != null) ||
                (draftBillExpireDate != null && date != null && date.after(draftBillExpireDate))) {
            payBillDy.set("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * 根据票据类型默认信息带出汇票到期日
     *
     * @param payBillDy 列表选择的单据
     */
    private Date getDraftBillDefaultExpireDate(DynamicObject payBillDy) {
        // Returns null when the bill has no bill type, when the issue date is null, or when the
        // type's "defaultunit" is neither the month value nor the day value.
        DynamicObject draftbilltypeDO = payBillDy.getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            // "defaulttime" is the validity count and "defaultunit" says whether it counts months
            // or days.
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = payBillDy.getDate("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                // 选择月
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                // 月份运算后日号与出票日不一致时，回退到上月月底
                if (draftbillexpiredate.getDate()!=issuedate.getDate()) {
                    // When the day of month changed after adding months, the code steps back by
                    // the result's day-of-month count, which lands on the last day of the previous
                    // month. Example: a result on the 3rd goes back 3 days to the month end before
                    // it.
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                // 选择天
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    /**
     * Replaces the default provider so that every page of list data passes through
     * GetListDataProvider.getData.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new GetListDataProvider());
    }

    /**
     * 列表Data统一填充
     */
    static class GetListDataProvider extends ListDataProvider {
        /**
         * Post-processes each page: detects which computed columns the list has, queries credit
         * uses and surety bills only for those columns, and then writes one amount per row.
         */
        @Override
        public DynamicObjectCollection getData(int startRow, int pageSize) {

            DynamicObjectCollection rows = super.getData(startRow, pageSize);
            // 还未查出数据直接返回
            if (rows.isEmpty()) {
                return rows;
            }
            List<Object> ids = new ArrayList<>(rows.size());

            boolean isContainSurety = false;
            boolean isContainCredit = false;

            // The first row's type stands for the whole page, because all rows of a page share the
            // list's column set.
            DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
            if (properties.containsKey(SURETYREMAINAMOUNT)) {
                isContainSurety = true;
            }

            if (properties.containsKey(AMOUNTOFCREDIT)) {
                isContainCredit = true;
            } 
            
            logger.info("isContainSurety is:"+isContainSurety+",isContainCredit:"+isContainCredit);
            
            // With neither column present, no queries run and rows are returned unchanged.
            if (!isContainSurety && !isContainCredit) {
                return rows;
            }
            rows.forEach(row -> ids.add(row.getLong("id")));

            if (ids.size() == 0) {
                return rows;
            }

            Map<Long, List<DynamicObject>> draftIdAndCreditMap = new HashMap<>(8);
            Map<Long, List<DynamicObject>> draftIdAndSuretyMap = new HashMap<>(8);

            // Only bills whose "rptype" is "paybill" are matched. Rows of any other type find no
            // credit or surety record and get zero below.
            if (isContainCredit || isContainSurety) {
                // 查出所有列表付款单信息--用于匹配授信和担保额度信息
                DynamicObjectCollection payDraftList = QueryServiceHelper.query("cdm_payablebill",
                        "id,creditlimit,paybilltype,source,sourcebillid",
                        new QFilter[]{
                                new QFilter("id", "in", ids),
                                new QFilter("rptype", "=", "paybill")
                        });


                // Credit amounts apply only to bills with a non-zero "creditlimit". Their credit
                // uses are queried by source bill id, unreleased and in status "C".
                if (isContainCredit) {
                    //核算额度为sourcebillid对应 + billstatus为审核态 + isrelease为未释放的额度
                    Set<Long> hasCreditPayDraftIdSet = payDraftList.stream().
                            filter(e -> EmptyUtil.isNoEmpty(e.getLong("creditlimit"))).
                            map(x -> x.getLong("id")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(hasCreditPayDraftIdSet)) {

                        QFilter sourceQFilter = new QFilter("sourcebillid", "in", hasCreditPayDraftIdSet);
                        QFilter isreleaseQFilter = new QFilter("isrelease", "=", "0");
                        QFilter statusQFilter = new QFilter("billstatus", "=", "C");
                        DynamicObjectCollection creditUses = QueryServiceHelper.query(
                                "cfm_credituse",
                                "sourcebillentryid,sourcebillid, realamt",
                                new QFilter[]{sourceQFilter, isreleaseQFilter, statusQFilter});

                        // Groups the credit uses by source bill id, which is the payable bill id,
                        // so each row looks up its own list.
                        if (EmptyUtil.isNoEmpty(creditUses)) {
                            // 按sourcebillid分组
                            draftIdAndCreditMap = creditUses.stream().collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
                        }

                        if (EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0) {
                            // 筛选出来源为apply且未匹配授信的数据
                            final Map<Long, List<DynamicObject>> finalDraftIdAndCreditMap = draftIdAndCreditMap;
                            List<DynamicObject> fromApplyPayBills = payDraftList.stream()
                                    .filter(e -> !finalDraftIdAndCreditMap.containsKey(e.getLong("sourcebillid"))
                                            && "apply".equals(e.getString("source"))).collect(Collectors.toList());
                            // 按付款申请单id归集付款单id
                            Map<Long, Set<Long>> applyIdAndDraftIdMap = new HashMap<>(8);
                            if (EmptyUtil.isNoEmpty(fromApplyPayBills)) {
                                for (DynamicObject fromApplyPayBill : fromApplyPayBills) {
                                    long applyId = fromApplyPayBill.getLong("sourcebillid");
                                    long id = fromApplyPayBill.getLong("id");
                                    if (applyIdAndDraftIdMap.containsKey(applyId)) {
                                        applyIdAndDraftIdMap.get(applyId).add(id);
                                    } else {
                                        Set<Long> draftIdSet = new HashSet<>(8);
                                        draftIdSet.add(id);
                                        applyIdAndDraftIdMap.put(applyId, draftIdSet);
                                    }
                                }
                            }
                        }
                    }
                }

                // Surety amounts apply only to bills whose "paybilltype" text contains
                // "guarantee".
                if (isContainSurety) {
                    // 需要担保情况--查询有担保类型的付款单id
                    Set<Long> hasSuretyPayDraftIdSet = payDraftList.stream().
                            filter(e -> EmptyUtil.isNoEmpty(e.getString("paybilltype")) && e.getString("paybilltype").contains("guarantee")).
                            map(x -> x.getLong("id")).collect(Collectors.toSet());

                    // Surety bills are matched through their entry rows' "debtbillid". A surety
                    // bill whose entries name several of the selected bills appears once under
                    // each of those ids.
                    if (EmptyUtil.isNoEmpty(hasSuretyPayDraftIdSet)) {
                        // 添加担保过滤器
                        QFilter sourceQFilter = new QFilter("entry.debtbillid", "in", hasSuretyPayDraftIdSet);
                        DynamicObjectCollection suretybills = QueryServiceHelper.query("fbd_suretybill",
                                "entry.debtbillid,surplusamount,id", new QFilter[]{sourceQFilter});
                        if (EmptyUtil.isNoEmpty(suretybills)) {
                            // 按entry.debtbillid分组
                            draftIdAndSuretyMap = suretybills.stream().collect(Collectors.groupingBy(e -> e.getLong("entry.debtbillid")));
                        }
                    }
                }
            }

            // 根据付款单信息设置表达式字段的值
            // Each row gets a value in every column that is present, taking the first matched
            // record's amount or zero, so no computed cell is left empty.
            for (DynamicObject row : rows) {
                // The row id is the payable bill id that both maps are keyed by.
                long draftBillId = row.getLong("id");
                // 给融资授信字段赋值---当该付款单关联授信信息时则进行设置
                if (isContainCredit && EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0
                        && EmptyUtil.isNoEmpty(draftIdAndCreditMap.get(draftBillId))) {
                    List<DynamicObject> creditDyList = draftIdAndCreditMap.get(draftBillId);
                    DynamicObject creditDy = creditDyList.get(0);
                    // The credit column shows the "realamt" of that first credit use. For example,
                    // uses of 100 and 50 under one bill show 100, not 150.
                    BigDecimal realamt = creditDy.getBigDecimal("realamt");
                    row.set(AMOUNTOFCREDIT, realamt);
                } else if (isContainCredit) {
                    row.set(AMOUNTOFCREDIT, BigDecimal.ZERO);
                }

                // 给担保剩余金额字段赋值--当该付款单关联担保信息时则进行设置
                if (isContainSurety && EmptyUtil.isNoEmpty(draftIdAndSuretyMap) && draftIdAndSuretyMap.size() > 0
                        && EmptyUtil.isNoEmpty(draftIdAndSuretyMap.get(draftBillId))) {
                    List<DynamicObject> suretyDyList = draftIdAndSuretyMap.get(draftBillId);
                    DynamicObject suretyDy = suretyDyList.get(0);
                    // The surety column shows "surplusamount" from the first matched surety bill,
                    // with no sum across several surety bills.
                    BigDecimal surplusamount = suretyDy.getBigDecimal("surplusamount");
                    row.set(SURETYREMAINAMOUNT, surplusamount);
                } else if (isContainSurety) {
                    row.set(SURETYREMAINAMOUNT, BigDecimal.ZERO);
                }
            }

            // The same collection is returned, now holding the values set on its rows.
            return rows;
        }
    }
}
