/*
 * Drives the edit page where a cheque inventory range is entered, then turns that range into
 * inventory data. On a new record it defaults the business date to midnight of the previous day.
 * It defaults the org to the login org when that org is a fund org, along with the org's base
 * currency. The org, bank account and currency pickers filter each other, and date edits are cut
 * to day precision. After a successful loadchequedata, but only when the page was opened with
 * isfromchequelist set to y, it rejects a date that already has an inventory. Otherwise it runs
 * addchequedata and returns the new bill id to the parent page.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据盘点范围编辑页
 **/
public class ChequeInventoryRangeEdit extends AbstractFormPlugin implements ListRowClickListener{
    private static Log logger = LogFactory.getLog(ChequeInventoryRangeEdit.class);

    /**
     * Set just before setBizDateByBizType writes datdate; the next propertyChanged call, whatever
     * property fired it, clears the flag and returns without handling.
     */
    private boolean skipPropChange;
    @Override
    public void registerListener(EventObject e) {
        // The three pickers get their pre-select filters here, once, before the page is used; the
        // org control is cast and used without a null check.
        super.registerListener(e);
        authorizedCompanyListener();
        addAccountListener();
        addCurrencyListener();
    }

    private void addAccountListener(){
        BasedataEdit bankAccount = (BasedataEdit) getControl("bankaccount");
        if (Objects.nonNull(bankAccount)) {
            // Before the account list opens, accounts are narrowed to the chosen currency; the org
            // is required first, but a missing org or currency only shows a tip and the list is
            // not cancelled.
            bankAccount.addBeforeF7SelectListener(evt ->{
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                DynamicObject orgDy = (DynamicObject)this.getModel().getValue("org");
                if (EmptyUtil.isEmpty(orgDy)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。","DraftsInventoryEdit_2", "tmc-cdm-formplugin", new Object[0]),2000);
                    return;
                }

                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if(Objects.nonNull(currency)){
                    // The account's currency field holds several values, so the filter matches
                    // through its fbasedataid sub-field; an account qualifies if any of its
                    // currencies equals the chosen one.
                    listFilterParameter.getQFilters().add(new QFilter("currency.fbasedataid","=", currency.getPkValue()));
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。","DraftsInventoryEdit_1", "tmc-cdm-formplugin", new Object[0]),2000);
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object dataDate = this.getModel().getValue("datdate");
        // Only an empty date is defaulted, so a date already supplied to the new record is kept.
        if(EmptyUtil.isEmpty(dataDate)) {
            setBizDateByBizType();
        }

        Object org = this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            RequestContext requestContext = RequestContext.get();
            //默认登录组织
            long orgId = requestContext.getOrgId();
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            // The login org is loaded in full to read its fund-org flag; loadSingle is assumed to
            // return a record here.
            DynamicObject currentOrg = BusinessDataServiceHelper.loadSingle(orgId, orgType);
            // A login org that is not a fund org is not filled in, and no currency is set.
            if (currentOrg.getBoolean("fisbankroll")) {
                this.getModel().setValue("org", orgId);
                //根据资金组织，带出资金组织的本位币
                long standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                // A zero id means no base currency was found, so the currency field is left
                // untouched.
                if (0L != standardCurrency){
                    this.getModel().setValue("currency", standardCurrency);
                }
            }
        }

        boolean isByBank = (boolean) getModel().getValue("isbybankaccount");
        FieldEdit fbank = (FieldEdit) this.getView().getControl("bankaccount");
        // Bank account is mandatory exactly when inventory is by bank account; the same rule is
        // reapplied whenever isbybankaccount changes.
        fbank.setMustInput(isByBank);
    }

    /**
     * 设置业务日期为前一日
     */
    private void setBizDateByBizType() {
        Date yesterday =  DateUtils.getLastDay(new Date(),1);
        // Formatting to yyyy-MM-dd and parsing back drops the time part, so a run at 15:30 yields
        // 00:00 of the day before.
        Date date = DateUtils.stringToDate(DateUtils.formatString(yesterday, "yyyy-MM-dd"), "yyyy-MM-dd");

        // Raised before the write so the date change this causes is swallowed by propertyChanged
        // instead of being handled again.
        skipPropChange = true;
        this.getModel().setValue("datdate", date);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(skipPropChange){
            skipPropChange = false;
            return;
        }

        String key = e.getProperty().getName();
        switch (key){
            case "org":
                // Any org change, including clearing it, clears the bank account.
                getModel().setValue("bankaccount", null);//清空银行账户
                //默认    带出资金组织的本位币
                Object org = this.getModel().getValue("org");
                // A cleared org stops here, so the currency keeps its last value.
                if (EmptyUtil.isNoEmpty(org)){
                    DynamicObject currentOrg = (DynamicObject) org;
                    long standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                    if (0L != standardCurrency){
                        this.getModel().setValue("currency", standardCurrency);
                    }
                }

                break;
            case "datdate":
                Object dateDy = this.getModel().getValue("datdate");
                if (null != dateDy){
                    // Same truncation as in setBizDateByBizType: a picked 18:45 is stored as 00:00
                    // of that same day, which keeps the later bizdate equality query matching.
                    Date date = DateUtils.stringToDate(DateUtils.formatString((Date) dateDy, "yyyy-MM-dd"), "yyyy-MM-dd");
                    this.getModel().setValue("datdate", date);
                }
                break;
            case "inventorydate":
                Object dateInventoryDy = this.getModel().getValue("inventorydate");
                if (null != dateInventoryDy){
                    Date inventoryDate = DateUtils.stringToDate(DateUtils.formatString((Date) dateInventoryDy, "yyyy-MM-dd"), "yyyy-MM-dd");
                    this.getModel().setValue("inventorydate", inventoryDate);
                }
                break;
            case "isbybankaccount":
                boolean isByBank = (boolean) getModel().getValue("isbybankaccount");
                FieldEdit fbank = (FieldEdit) this.getView().getControl("bankaccount");
                fbank.setMustInput(isByBank);
                // Turning by-account off also clears any account already chosen, so a value the
                // page no longer requires is not left behind.
                if (!isByBank){
                    getModel().setValue("bankaccount", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("loadinventorydata".equals(operateKey)){
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        FormShowParameter fsp = (FormShowParameter) this.getView().getFormShowParameter();
        String isfromChequelist = (String) fsp.getCustomParam("isfromchequelist");
        // Any value other than y, in any letter case, or no value at all, ends handling here, so
        // direct openings never generate inventory.
        if (EmptyUtil.isEmpty(isfromChequelist) ||  !"y".equalsIgnoreCase(isfromChequelist)){ //如果不是从票据列表进来的
            return;
        }

        if ("loadchequedata".equals(operateKey)){
            // Both the operation key and its success are required; a failed load leaves the page
            // as it is.
            if (e.getOperationResult().isSuccess()){ //加载成功
                //组织
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // The org is read without a null check, so this path expects a fund org to be
                // filled before loading.
                long orgId = org.getLong("id");
                //是否按银行账户盘点
                boolean isbyBankAccount = (boolean)this.getModel().getValue("isbybankaccount");
                boolean isinventoryfilled = (boolean)this.getModel().getValue("isinventoryfilled");
                Date datDate = (Date) this.getModel().getValue("datdate");//业务日期
                // The stored date is truncated again so the bizdate filter compares against
                // midnight.
                Date newDate = DateUtils.stringToDate(DateUtils.formatString(datDate, "yyyy-MM-dd"), "yyyy-MM-dd");

                QFilter orgIdQFilter = new QFilter("company","=", orgId);
                QFilter dateIdQFilter = new QFilter("bizdate","=", newDate);
                // In by-account mode two lookups run in order, and either hit blocks: an inventory
                // for this org, date and account, or a whole-org inventory for that date.
                if (isbyBankAccount){ //按银行账户
                    DynamicObject bankaccount = (DynamicObject) this.getModel().getValue("bankaccount");
                    // The account is read without a null check; the must-input rule set for
                    // by-account mode is what keeps it filled.
                    long bankAccountid = bankaccount.getLong("id");//银行账户
                    QFilter accountIdQFilter = new QFilter("bankaccount","=", bankAccountid);
                    // The by-account flag is compared as the character 1 or 0, matching how the
                    // query filters are built here.
                    QFilter byAccountQFilter = new QFilter("isbybankaccount","=", '1');
                    boolean isExistsByAcc = QueryServiceHelper.exists("cdm_chequeinventory", new QFilter[]{orgIdQFilter,dateIdQFilter,accountIdQFilter,byAccountQFilter});
                    if (isExistsByAcc){
                        this.getView().showTipNotification(ResManager.loadKDString("已存在该日期的盘点数据，不能重复盘点。","ChequeInventoryRangeEdit_1", "tmc-cdm-formplugin", new Object[0]),2000);
                        return;
                    }

                    QFilter noByAccountQFilter = new QFilter("isbybankaccount","=", '0');
                    boolean isExistsNoByAcc = QueryServiceHelper.exists("cdm_chequeinventory", new QFilter[]{orgIdQFilter,dateIdQFilter,noByAccountQFilter});
                    if (isExistsNoByAcc){
                        this.getView().showTipNotification(ResManager.loadKDString("已存在该日期的盘点数据，不能重复盘点。","ChequeInventoryRangeEdit_1", "tmc-cdm-formplugin", new Object[0]),2000);
                        return;
                    }
                }else{//不按银行账户
                    // Without an account, any inventory on this org and date blocks, whether or
                    // not it was taken by account.
                    boolean isExists = QueryServiceHelper.exists("cdm_chequeinventory", new QFilter[]{orgIdQFilter,dateIdQFilter});
                    if (isExists){
                        this.getView().showTipNotification(ResManager.loadKDString("已存在该日期的盘点数据，不能重复盘点。","ChequeInventoryRangeEdit_1", "tmc-cdm-formplugin", new Object[0]),2000);
                        return;
                    }
                }

                 //生成盘点数据
                callAddInventoryData();
            }
        }
    }

    private void callAddInventoryData(){
        // Passing true asks the model for its full data entity, which is handed to the operation
        // below as the sole input record.
        DynamicObject dataDy = this.getModel().getDataEntity(true);
        // Runs addchequedata on the current range data, then hands the inventoryBillId from the
        // bill-number map back to the parent view and closes. On a failure or without an id, the
        // page stays open and shows the errors, or a general failure without any.
        OperationResult  operationResult = OperationServiceHelper.executeOperate("addchequedata", "cdm_chequeinventoryrange", new DynamicObject[]{dataDy}, OperateOption.create());
        if (EmptyUtil.isNoEmpty(operationResult)){
            Map<Object, String> billNosMap = operationResult.getBillNos();
            // Success alone is not enough: the result must also carry a non-empty inventoryBillId
            // in its bill-number map.
            if (operationResult.isSuccess() && EmptyUtil.isNoEmpty(billNosMap.get("inventoryBillId"))) {
                String inventoryBillId = billNosMap.get("inventoryBillId");
                //保存成功后返回父页面，把生成的inventoryBillId交给父页面
                ParamMap paramMap = new ParamMap();
                paramMap.put("inventoryBillId",inventoryBillId);
                this.getView().returnDataToParent(paramMap); //返回父页面
                this.getView().close();
            }else{
                // All error messages carried by the result are joined; if none exist the fixed
                // failure text is shown instead.
                String allErrorInfo = TmcOperateServiceHelper.decodeMultiErrorMsg(operationResult);
                this.getView().showErrorNotification(EmptyUtil.isNoEmpty(allErrorInfo) ? allErrorInfo : ResManager.loadKDString("生成盘点数据失败。",
                        "ChequeInventoryRangeEdit_2", "tmc-cdm-formplugin", new Object[0]));
            }

        }
    }

    private void authorizedCompanyListener() {
        BasedataEdit company = (BasedataEdit) this.getControl("org");
        //过滤授权资金组织
        company.addBeforeF7SelectListener(evt -> {

            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

            String appId = this.getView().getFormShowParameter().getAppId();
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, "cdm_chequeinventory", "47156aff000000ac");
            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            // The same id list goes both into the range custom parameter and into an id-in filter
            // on the org list.
            showParameter.setCustomParam("range", orgList);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));

        });
    }

    private void addCurrencyListener(){
        BasedataEdit bankCurrency = (BasedataEdit) getControl("currency");
        if (Objects.nonNull(bankCurrency)) {
            // Unlike the account picker, a missing org cancels the currency picker, so the list
            // never opens without an org.
            bankCurrency.addBeforeF7SelectListener(evt ->{
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObject bankAcc = (DynamicObject)this.getModel().getValue("bankaccount");
                DynamicObject orgDy = (DynamicObject)this.getModel().getValue("org");
                if (EmptyUtil.isEmpty(orgDy)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。","DraftsInventoryEdit_2", "tmc-cdm-formplugin", new Object[0]),2000);
                    evt.setCancel(true);
                    return;
                }

                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                // With no account chosen, the currency list stays unfiltered.
                if(Objects.nonNull(bankAcc)){
                    // Currency rows whose fbasedataid is empty are skipped, and duplicates
                    // collapse in the set; an account with two rows for the same currency adds one
                    // id.
                    Set<Long> bankAccCurrIdSet = bankAcc.getDynamicObjectCollection("currency").stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("fbasedataid"))).map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    listFilterParameter.getQFilters().add(new QFilter("id","in", bankAccCurrIdSet));
                }
            });
        }
    }
}
