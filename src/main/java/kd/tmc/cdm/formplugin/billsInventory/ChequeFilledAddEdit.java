/*
 * Drives a form for recording one filled-in cheque during a cheque inventory. On a new record it
 * defaults the organisation, currency and payee type, keeps dependent fields consistent as the
 * user edits, and narrows the organisation, bank account, currency and receiver pickers.
 * Confirming is blocked when a cheque that is not void has no amount. After a successful confirm,
 * and only when the form was opened with an "isfromchequelist" parameter, the page data is copied
 * into a new cdm_actualchequef7 record and saved. That parameter is also parsed as a
 * cdm_chequeinventory id, whose totals are recomputed and saved before the form returns to its
 * parent and closes.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @program: tmc-cdm 票据填写明细页
 */
public class ChequeFilledAddEdit extends AbstractFormPlugin implements ListRowClickListener{
    private static Log logger = LogFactory.getLog(ChequeFilledAddEdit.class);
    private boolean skipPropChange;


    @Override
    public void registerListener(EventObject e) {
        // Each helper below attaches a before-select hook to one picker control, and any filters
        // it adds apply only to the list that picker shows.
        super.registerListener(e);
        // 业务单元过滤
        authorizedCompanyListener();
        // 搜索银行账户
        addAccountListener();
        // 加载收款人
        receiverRegisterListener();
        // 搜索币种
        addCurrencyListener();
    }

    /**
     * 银行账户过滤
     */
    private void addAccountListener() {
        BasedataEdit bankAccount = (BasedataEdit)this.getControl("accountbank");
        if(Objects.nonNull(bankAccount)){
            // The organisation is checked before the currency, so when both are empty only the
            // organisation tip appears and the picker is cancelled.
            bankAccount.addBeforeF7SelectListener(evt -> {
                ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                DynamicObject orgDy = (DynamicObject)this.getModel().getValue("org");
                if (EmptyUtil.isEmpty(orgDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。",
                            "DraftsInventoryEdit_2", "tmc-cdm-formplugin"), 2000);
                    evt.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if(Objects.nonNull(currency)){
                    // Only accounts not in "closed" status whose multi-valued currency field
                    // contains the chosen currency are listed, appended to the picker's existing
                    // filters.
                    QFilter companyFilter = new QFilter("acctstatus", "!=", "closed");
                    companyFilter.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
                    listFilterParameter.getQFilters().add(companyFilter);
                }else {

                    // Without a currency the picker is cancelled rather than opened unfiltered.
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。",
                            "DraftsInventoryEdit_1", "tmc-cdm-formplugin"), 2000);
                    evt.setCancel(true);
                }

            });
        }
    }

    /**
     * 打开卡片时，给资金组织默认值。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are applied only when the new record has no organisation yet, so a value
        // already set is kept.
        Object org = this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            RequestContext requestContext = RequestContext.get();
            final long orgId = requestContext.getOrgId();
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObject currentOrg = (DynamicObject) BusinessDataServiceHelper.loadSingle(orgId, orgType);
            // The request's current organisation is used only if its fisbankroll flag is set;
            // otherwise organisation and currency stay empty.
            if(currentOrg.getBoolean("fisbankroll")){
                this.getModel().setValue("org", orgId);
                long standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                // A result of 0 from getMainCurrByOrg is treated as no main currency, and the
                // currency is left unset.
                if (0L != standardCurrency) {
                    this.getModel().setValue("currency", standardCurrency);
                }
            }
        }
        // The cast assumes isinvalid holds a boolean on a new record. payamount is mandatory
        // exactly when the cheque is not void, the same rule propertyChanged and beforeDoOperation
        // keep.
        boolean isInvalid =(boolean) this.getModel().getValue("isinvalid");
        ((FieldEdit)this.getView().getControl("payamount")).setMustInput(!isInvalid);
        //默认类型
       Object payeetype = this.getModel().getValue("payeetype");
        // Payee type and receiver type both default to bd_supplier, keeping them equal as the
        // payeetype branch of propertyChanged does.
        if(EmptyUtil.isEmpty(payeetype)){
            this.getModel().setValue("payeetype","bd_supplier");
            this.getModel().setValue("receivertype","bd_supplier");
        }

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (this.skipPropChange) {
            this.skipPropChange = false;
        } else {
            String key = e.getProperty().getName();
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change row is read; its new value is used by the payeetype branch.
            Object propValue = changeData[0].getNewValue();
            Object org;
            long standardCurrency;
            switch(key) {
                case "org":
                    // The bank account is cleared first. The currency is then replaced by the new
                    // organisation's main currency when it has one, and is left alone when it does
                    // not.
                    this.getModel().setValue("accountbank", null);
                    org = this.getModel().getValue("org");
                    if (EmptyUtil.isNoEmpty(org)) {
                        DynamicObject currentOrg =(DynamicObject) org;
                        standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                        if (0L != standardCurrency) {
                            this.getModel().setValue("currency", standardCurrency);
                        }
                    }
                    break;
                case "isinvalid":
                    // Marking the cheque void makes payamount optional and zeroes it. Unmarking
                    // only makes it mandatory again and leaves the zero in place.
                    boolean isInvalid =(boolean) this.getModel().getValue("isinvalid");
                    ((FieldEdit)this.getView().getControl("payamount")).setMustInput(!isInvalid);
                    if(isInvalid){
                        this.getModel().setValue("payamount",BigDecimal.ZERO);
                    }
                    break;
                case "payeetype":
                    // For a non-null payee type other than "other", the receiver type mirrors it,
                    // so bd_supplier gives bd_supplier; for "other" or null it is cleared.
                    if(null != propValue && !"other".equals(propValue)){
                        this.getModel().setValue("receivertype",propValue);
                    }else {
                        this.getModel().setValue("receivertype",null);
                    }
                    // The receiver and the receiver name are cleared on every payee type change,
                    // so no receiver of the previous type remains.
                    this.getModel().setValue("receiver",null);
                    this.getModel().setValue("receivername",null);
                    break;
                case "currency":
                    // The currency change clears the bank account because the account picker lists
                    // only accounts holding the chosen currency.
                    this.getModel().setValue("accountbank",null);
                default:
            }
        }
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only the "confirm" operation is checked. A void cheque may be confirmed with any amount,
        // while one that is not void needs a non-empty payamount.
        if ("confirm".equals(operateKey)) {
            boolean isinvalid =(boolean) this.getModel().getValue("isinvalid");
            BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount");
            if(!isinvalid && EmptyUtil.isEmpty(payAmount)){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写填开金额。",
                        "ChequeFilledAddEdit_2","tmc-cdm-formplugin"));
                // Cancelling here stops the operation, so afterDoOperation never sees a successful
                // confirm for this case.
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // This custom parameter of the opening form decides whether anything is written; when it
        // is empty, confirming saves nothing here.
        String isfromChequelist =(String) fsp.getCustomParam("isfromchequelist");
        if(EmptyUtil.isEmpty(isfromChequelist)){ return;}
        //点确认按钮。
        if("confirm".equals(operateKey) && e.getOperationResult().isSuccess()){
            updateDBInfoBy();
        }
    }
    /**
     * 保存当前操作数据到后台
     */
    private void updateDBInfoBy() {
        //批量保存集合
        List<DynamicObject> newList = new ArrayList<>(16);
        //本页dataEntity
        DynamicObject formCheque = (DynamicObject)this.getModel().getDataEntity();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String  inventorydateStr= (String) fsp.getCustomParam("inventorydate");
        // The inventory date parameter is parsed as yyyy-MM-dd and becomes the new cheque's
        // datadate.
        Date inventoryDate = DateUtils.stringToDate(inventorydateStr,"yyyy-MM-dd");
        boolean isinvalid =(boolean) this.getModel().getValue("isinvalid");
        DynamicObject saveCheque = this.setInfo(formCheque,inventoryDate,isinvalid);
        newList.add(saveCheque);
        // newList holds exactly the one cheque built above, so this branch always runs.
        if(!newList.isEmpty()){
            // The new cheque is saved first, and the inventory record that links to it is saved
            // afterwards.
            SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
            String isfromChequelist =(String) fsp.getCustomParam("isfromchequelist");
            if(EmptyUtil.isNoEmpty(isfromChequelist)){
                // The parameter must be a numeric id; otherwise Long.parseLong throws
                // NumberFormatException after the cheque has already been saved.
                long chequeInventoryId = Long.parseLong(isfromChequelist);
                // Only the fields read or written below are loaded.
                DynamicObject[] chequeActualDy = BusinessDataServiceHelper.load("cdm_chequeinventory",
                        "id,filledactual_ncd_entry,filledactual_ncd_entry.e_ncd_fiillactual,"
                                + "filledacutaiamount,filledactualcount,filledchequeamount,filledchequecount,filleddiffamount,"
                                + "filledactual_cd_entry,filledactual_cd_entry.e_cd_filledactual",
                        new QFilter[]{new QFilter("id", "=", chequeInventoryId)});
                // The id is expected to match one record; with no match, indexing the empty array
                // throws ArrayIndexOutOfBoundsException.
                DynamicObject filledChequeDy = chequeActualDy[0];
                //非清单录入的填写图
                DynamicObjectCollection filledActualNcdEntry = filledChequeDy.getDynamicObjectCollection("filledactual_ncd_entry");
                //清单录入的
                DynamicObjectCollection filledActualCdEntry = filledChequeDy.getDynamicObjectCollection("filledactual_cd_entry");
                // Sums payamount over the cheques already linked in the non-list entry, skipping
                // rows with no linked cheque; an empty entry gives zero.
                BigDecimal filledActualAmount = filledActualNcdEntry.stream().filter(e -> null != e.getDynamicObject("e_ncd_fiillactual")).map(e -> e.getDynamicObject("e_ncd_fiillactual").getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Each confirmed cheque is linked into the non-list entry, and its pay amount is
                // added to the sum of the non-list entry's linked cheques. The list-entry amounts
                // are then summed the same way, so the two sums together are the new actual
                // amount, as ChequeInventoryEdit computes it.
                for (DynamicObject actualDy : newList) {
                    DynamicObject entry = filledActualNcdEntry.addNew();
                    entry.set("e_ncd_fiillactual", actualDy);
                    filledActualAmount = filledActualAmount.add(actualDy.getBigDecimal("payamount"));
                }

                BigDecimal fillcdAmountSum = filledActualCdEntry.stream().filter(e -> null != e.getDynamicObject(
                        "e_cd_filledactual")).map(e -> e.getDynamicObject("e_cd_filledactual").getBigDecimal(
                        "payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Worked example: non-list cheques summing 500, new cheque 200, list-entry cheques
                // summing 300 gives 500 + 200 + 300 = 1000. The stored filledacutaiamount is not
                // read: it already holds the list-entry amounts, which would then count twice.
                BigDecimal fillActualAmount = filledActualAmount.add(fillcdAmountSum);

                BigDecimal filledchequeAmount = filledChequeDy.getBigDecimal("filledchequeamount");
                int size = filledActualNcdEntry.size();
                int cdSize = filledActualCdEntry.size();
                // The count covers every row in both entries after the new row is added, including
                // rows whose link is empty. For example, 3 existing non-list rows plus the new one
                // and 2 list rows give 6.
                int fillActualCount = size + cdSize;
                filledChequeDy.set("filledactualcount", fillActualCount);
                filledChequeDy.set("filledacutaiamount", fillActualAmount);
                // The difference is actual minus the recorded filled amount. An actual of 1000
                // against filledchequeamount 800 gives 200, and it is negative when less was found
                // than recorded.
                filledChequeDy.set("filleddiffamount", fillActualAmount.subtract(filledchequeAmount));
                SaveServiceHelper.save(chequeActualDy);
            }
            // The parent receives an empty ParamMap and the form closes; both happen only if the
            // saves above did not throw.
            ParamMap paramMap = new ParamMap();
            this.getView().returnDataToParent(paramMap);
            this.getView().close();
        }
    }

    /**
     * 设置非票据清单新增票据信息
     * @param formCheque  主表
     * @param inventoryDate  盘点日期
     * @param isinvalid    是否是作废票
     */
    private DynamicObject setInfo(DynamicObject formCheque, Date inventoryDate, boolean isinvalid) {
        StringJoiner stringJoiner = new StringJoiner(",");
        // The id is generated up front and set explicitly, so the record carries its key before it
        // is saved.
        long pkId = DB.genGlobalLongId();
        stringJoiner.add(String.valueOf(pkId));
        DynamicObject saveCheque = BusinessDataServiceHelper.newDynamicObject("cdm_actualchequef7");
        // A void cheque gets status "invalid" and any other cheque gets "used"; inventorystatus
        // and checkstatus always take the fixed codes below.
        if(isinvalid){
            saveCheque.set("chequestatus", "invalid");
        }else {
            saveCheque.set("chequestatus", "used");
        }
        saveCheque.set("id", pkId);
        saveCheque.set("org", formCheque.getDynamicObject("org"));
        saveCheque.set("purchuser", formCheque.getDynamicObject("purchase"));
        saveCheque.set("inventorystatus", "B");
        saveCheque.set("checkstatus", "A");
        //本方银行账户
        DynamicObject accountBank =  formCheque.getDynamicObject("accountbank");
        saveCheque.set("accountbank", accountBank);
        //本方开户银行
        saveCheque.set("bank", accountBank.getDynamicObject("bank"));
        saveCheque.set("currency", formCheque.getDynamicObject("currency"));
        Date payDate = formCheque.getDate("paydate");
        if(null != payDate){
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, so a pay date at
            // 15:30 becomes midnight of the same day; purchdate is treated the same way below.
            Date payDateNew = DateUtils.stringToDate(DateUtils.formatString(payDate,"yyyy-MM-dd"),"yyyy-MM-dd");
            saveCheque.set("paydate", payDateNew);
        }
        // The amount is copied unchanged; for a void cheque this is the zero set in
        // propertyChanged, unless it was edited afterwards.
        saveCheque.set("payamount", formCheque.getBigDecimal("payamount"));
        saveCheque.set("datadate", inventoryDate);
        saveCheque.set("billno", formCheque.getString("billno"));
        saveCheque.set("payeetype", formCheque.getString("payeetype"));
        saveCheque.set("receivertype", formCheque.getString("receivertype"));
        saveCheque.set("receiver", formCheque.getDynamicObject("receiver"));
        saveCheque.set("receivername", formCheque.getString("receivername"));
        Date purchDate = formCheque.getDate("purchdate");
        if(null != purchDate){
            Date purchDateNew = DateUtils.stringToDate(DateUtils.formatString(purchDate,"yyyy-MM-dd"),"yyyy-MM-dd");
            saveCheque.set("purchdate", purchDateNew);
        }
        return saveCheque;
    }


    /**
     * 加载收款人
     */
    private void receiverRegisterListener() {
        // Nothing is registered when the model has no receiver property.
        if (this.getModel().getProperty("receiver") != null) {
            BasedataEdit receiver = (BasedataEdit)this.getControl("receiver");
            // The payee type is read once, when listeners are registered, and the hook below
            // checks that captured value.
            String payeetype = this.getModel().getValue("payeetype") == null ? "" : this.getModel().getValue("payeetype").toString();
            Object receiverTypeStr = this.getModel().getValue("receivertype");
            // An empty receiver type is filled from any non-empty payee type, including "other",
            // which propertyChanged would clear instead.
            if (EmptyUtil.isNoEmpty(payeetype) && EmptyUtil.isEmpty(receiverTypeStr)) {
                this.getModel().setValue("receivertype", payeetype);
            }

            if (receiver != null) {
                receiver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    if (EmptyUtil.isEmpty(payeetype)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。",
                                "ChequeFilledAddEdit_1", "tmc-cdm-formplugin"), 2000);
                        beforeF7SelectEvent.setCancel(true);
                    } else {
                        // When the payee type is the organisation type, only organisations with
                        // fisbankroll set are listed and orgFuncId "08" is passed to the list;
                        // other types add no filter.
                        if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                            QFilter filter = new QFilter("fisbankroll", "=", "1");
                            showParameter.setCustomParam("orgFuncId", "08");
                            List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                            qfilter.add(filter);
                        }

                    }
                });
            }
        }
    }

    /**
     * 授权业务单元
     */
    private void authorizedCompanyListener() {
        BasedataEdit company = (BasedataEdit)this.getControl("org");
        company.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            // The organisation list is limited to organisations the current user is authorised for
            // in this app for cdm_chequeinventory.
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),
                    appId, "cdm_chequeinventory", "47156aff000000ac");
            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            // The same id list is passed both as the "range" custom parameter and as an id-in
            // filter.
            showParameter.setCustomParam("range", orgList);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
        });
    }

    /**
     * 币种过滤
     */
    private void addCurrencyListener() {
        BasedataEdit bankCurrency = (BasedataEdit) this.getControl("currency");
        if (Objects.nonNull(bankCurrency)) {
            bankCurrency.addBeforeF7SelectListener(evt -> {
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObject bankAcc = (DynamicObject) this.getModel().getValue("accountbank");
                DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");
                // As in the account picker, the currency picker is cancelled with a tip until an
                // organisation is chosen.
                if (EmptyUtil.isEmpty(orgDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。",
                            "DraftsInventoryEdit_2", "tmc-cdm-formplugin"), 2000);
                    evt.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                // With an account chosen, only the currencies held by that account are offered,
                // collected from its currency rows with empty rows skipped; an account holding two
                // currencies shows just those two. With no account, the list is not filtered.
                if (Objects.nonNull(bankAcc)) {
                    Set<Long> bankAccCurrIdSet = ((DynamicObjectCollection)bankAcc.getDynamicObjectCollection("currency")).stream().filter((e) -> {
                        return   EmptyUtil.isNoEmpty(e.getDynamicObject("fbasedataid"));
                    }).map((e) -> {
                        return Long.valueOf(e.getDynamicObject("fbasedataid").getLong("id"));
                    }).collect(Collectors.toSet());
                    listFilterParameter.getQFilters().add(new QFilter("id", "in", bankAccCurrIdSet));
                }
            });
        }
    }
}
