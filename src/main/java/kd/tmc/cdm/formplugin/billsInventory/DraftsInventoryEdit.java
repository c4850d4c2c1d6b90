/*
 * Drives a bills inventory range form through setting its query conditions and starting an
 * inventory run. F7 listeners limit the fund org to orgs the user is authorized for, limit
 * currencies to those of the chosen bank account, and limit bank accounts to the chosen currency.
 * New records get yesterday as the data date, and the login org and its main currency when that
 * org is a fund org. After "loadinventorydata" succeeds, cdm_bankdrafts is queried for the same
 * org, date and currency, plus the account in by-account mode. Depending on the result, the run is
 * refused, "addinventorydata" runs at once, or the user is asked to confirm first. The new
 * inventory bill id goes back to the parent form.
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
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
 * @Description:
 * 票据盘点表单插件
 */
public class DraftsInventoryEdit extends AbstractFormPlugin implements ListRowClickListener {

    private static Log logger = LogFactory.getLog(DraftsInventoryEdit.class);
    /**
     * Set just before a programmatic setValue. The next propertyChanged call, for whichever field,
     * clears it and returns without handling that change.
     */
    private boolean skipPropChange;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        authorizedCompanyListener();
        addAccountListener();
        addCurrencyListener();
    }

    /**
     * Before the bank account picker opens, it requires a fund org and a currency. It then shows
     * only accounts whose multi-value currency field holds the chosen currency. Without either
     * value the picker is cancelled and a tip is shown.
     */
    private void addAccountListener() {

        BasedataEdit bankAccount = (BasedataEdit) this.getControl("bankaccount");
        if (Objects.nonNull(bankAccount)) {
            bankAccount.addBeforeF7SelectListener(evt -> {
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                DynamicObject orgDy = (DynamicObject) getModel().getValue("org");
                if (EmptyUtil.isEmpty(orgDy)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择资金组织。", "DraftsInventoryEdit_2", "tmc-cdm-formplugin",
                                    new Object[0]), 2000);
                    evt.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();

                if (Objects.nonNull(currency)) {
                    // The filter targets the base data id inside the account's multi-select
                    // currency field, so an account holding several currencies matches on any one
                    // of them.
                    listFilterParameter.getQFilters().add(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
                } else {
                    evt.setCancel(true);
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择币种。", "DraftsInventoryEdit_1", "tmc-cdm-formplugin",
                                    new Object[0]), 2000);
                }

            });
        }
    }

    /**
     * Before the currency picker opens, it requires a fund org. When a bank account is already
     * chosen, only the currencies held by that account are listed; with no account, the list is
     * not narrowed.
     */
    private void addCurrencyListener() {

        BasedataEdit bankCurrency = (BasedataEdit) this.getControl("currency");
        if (Objects.nonNull(bankCurrency)) {
            bankCurrency.addBeforeF7SelectListener(evt -> {
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                DynamicObject bankAcc = (DynamicObject) this.getModel().getValue("bankaccount");
                DynamicObject orgDy = (DynamicObject) getModel().getValue("org");
                if (EmptyUtil.isEmpty(orgDy)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择资金组织。", "DraftsInventoryEdit_2", "tmc-cdm-formplugin",
                                    new Object[0]), 2000);
                    evt.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if (Objects.nonNull(bankAcc)) {
                    // Entries with an empty currency are skipped. For example, an account holding
                    // currencies with ids 1 and 2 yields the filter id in {1, 2}.
                    Set<Long> bankAccCurrIdSet = bankAcc.getDynamicObjectCollection("currency").stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("fbasedataid"))).map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    listFilterParameter.getQFilters().add(new QFilter("id", "in", bankAccCurrIdSet));
                }
            });
        }
    }


    /**
     * Defaults the new record: the data date when empty, then the org and its main currency when
     * the login org is a fund org. Finally, the bank account field becomes required exactly when
     * "isbybankaccount" is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object dataDate = this.getModel().getValue("datdate");
        if (EmptyUtil.isEmpty(dataDate)) {
            setBizDateByBizType();
        }

        Object org = this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            RequestContext requestContext = RequestContext.get();
            long orgId = requestContext.getOrgId();
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObject currentOrg = BusinessDataServiceHelper.loadSingle(orgId, orgType);
            if (currentOrg.getBoolean("fisbankroll")) {
                getModel().setValue("org", orgId);
                // A result of 0 means no main currency was found, so the currency field is left
                // untouched.
                long standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                if (0L != standardCurrency) {
                    this.getModel().setValue("currency", standardCurrency);
                }
            }
        }
        boolean isByBank = (boolean) this.getModel().getValue("isbybankaccount");
        this.getView().<FieldEdit>getControl("bankaccount").setMustInput(isByBank);
    }

    /**
     * Yesterday is formatted as "yyyy-MM-dd" and parsed back, which drops the time. For example, a
     * call at 15:20 yields the previous day at 00:00.
     */
    private void setBizDateByBizType() {
        Date yesterday = DateUtils.getLastDay(new Date(), 1);
        Date date = DateUtils.stringToDate(DateUtils.formatString(yesterday, "yyyy-MM-dd"), "yyyy-MM-dd");
        // Marks the datdate change that follows so propertyChanged does not handle it.
        this.skipPropChange = true;
        this.getModel().setValue("datdate", date);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (this.skipPropChange) {
            this.skipPropChange = false;
            return;
        }
        // Each case reacts only to user or external changes, because programmatic sets guarded by
        // skipPropChange never reach this switch.
        String key = e.getProperty().getName();
        switch (key) {
            case "org":
                // A new org clears the bank account chosen under the old one. The currency is
                // reset to the new org's main currency only when that id is non-zero.
                getModel().setValue("bankaccount", null);
                Object org = getModel().getValue("org");
                if (EmptyUtil.isNoEmpty(org)) {
                    DynamicObject currentOrg = (DynamicObject) org;
                    long standardCurrency = DraftHelper.getMainCurrByOrg(currentOrg);
                    if (0L != standardCurrency) {
                        this.getModel().setValue("currency", standardCurrency);
                    }
                }
                break;
            case "datdate":
                Object dateDy = getModel().getValue("datdate");
                if (null != dateDy) {
                    // Drops the time of day, so the equality filter on the data date in
                    // afterDoOperation compares whole days. This setValue is not guarded by
                    // skipPropChange.
                    Date date = DateUtils.stringToDate(DateUtils.formatString((Date) dateDy, "yyyy-MM-dd"), "yyyy-MM-dd");
                    getModel().setValue("datdate", date);
                }
                break;
            case "inventorydate":
                Object dateInventoryDy = getModel().getValue("inventorydate");
                if (null != dateInventoryDy) {
                    Date inventoryDate = DateUtils.stringToDate(DateUtils.formatString((Date) dateInventoryDy, "yyyy-MM-dd"), "yyyy-MM-dd");
                    getModel().setValue("inventorydate", inventoryDate);
                }
                break;
            // Keeps the required mark on bankaccount in step with the checkbox. Unchecking also
            // clears any chosen account, because the query then ignores accounts.
            case "isbybankaccount":
                boolean isByBank = (boolean) this.getModel().getValue("isbybankaccount");
                this.getView().<FieldEdit>getControl("bankaccount").setMustInput(isByBank);
                if (!isByBank) {
                    getModel().setValue("bankaccount", null);
                }
                break;
            default:
                break;
        }
    }


    /**
     * For "loadinventorydata" only, the operation is cancelled in by-account mode when no account
     * is filled in. This matches the required mark that propertyChanged puts on the field.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("loadinventorydata".equals(operateKey)) {
            Object bankAccount = getModel().getValue("bankaccount");
            boolean isByBankAccount = (boolean) this.getModel().getValue("isbybankaccount");
            if (isByBankAccount && null == bankAccount) {
                getView().showErrorNotification(
                        ResManager.loadKDString("请填写银行账户。", "DraftsInventoryEdit_5", "tmc-cdm-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("loadinventorydata".equals(operateKey) && e.getOperationResult().isSuccess()) {
            // Org and currency are read as base data objects and only their ids go into the
            // filters.
            long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            long currencyId = ((DynamicObject) this.getModel().getValue("currency")).getLong("id");
            boolean isbyBankAccount = (boolean) this.getModel().getValue("isbybankaccount");

            Date datDate = (Date) this.getModel().getValue("datdate");
            // The date is truncated to the day again so the equality on "datadate" matches
            // regardless of any time part.
            Date newDate = DateUtils.stringToDate(DateUtils.formatString(datDate, "yyyy-MM-dd"), "yyyy-MM-dd");
            QFilter orgIdQFilter = new QFilter("org", "=", orgId);
            QFilter dateIdQFilter = new QFilter("datadate", "=", newDate);
            QFilter currencyIdQFilter = new QFilter("billcurrency", "=", currencyId);
            QFilter paramQFilter = orgIdQFilter.and(dateIdQFilter).and(currencyIdQFilter);
            // The account condition is added only in by-account mode. Otherwise drafts of every
            // account of the org count.
            if (isbyBankAccount) {
                long bankAccountid = ((DynamicObject) this.getModel().getValue("bankaccount")).getLong("id");
                QFilter accountIdQFilter = new QFilter("bankaccount", "=", bankAccountid);
                paramQFilter.and(accountIdQFilter);
            }
            // Selecting an entry field returns one row per draft entry, each carrying that entry's
            // inventory status.
            DynamicObjectCollection inventoryResult = QueryServiceHelper.query("cdm_bankdrafts",
                    "id,bankdraftentry,bankdraftentry.e_inventorystatus"
                    , new QFilter[]{paramQFilter});
            if (EmptyUtil.isNoEmpty(inventoryResult) && inventoryResult.size() > 0) {
                // Status "B" counts as already inventoried. If any single row has it, a tip is
                // shown and nothing is generated; for example, three rows with one "B" still stop
                // the run.
                Set<DynamicObject> inventoriedResult = inventoryResult.stream().filter(o -> "B".equals(o.getString("bankdraftentry.e_inventorystatus"))).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(inventoriedResult)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("数据日期的数据已经盘点完毕，不能重复盘点。",
                                    "DraftsInventoryEdit_3", "tmc-cdm-formplugin", new Object[0]), 2000);
                    return;
                }
                logger.info("has no data");
                callAddInventoryData();
            } else {
                // With no bank draft data at all, the user must confirm. The "inventoryconfirm"
                // callback id routes the answer to confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("票据盘点，需要通过银行票据数据功能导入实点票据数据作为盘点依据，是否继续盘点？",
                        "DraftsInventoryEdit_4", "tmc-cdm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("inventoryconfirm", this));
            }
        }
    }


    /**
     * Runs "addinventorydata" on the current record. If the result carries an "inventoryBillId",
     * that id is returned to the parent form and this form is closed; otherwise its errors are shown.
     */
    private void callAddInventoryData() {
        // The full entity, entries included, is passed to the operation on cdm_billinventoryrange.
        DynamicObject dataDy = getModel().getDataEntity(true);
        OperationResult operationResult = OperationServiceHelper.executeOperate("addinventorydata",
                "cdm_billinventoryrange", new DynamicObject[]{dataDy}, OperateOption.create());
        if (EmptyUtil.isNoEmpty(operationResult)) {
            Map<Object, String> billNosMap = operationResult.getBillNos();
            // The operation reports the generated inventory bill id through its bill number map
            // under the key "inventoryBillId". The success path needs both a success flag and a
            // non-empty id.
            if (operationResult.isSuccess() && EmptyUtil.isNoEmpty(billNosMap.get("inventoryBillId"))) {
                String inventoryBillId = billNosMap.get("inventoryBillId");
                ParamMap paramMap = new ParamMap();
                paramMap.put("inventoryBillId", inventoryBillId);
                this.getView().returnDataToParent(paramMap);
                this.getView().close();
            } else {
                // The form stays open and shows the errors, or a general failure without any.
                String errors = TmcOperateServiceHelper.decodeMultiErrorMsg(operationResult);
                getView().showErrorNotification(EmptyUtil.isNoEmpty(errors) ? errors : ResManager.loadKDString("生成盘点数据失败。",
                        "DraftsInventoryEdit_6", "tmc-cdm-formplugin", new Object[0]));
            }
        }
    }


    /**
     * The inventory is generated after the confirm dialog only when the callback id is
     * "inventoryconfirm" and the result equals MessageBoxResult.Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        if ("inventoryconfirm".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                callAddInventoryData();
            }
        }
    }

    /**
     * Before the org picker opens, it lists only the bank orgs the current user is authorized for
     * under this app, the entity "cdm_businessnventory" and the given permission item id. The same
     * id list is also handed to the picker as custom parameter "range".
     */
    private void authorizedCompanyListener() {
        BasedataEdit company = (BasedataEdit) this.getControl("org");
        company.addBeforeF7SelectListener(
                evt -> {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    String appId = this.getView().getFormShowParameter().getAppId();
                    DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),
                            appId, "cdm_businessnventory", "47156aff000000ac");
                    List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
                    showParameter.setCustomParam("range", orgList);
                    showParameter.getListFilterParameter().getQFilters().add(
                            new QFilter("id", "in", orgList));
                });
    }

}
