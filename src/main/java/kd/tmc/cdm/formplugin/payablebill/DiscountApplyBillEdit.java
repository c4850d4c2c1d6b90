/*
 * Drives the edit form of a draft discount application: picking received drafts into the "entrys"
 * rows, keeping the header total, estimated interest and discount amount in step as fields change,
 * choosing exactly one "inquiryentrys" quote whose values feed the header, and occupying a credit
 * limit through an F7 picker. Model writes made here fire propertyChanged again, so many branches
 * chain: for example a service charge edit sets bankcharge, which in turn recomputes the discount
 * amount. Two pieces of state are shared across handlers: the page cache key "selectedDraft",
 * which holds a JSON list of draft ids, and the skipPropChange flag. Operations are gated in
 * beforeDoOperation, and pickers are opened in afterDoOperation or the F7 listener. Their results
 * arrive in closedCallBack, which fills rows or sets the credit limit.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class DiscountApplyBillEdit extends AbstractTmcBillEdit implements RowClickEventListener {

    /**
     * Lower bound for an edited sub-package amount; the draft's own amount is the upper bound,
     * both inclusive, so a draft of 1000 accepts anything from 0.01 to 1000.
     */
    private static final BigDecimal STANDARD_AMOUNT = new BigDecimal("0.01");
    // 回滚子票包金额时跳过由此触发的值改变事件
    private boolean skipPropChange;

    /**
     * Used only to record the message of a failed entry invalidation.
     */
    private static Log logger = LogFactory.getLog(DiscountApplyBillEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 询价明细行点击事件
        EntryGrid entryGrid = this.getView().getControl("inquiryentrys");
        entryGrid.addRowClickListener(this);
        this.addClickListeners("creditlimited");
        creditlimitClick();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        int size = entrys.size();
        List<Object> draftBillIds = new ArrayList<>(size);
        for(int i = 0 ; i < size ;i++){
            boolean isinvalid = entrys.get(i).getBoolean("isinvalid");
            if (!isinvalid){
                DynamicObject draftBill = entrys.get(i).getDynamicObject("draftbill");
                BigDecimal billAmt = entrys.get(i).getBigDecimal("billamt");
                if(EmptyUtil.isEmpty(billAmt)){
                    this.getModel().setValue("billamt",draftBill.getBigDecimal("amount"),i);
                }
                draftBillIds.add(draftBill.getPkValue());
            }
        }
        this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
        DynamicObject creditlimit = this.getModel().getDataEntity().getDynamicObject("creditlimited");
        if (EmptyUtil.isNoEmpty(creditlimit)) {
            long billId = this.getModel().getDataEntity().getLong("id");
            // 获取实占授信额度和实占授信币别
            loadCreditUse(billId);
        }
    }

    /**
     * Loads the credit occupation records whose sourcebillid is this bill and whose isrelease is
     * "0". Only the first returned record is used: its currency id and realamt go into
     * creditcurrency and amountofcreditquery. Nothing changes when the bill has no id or no draft
     * rows, or when no record matches.
     */
    private void loadCreditUse(Long sourceBillId) {
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entrys");
        if (EmptyUtil.isEmpty(sourceBillId) || EmptyUtil.isEmpty(entrys)) {
            return;
        }
        QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid, currency, realamt", new QFilter[]{source_qFilter, isrele_qFilter});
        if (EmptyUtil.isNoEmpty(creditUses)) {
            DynamicObject creditUse = creditUses[0];
            Long currency = creditUse.getDynamicObject("currency").getLong("id");
            BigDecimal realamt = creditUse.getBigDecimal("realamt");
            this.getModel().setValue("creditcurrency", currency);
            this.getModel().setValue("amountofcreditquery", realamt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propertyKey = e.getProperty().getName();
        // Checked after the base handler but before anything else. Without it, the old value
        // restored by validateSplitAmount would pass through the billamt branch again, recomputing
        // totals or showing the range error a second time.
        if(this.skipPropChange){
            this.skipPropChange = false;
            return;
        }
        // Only the first entry of the change set is read, so a change touching several rows acts
        // on the first row alone.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();

        switch (propertyKey){
            case "bizdate":
            case "discountdays":
            case "rate":
            // Inputs of the estimated interest; the resulting roughlyinterest write re-enters as a
            // "roughlyinterest" change and so also refreshes the discount amount.
            case "interestday": {
                calRoughlyInterest();
                break;
            }
            case "amount":
            case "bankcharge":
            case "roughlyinterest":{
                calDiscAmt();
                break;
            }
            // Recomputes the row's actual price, for example an open price of 2.5 with 10
            // preferential points gives 2.5 - 0.1 = 2.4; that write then reaches the "actualprice"
            // branch.
            case "openprice":
            case "preferentialpoints":{
                calActualPrice(rowIndex);
                break;
            }
            // The row's actual price becomes the header rate whichever inquiry row changed, and
            // the rate write then recomputes the interest.
            case "actualprice":{
                this.getModel().setValue("rate",newValue);
                break;
            }
            case "isselect":{
                setSingleSelect(rowIndex);
                break;
            }
            // The inquiry row's service charge is mirrored into the header bankcharge, which
            // chains into the discount amount.
            case "servicecharge":{
                this.getModel().setValue("bankcharge", this.getModel().getValue("servicecharge", rowIndex));
                break;
            }
            // The inquiry row's adjusted days become the header discount days, which chains into
            // the interest.
            case "adjustdays":{
                this.getModel().setValue("discountdays", this.getModel().getValue("adjustdays", rowIndex));
                break;
            }
            case "billamt":{
                // Edit of one draft row's sub-package amount. A value in range updates the header
                // total, interest, discount amount and the row's actualcreditamount, and then
                // clears the credit limit. A null or out-of-range value restores the previous
                // amount.
                DynamicObject draftbill = (DynamicObject) this.getModel().getValue("draftbill", rowIndex);
                // Without a draft there is no upper bound to check against, so only an error is
                // shown and the entered value stays.
                if (EmptyUtil.isEmpty(draftbill)){
                    this.getView().showErrorNotification(new  CdmBizResource().getTipSelectDraftBillShort());
                    return;
                }
                BigDecimal billAmount = draftbill.getBigDecimal("amount");
                if(EmptyUtil.isNoEmpty(newValue)){
                    BigDecimal splitAmt = (BigDecimal) newValue;
                    // With a draft amount of 1000, a value of 0.005 or 1000.01 is rejected and
                    // 1000 is accepted.
                    if (STANDARD_AMOUNT.compareTo(splitAmt) <= 0 && billAmount.compareTo(splitAmt) >= 0){
                        // 汇总未作废分录的子票包金额
                        DynamicObjectCollection selectEntrys = this.getModel().getEntryEntity("entrys");
                        // Invalidated rows are left out of the sum: rows of 600 and 400 with the
                        // first edited to 500 give a total of 900.
                        BigDecimal sumAmount = BigDecimal.ZERO;
                        for (DynamicObject selectEntry : selectEntrys) {
                            boolean isinvalid = selectEntry.getBoolean("isinvalid");
                            if (isinvalid){
                                continue;
                            }
                            BigDecimal billamt = selectEntry.getBigDecimal("billamt");
                            sumAmount = sumAmount.add(billamt);
                        }
                        this.getModel().setValue("amount",sumAmount);
                        this.calRoughlyInterest();
                        this.calDiscAmt();
                        BigDecimal billamt = (BigDecimal) this.getModel().getValue("billamt", rowIndex);
                        this.getModel().setValue("actualcreditamount",billamt,rowIndex);
                        // Any occupied credit was taken for the previous total, and closedCallBack
                        // only accepts an occupation equal to the total, so it has to be chosen
                        // again.
                        updateCreditAmount();
                    }else{
                        validateSplitAmount(oldValue, rowIndex, billAmount);
                    }
                }else{
                    validateSplitAmount(oldValue, rowIndex, billAmount);
                }
                break;
            }
            case "currency":
            case "drafttype" :{
                // Changing currency or draft type invalidates every selected draft, since the
                // draft list is filtered by both; the rows, the count and the total are cleared
                // together, and company is unlocked again.
                this.getModel().deleteEntryData("entrys");
                this.sumDraftAmtAndCount();
                this.getModel().setValue("amount", null);
                if (propertyKey.equals("drafttype")) {
                    // The credit type follows the new draft type's credit type. If the draft type
                    // has none, the previous credit type stays; it is cleared only when the draft
                    // type itself is cleared.
                    DynamicObject draftTypeDy = this.getModel().getDataEntity().getDynamicObject("drafttype");
                    if (null != draftTypeDy) {
                        DynamicObject credittype = draftTypeDy.getDynamicObject("credittype");
                        if (null != credittype) {
                            this.getModel().setValue("credittype", credittype.getPkValue());
                        }
                    } else {
                        this.getModel().setValue("credittype", null);
                    }
                }
                break;
            }
            case "creditlimited": {
                // Clearing the credit limit also clears its currency and occupied amount; a newly
                // chosen limit gets those values from closedCallBack instead.
                if (newValue == null) {
                    this.getModel().setValue("creditcurrency", null);
                    this.getModel().setValue("amountofcreditquery", null);
                }
                break;
            }
            case "recbody":{
                // The occupation is tied to the discount institution (it is passed as the
                // financial org in the F7 parameters), so a new institution drops the chosen
                // limit.
                this.getModel().setValue("creditlimited", null);
                break;
            }
            //选中询价行的报价机构同步到贴现机构
            case "quoteorganization":{
                // Only the currently selected quote row pushes its organization to recbody; that
                // write in turn clears the credit limit.
                Boolean isSelect = (Boolean) this.getModel().getValue("isselect", rowIndex);
                if(isSelect){
                    if(null == newValue){
                        this.getModel().setValue("recbody",null);
                    }else {
                        this.getModel().setValue("recbody",((DynamicObject) newValue).getLong("id"));
                    }
                }
                break;
            }
            default:break;
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        // Adding or deleting rows in any entry invalidates a chosen credit limit, since the
        // occupied amount may no longer match the bill.
        super.afterAddRow(e);
        updateCreditAmount();
    }
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        updateCreditAmount();
    }
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Besides the credit limit, the estimated interest is emptied when a whole entry is
        // deleted.
        super.afterDeleteEntry(e);
        updateCreditAmount();
        this.getModel().setValue("roughlyinterest", null);

    }
    private void updateCreditAmount(){
        // Clears rather than recalculates; the write reaches the "creditlimited" branch, which
        // also clears the credit currency and occupied amount.
        this.getModel().setValue("creditlimited", null);
    }

    private void validateSplitAmount(Object oldValue, int rowIndex, BigDecimal billAmount) {
        // The message shows the draft's amount as the upper bound. The flag is then set so that
        // the restoring write below is skipped by propertyChanged instead of being validated
        // again.
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), billAmount));
        this.skipPropChange = true;
        this.getModel().setValue("billamt", oldValue, rowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject discountApplyBill = model.getDataEntity(true);
        // The draft picker is only opened once company, draft type and currency are all set,
        // checked in that order.
        if ("selectdraft".equals(opKey)) {
            DynamicObject company = discountApplyBill.getDynamicObject("company");
            if (EmptyUtil.isEmpty(company)) {
                this.getView().showTipNotification(new CdmBizResource().getTipCompany(), 2000);
                args.setCancel(true);
                return;
            }
            DynamicObject draftType = discountApplyBill.getDynamicObject("drafttype");
            if (EmptyUtil.isEmpty(draftType)) {
                this.getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
                args.setCancel(true);
                return;
            }
            DynamicObject currency = discountApplyBill.getDynamicObject("currency");
            if (EmptyUtil.isEmpty(currency)) {
                this.getView().showTipNotification(new CdmBizResource().getTipCurrCheck(), 2000);
                args.setCancel(true);
                return;
            }
        }
        //保存校验询价明细至少选中一个
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            boolean isSelect = false;
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("inquiryentrys");
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.getBoolean("isselect")) {
                    isSelect = true;
                }
            }
            if (!isSelect) {
                this.getView().showTipNotification(new CdmBizResource().getTipMustSelectInquiryShort(), 2000);
                args.setCancel(true);
                return;
            }
        }
        // A new inquiry row may only be added once at least one draft row exists.
        if ("newinquireentry".equals(opKey)) {
            DynamicObjectCollection collection = discountApplyBill.getDynamicObjectCollection("entrys");
            if (!EmptyUtil.isEmpty(collection) && collection.size() >= 1) {
               return;
            }
            this.getView().showTipNotification(new CdmBizResource().getTipSelectDraftBillShort(), 2000);
            args.setCancel(true);
            return;
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("selectdraft".equals(operateKey)) {
            // Multi-select list of received drafts limited by getDiscountApplyQFilters; the chosen
            // rows come back to closedCallBack under "selectdraft_action_id".
            ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
            param.setShowTitle(false);
            param.setCloseCallBack(new CloseCallBack(this, "selectdraft_action_id"));
            String caption = ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin", new Object[0]);
            param.setCaption(caption);
            param.setMultiSelect(true);
            param.getListFilterParameter().setQFilters(getDiscountApplyQFilters());
            this.getView().showForm(param);
        } else if ("deleteentry".equals(operateKey)) {
            // Totals are rebuilt from the remaining rows first, because the interest and discount
            // amount are derived from the new total.
            this.sumDraftAmtAndCount();
            this.calRoughlyInterest();
            this.calDiscAmt();
        } else if ("newinquireentry".equals(operateKey)) {
            //自动填充询价明细默认报价币别
            DynamicObject targetBill = this.getModel().getDataEntity(true);
            // The new inquiry row is the last one. As the only row it takes the header currency;
            // otherwise it copies row 0's quote currency, or the header currency when row 0 has
            // none. With three rows and row 0 quoted in currency X, row 2 gets X.
            DynamicObjectCollection inquiryEntrys = targetBill.getDynamicObjectCollection("inquiryentrys");
            if (!EmptyUtil.isEmpty(inquiryEntrys)) {
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if(inquiryEntrys.size() == 1 && !EmptyUtil.isEmpty(currency)){
                    this.getModel().setValue("quotecurrency", currency.getPkValue(), 0);
                }
                else if(inquiryEntrys.size() > 1){
                    DynamicObject firstQuoteCurrency = (DynamicObject) this.getModel().getValue("quotecurrency",0);
                    currency = firstQuoteCurrency != null ? firstQuoteCurrency : currency;
                    if(!EmptyUtil.isEmpty(currency)){
                        this.getModel().setValue("quotecurrency",currency.getPkValue(),inquiryEntrys.size()-1);
                    }
                }
                // Checking the new row goes through setSingleSelect, which unchecks every other
                // row.
                this.getModel().setValue("isselect",true,inquiryEntrys.size()-1);
            }
        } else if(operateKey.equals("save")){
            // Unlike afterBindData, this collects the drafts of invalidated rows too. An empty
            // list leaves the previously cached ids in place.
            List<Object> draftBillIds = new ArrayList<>();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
            entrys.stream().filter(p -> !EmptyUtil.isEmpty(p.getDynamicObject("draftbill")))
                    .forEach(v -> draftBillIds.add(v.getDynamicObject("draftbill").getPkValue()));
            if(!CollectionUtils.isEmpty(draftBillIds)){
                this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
            }
        }else if ("beforeinvalidentry".equals(operateKey)){
            // Rows cannot be invalidated once the bill has been pushed to a trade bill.
            boolean issubmittrade = (boolean)this.getModel().getValue("ispushtradebill");
            if (issubmittrade){
                this.getView().showTipNotification(ResManager.loadKDString("只能对未进行提交业务处理的单据的分录进行操作。", "DiscountApplyBillEdit_3", "tmc-cdm-formplugin", new Object[0]), 2000);
                return;
            }
            EntryGrid entryGrid = this.getControl("entrys");
            int[] selectRows = entryGrid.getSelectRows();
            if( null == selectRows || selectRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择要作废的分录。", "DiscountApplyBillEdit_1", "tmc-cdm-formplugin", new Object[0]), 2000);
                return;
            }
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entrys");
            boolean hasPayable = false;
            Set<Long> draftIdSet = new HashSet<>(16);
            // The scan stops at the first selected row that is already invalidated, and in that
            // case nothing is invalidated at all.
            for (int selectRow : selectRows) {
                DynamicObject entryData = entity.get(selectRow);
                long draftId = entryData.getDynamicObject("draftbill").getLong("id");
                draftIdSet.add(draftId);
                hasPayable = entryData.getBoolean("isinvalid");
                if(hasPayable){
                    break;
                }
            }
            if (hasPayable){
                this.getView().showTipNotification(ResManager.loadKDString("只能对未进行作废的分录操作作废", "DiscountApplyBillEdit_2", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            if(EmptyUtil.isNoEmpty(draftIdSet)){
                // The draft ids travel to the "invaildentry" operation as a JSON option variable.
                // A failure is only logged, and the form is refreshed in either case to reload the
                // entry state.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("invalidDraftId", SerializationUtils.toJsonString(draftIdSet));
                OperationResult operationResult = this.getView().invokeOperation("invaildentry", operateOption);
                if (!operationResult.isSuccess())
                    logger.info("edit operationResult.getMessage:" + operationResult.getMessage());
                this.getView().invokeOperation("refresh");
            }
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        if ("selectdraft_action_id".equals(actionId)) {
            // Only rows with a primary key are kept. Afterwards the discount days are derived from
            // the picker's returned data through the work calendar helper.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            if (EmptyUtil.isEmpty(rows)) {
                return;
            }
            List<Object> pks = new ArrayList<>();
            rows.stream().filter((o) -> {
                return EmptyUtil.isNoEmpty(o.getPrimaryKeyValue());}).forEach((v) -> {
                pks.add(v.getPrimaryKeyValue());
            });
            this.batchFillEntry(pks);
            // 根据所选票据带出贴现天数
            Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(model, returnData);
            model.setValue("discountdays", discountDay);
        }else if (StringUtils.equals("creditlimited", actionId) && returnData instanceof String) {
            // The F7 returns its result as a JSON string. It is accepted only when the occupied
            // business amount equals the bill total by compareTo, so 100 and 100.00 match. The
            // chosen limit, its target currency and the exchanged amount are then stored.
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String)  returnData, CreditLimitF7ResBean.class);
            Long creditLimitId = res.getCreditLimitId();
            if (this.getModel().getDataEntity().getBigDecimal("amount").compareTo(res.getRealBizAmt()) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("占用授信额度必须和票据合计金额相同，请重新占用授信。", "DiscountApplyBillEdit_3_1", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            this.getModel().setValue("creditlimited", creditLimitId);
            this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());
            //实际占用授信金额
            this.getModel().setValue("amountofcreditquery", res.getExchangeAmt());
        }
    }

    /**
     * Appends one draft row per loaded draft, then recomputes the total and count, interest and
     * discount amount, and clears the credit limit. Ids are parsed through toString, so they must
     * be numeric.
     */
    private void batchFillEntry(List<Object> draftIds) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        List<Long> draftListIds = draftIds.stream().filter(Objects::nonNull).map((o) -> {
            return Long.valueOf(o.toString());
        }).collect(Collectors.toList());
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7","acceptername,supperbillamount,amount,draftbilltype,currency,company,draftbillstatus",
                new QFilter[]{new QFilter("id", "in", draftListIds)});
        // Removes the empty placeholder row so that the batch rows are not appended after it.
        model.forceClearNoDataRow();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("draftbill", new Object[0]);
        vs.addField("billamt", new Object[0]);
        vs.addField("actualcreditamount", new Object[0]);
        vs.addField("oldstatus", new Object[0]);
        for(int i = 0; i < drafts.length; i++) {
            DynamicObject draft = drafts[i];
            // The header draft type and company are taken from the first loaded draft, and company
            // is locked; the picker was already filtered by the header company and type when those
            // were set.
            if (i == 0) {
                model.setValue("drafttype", draft.getDynamicObject("draftbilltype").getPkValue());
                model.setValue("company", draft.getDynamicObject("company").getPkValue());
                this.getView().setEnable(Boolean.FALSE, new String[]{"company"});
            }

            // The values must follow the field order registered above. billamt and
            // actualcreditamount both start at the full draft amount.
            vs.addRow(new Object[]{draft.getPkValue(), draft.getBigDecimal("amount"),draft.getBigDecimal("amount"),draft.getString("draftbillstatus")});
        }
        model.batchCreateNewEntryRow("entrys", vs);
        this.sumDraftAmtAndCount();
        this.calRoughlyInterest();
        this.calDiscAmt();
        this.updateCreditAmount();
    }

    /**
     * The total sums billamt over non-invalidated rows with an amount, while the count includes
     * invalidated rows. Rows of 300, 200 (invalidated) and 500 give a total of 800 and a count of
     * 3. A count of zero unlocks company again.
     */
    private void sumDraftAmtAndCount() {
        DynamicObject targetBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
        BigDecimal totalAmount = entryList.stream().filter(Objects::nonNull).filter(o -> !EmptyUtil.isEmpty(o.getBigDecimal("billamt")) && !o.getBoolean("isinvalid")).map((o) -> {
            return o.getBigDecimal("billamt");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        int count = entryList.stream().filter((v) -> {
            return !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"));
        }).toArray().length;
        if (0 == count) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"company"});
        }

        this.getModel().setValue("amount", totalAmount);
        this.getModel().setValue("draftcount", count);
    }

    /**
     * Builds the draft picker filter. Company, draft type and currency are added only when set.
     * The other conditions always apply: no bill pool, not already on a row, audited, an available
     * amount above zero, the receive type, registered or collocated status, and a successful
     * transaction status.
     */
    private List<QFilter> getDiscountApplyQFilters() {
        List<QFilter> qFilters = new ArrayList(10);
        IDataModel model = this.getModel();
        DynamicObject discountApplyBill = model.getDataEntity(true);
        // 添加基本条件：选择组织、票据类型、货币币种
        DynamicObject company = discountApplyBill.getDynamicObject("company");
        if (EmptyUtil.isNoEmpty(company)) {
            qFilters.add(new QFilter("company", "in", company.getPkValue()));
        }

        DynamicObject draftType = discountApplyBill.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }

        DynamicObject currency = discountApplyBill.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }

        // Drafts qualify when billpool is empty or 0.
        qFilters.add(new QFilter("billpool", "is null", null).or(new QFilter("billpool", "=", 0)));
        // 排除当前已选票据
        List<Object> selectedDraftIds = new ArrayList<>();
        DynamicObjectCollection selectDraftEntrys = model.getEntryEntity("entrys");
        if (EmptyUtil.isNoEmpty(selectDraftEntrys)) {
            selectDraftEntrys.stream().filter((v) -> {
                return !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"));
            }).forEach((v) -> {
                selectedDraftIds.add(v.getDynamicObject("draftbill").getPkValue());
            });
        }

        if (selectedDraftIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", selectedDraftIds));
        }
        //仅已审核的收票登记
        qFilters.add(new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue()));

        List<Object> draftIds = JSON.parseObject(this.getPageCache().get("selectedDraft"), List.class);
        List<Object> targetIds = new ArrayList<>();
        draftIds.stream().filter((v) -> {
            return !selectedDraftIds.contains(v);
        }).forEach((o) -> {
            targetIds.add(o);
        });

        qFilters.add(new QFilter("availableamount", ">", 0));
        qFilters.add(new QFilter("rptype","=","receivebill"));
        //限定票据状态，且交易状态为成功
        qFilters.add(new QFilter("draftbillstatus","in", new String[]{"registered","collocated"}));
        qFilters.add(new QFilter("draftbilltranstatus","=", DraftTranStatusEnum.SUCCESS.getValue()));

        return qFilters;
    }
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        String entryKey = entryGrid.getKey();
        int currentRow = evt.getRow();
        if( currentRow < 0){
            return;
        }
        if ("inquiryentrys".equals(entryKey)) {
            DynamicObject selectedRow = entryGrid.getEntryData().getDataEntitys()[currentRow];
            DynamicObject quoteOrganization = selectedRow.getDynamicObject("quoteorganization");
            if(!EmptyUtil.isEmpty(quoteOrganization)){
                this.getModel().setValue("recbody",quoteOrganization.getPkValue());
            }else{
                this.getModel().setValue("recbody",null);
            }
            this.getModel().setValue("interestday",selectedRow.get("quoteinterestday"));
            this.getModel().setValue("discountdays",selectedRow.get("adjustdays"));
            this.getModel().setValue("rate",selectedRow.get("actualprice"));
            this.getModel().setValue("bankcharge",selectedRow.get("servicecharge"));
            this.getModel().setValue("isselect",true,currentRow);
        }
    }

    private void calRoughlyInterest(){
        // DraftHelper reads the whole data entity, so the header fields it uses must already hold
        // their new values.
        BigDecimal roughlyInterest = DraftHelper.calRoughlyInterest(this.getModel().getDataEntity(true));
        this.getModel().setValue("roughlyinterest",roughlyInterest);
    }
    private void calDiscAmt(){
        this.getModel().setValue("discamt",DraftHelper.calDiscAmt(this.getModel().getDataEntity(true)));
    }
    private void calActualPrice(int rowIndex){
        // The computed price is written back to the same inquiry row, which then reaches the
        // "actualprice" branch.
        this.getModel().setValue("actualprice",calActualPrice(this.getModel().getDataEntity(true),rowIndex),rowIndex);
    }
    private void setSingleSelect(int rowIndex) {
        // Only checking a row has an effect: every other row is unchecked, and recbody takes the
        // row's quote organization when it has one. Each unchecking write re-enters
        // propertyChanged with false and stops here.
        boolean isSelect = (boolean)this.getModel().getValue("isselect",rowIndex);
        if(isSelect){
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("inquiryentrys");
            for(int i = 0; i< dynamicObjects.size();i++){
                if(i != rowIndex){
                    this.getModel().setValue("isselect",false,i);
                }else{
                    DynamicObject quoteOrganization = dynamicObjects.get(i).getDynamicObject("quoteorganization");
                    if(null != quoteOrganization ){
                        this.getModel().setValue("recbody",quoteOrganization.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * Returns the open price minus the preferential points divided by 100, for example 3.20 -
     * 15/100 = 3.05. It returns null when either value is missing. Dividing by 100 always
     * terminates, so the unscaled divide cannot throw.
     */
    public BigDecimal calActualPrice(DynamicObject targetBill, int rowIndex) {
        //实际报价=贴现报价-优惠点数/100
        DynamicObjectCollection inquiryentrys = targetBill.getDynamicObjectCollection("inquiryentrys");
        DynamicObject inquiryentry = inquiryentrys.get(rowIndex);
        BigDecimal openPrice = BigDecimal.ZERO;
        BigDecimal preferentialPoints = BigDecimal.ZERO;
        if(!EmptyUtil.isEmpty(inquiryentry)){
            openPrice = inquiryentry.getBigDecimal("openprice");
            preferentialPoints = inquiryentry.getBigDecimal("preferentialpoints");
            if((null == openPrice) || (null == preferentialPoints)){
                return null;
            }
        }
        return openPrice.subtract(preferentialPoints.divide(new BigDecimal(100)));
    }

    /**
     * 授信额度F7选择前校验，并传入授信占用参数
     */
    private void creditlimitClick() {
        BasedataEdit creditLimitEdit = this.getControl("creditlimited");
        if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
            // Runs before the credit limit F7 opens. A validation message cancels the opening;
            // otherwise the occupation parameters are packed for the F7.
            creditLimitEdit.addBeforeF7SelectListener(evt -> {
                String message = this.creditLimitValidator();
                if (EmptyUtil.isNoEmpty(message)) {
                    this.getView().showErrorNotification(message);
                    evt.setCancel(true);
                } else {
                    CreditLimitUseBean useBean = new CreditLimitUseBean();
                    Long id = (Long)this.getModel().getValue("id");
                    // An unsaved bill gets a generated id here, written back to the model, so that
                    // the occupation can refer to this bill before it is saved.
                    if (id == null || id.equals(0L)) {
                        id = DB.genLongId(getModel().getDataEntityType().getAlias());
                        getModel().setValue("id", id);
                    }
                    useBean.setPkId(id);
                    useBean.setBillNo((String) this.getModel().getValue("billno"));
                    useBean.setEntityName("cdm_discount_apply");
                    // The validator runs first, so amount, currency, draft rows and recbody are
                    // already present. Company is not checked there and would fail here when
                    // missing; a draft type without credit type leaves the credit type unset.
                    useBean.setOrgId((Long) ((DynamicObject)this.getModel().getValue("company")).getPkValue());
                    DynamicObject recbodyDO = this.getModel().getDataEntity().getDynamicObject("recbody");
                    useBean.setFinOrgId((Long) recbodyDO.getPkValue());
                    useBean.setCurrencyId((Long) ((DynamicObject) this.getModel().getValue("currency")).getPkValue());
                    //授信种类
                    DynamicObject draftbilltype = this.getModel().getDataEntity().getDynamicObject("drafttype");
                    if(EmptyUtil.isNoEmpty(draftbilltype)){
                        DynamicObject creditTypeDy = this.getModel().getDataEntity().getDynamicObject("credittype");
                        useBean.setCreditTypeId(creditTypeDy == null ? null : (Long) creditTypeDy.getPkValue());
                    }
                    // The credit variety is the draft type's name.
                    useBean.setCreditVariety(draftbilltype.getString("name"));

                    //授信额度按票据合计金额
                    useBean.setBizAmt(((BigDecimal) this.getModel().getValue("amount")));
                    // 全额使用
                    useBean.setMaxAmt(((BigDecimal) this.getModel().getValue("amount")));
                    //业务开始日期
                    useBean.setStartDate(((Date) this.getModel().getValue("bizdate")));
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
                    //未作废票据的到期日最大值
                    DynamicObject maxDateDy = entrys.stream().filter(  e -> !e.getBoolean("isinvalid")).max(Comparator.comparing( e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate"))).get();
                    useBean.setEndDate((maxDateDy.getDynamicObject("draftbill")).getDate("draftbillexpiredate"));
                    FormShowParameter sp = evt.getFormShowParameter();
                    // The bean travels under "KEY_F7PARAM", and the result is handled by
                    // closedCallBack under the action id "creditlimited".
                    sp.setCustomParam("KEY_F7PARAM", useBean);
                    sp.setCloseCallBack(new CloseCallBack(this, "creditlimited"));
                }
            });
        }
    }

    private String creditLimitValidator() {
        // Returns the message of the first failed check, or an empty string when all pass. The
        // checks run in order: an amount that is missing or zero, a missing currency, no draft
        // rows, a missing institution. A negative amount passes.
        StringBuilder message = new StringBuilder();
        if (EmptyUtil.isEmpty(this.getModel().getValue("amount")) ||
                ((BigDecimal)this.getModel().getValue("amount")).compareTo(BigDecimal.ZERO)==0) {
            message.append( new CdmBizResource().getCreditAmountChecknull());
            return message.toString();
        }
        if (this.getModel().getValue("currency")==null) {
            message.append( new CdmBizResource().getPbCurrencyChecknull());
            return message.toString();
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrys");
        if (entryEntity == null || entryEntity.size() == 0) {
            message.append( new CdmBizResource().getPbDraftChecknull());
            return message.toString();
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("recbody"))) {
            message.append( new CdmBizResource().getTbDiscountBodyChecknull());
            return message.toString();
        }
        return message.toString();
    }
    public void beforeClick(BeforeClickEvent evt) {
        // Guards clicks on the credit limit control. Both checks run, so a missing institution and
        // a total of zero or less can show two errors and cancel the click. The key is lower-cased
        // before matching.
        super.beforeClick(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        DynamicObject dataEntity;
        DynamicObject  recbody;
        BigDecimal amount;

        switch (key) {
            //授信额度
            case "creditlimited":
                dataEntity = this.getModel().getDataEntity();
                recbody = dataEntity.getDynamicObject("recbody");
                amount = dataEntity.getBigDecimal("amount");
                if (EmptyUtil.isEmpty(recbody)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("授信占用需要明确使用贴现机构的授信额度，请先选择贴现机构","DiscountApplyBillEdit_37","tmc-cdm-formplugin"));
                    evt.setCancel(true);
                }
                // 未选择贴现票据时提示
                if (BigDecimal.ZERO.compareTo(amount) >= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择贴现的票据", "TradeBillTplEdit_32_2", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
}
