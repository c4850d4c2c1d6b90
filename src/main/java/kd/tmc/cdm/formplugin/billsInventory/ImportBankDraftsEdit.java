/*
 * Runs the bank draft import dialog, which collects an org, a bank account, a data date and an
 * import way before handing them back to the parent form. With import way "bei" the date defaults
 * to today, otherwise to yesterday, and the login org is preset when it is a fund org. Before
 * "confirmop" runs, the account and date must be filled in, and drafts for them must not already
 * have an entry with inventory status "B". After success, "bei" runs "querybeidrafts" and returns
 * only the data source. Other ways return the biztype, org, account and date as text. The
 * skipPropChange flag works as in the inventory form.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description:
 * 票据导入表单插件
 */
public class ImportBankDraftsEdit extends AbstractFormPlugin implements ListRowClickListener {

    /**
     * Set just before a programmatic setValue of "datadate". The next propertyChanged call
     * consumes it and skips handling.
     */
    private boolean skipPropChange;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object dataDate = this.getModel().getValue("datadate");
        if (EmptyUtil.isEmpty(dataDate)) {
            setBizDateByBizType();
        }

        Object org = this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            RequestContext requestContext = RequestContext.get();
            long orgId = requestContext.getOrgId();
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            // The org is read through the cache and preset only when its "fisbankroll" flag is
            // true; no currency is set here.
            DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
            if (currentOrg.getBoolean("fisbankroll")) {
                getModel().setValue("org", orgId);
            }
        }
    }

    /**
     * With import way "bei" the date is today at 00:00; with any other value, including null, it
     * is yesterday at 00:00. Both go through "yyyy-MM-dd" text to drop the time.
     */
    private void setBizDateByBizType() {
        String importWay = (String) this.getModel().getValue("importway");
        if ("bei".equals(importWay)) {
            Date date = DateUtils.stringToDate(DateUtils.formatString(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
            this.skipPropChange = true;
            this.getModel().setValue("datadate", date);
        } else {
            Date yesterday = DateUtils.getLastDay(new Date(), 1);
            Date date = DateUtils.stringToDate(DateUtils.formatString(yesterday, "yyyy-MM-dd"), "yyyy-MM-dd");
            this.skipPropChange = true;
            this.getModel().setValue("datadate", date);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (this.skipPropChange) {
            this.skipPropChange = false;
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            // Changing the import way recomputes the data date and overwrites any date the user
            // entered.
            case "importway":
                setBizDateByBizType();
                break;
            case "org":
                // A new org clears the bank account chosen under the old one.
                getModel().setValue("bankaccount", null);
                break;
            case "datadate":
                Object datadate = this.getModel().getValue("datadate");
                // A cleared date only shows an error. The flag stays unset, and beforeDoOperation
                // blocks "confirmop" later.
                if (null == datadate) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写数据日期。", "BankDraftsSaveValidator_1_2", "tmc-cdm-business",
                            new Object[0]));
                    return;
                }
                Date date = DateUtils.stringToDate(DateUtils.formatString((Date) datadate, "yyyy-MM-dd"), "yyyy-MM-dd");
                // Without the flag, this setValue would come back into this case and truncate the
                // date again.
                this.skipPropChange = true;
                this.getModel().setValue("datadate", date);
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if ("btnok".equals(key)) {

            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Checks run in order and stop at the first failure: account, then date, then
        // already-inventoried data.
        if ("confirmop".equals(operateKey)) {
            String importWay = (String) this.getModel().getValue("importway");
            DynamicObject bankaccount = (DynamicObject) this.getModel().getValue("bankaccount");
            if (null == bankaccount) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写银行账号。", "BankDraftsSaveValidator_1_1", "tmc-cdm-business",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            Date datadate = (Date) this.getModel().getValue("datadate");
            if (null == datadate) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写数据日期。", "BankDraftsSaveValidator_1_2", "tmc-cdm-business",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            // All three filters must hold. Any row found means that account already has
            // inventoried entries for that day, so re-importing is refused.
            DynamicObjectCollection bankDraftsDb = QueryServiceHelper.query("cdm_bankdrafts", "id,bankaccount,datadate,bankdraftentry.e_inventorystatus"
                    , new QFilter[]{new QFilter("bankaccount", "=", bankaccount.getLong("id")), new QFilter("datadate", "=", datadate), new QFilter("bankdraftentry.e_inventorystatus", "=", "B")});
            if (EmptyUtil.isNoEmpty(bankDraftsDb)) {
                String bankAccName = bankaccount.getString("name");
                String dateStr = DateUtils.formatString(datadate, "yyyy-MM-dd");
                // The message is filled with the date as "yyyy-MM-dd" text and the account name.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据日期：%1$s, 银行账户：%2$s：不能重复维护已盘点的数据。",
                        "BankDraftsSaveValidator_1", "tmc-cdm-business", new Object[]{}), dateStr, bankAccName));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("confirmop".equals(operateKey) && e.getOperationResult().isSuccess()) {
            String importWay = (String) this.getModel().getValue("importway");
            if ("bei".equals(importWay)) {
                DynamicObject dataDy = getModel().getDataEntity(true);
                // Sends the full form entity, entries included, to "querybeidrafts" on
                // cdm_importbankdata. Only a successful result closes the dialog.
                OperationResult operationResult = OperationServiceHelper.executeOperate("querybeidrafts",
                        "cdm_importbankdata", new DynamicObject[]{dataDy}, OperateOption.create());
                if (EmptyUtil.isNoEmpty(operationResult)) {
                    if (operationResult.isSuccess()) {
                        ParamMap paramMap = new ParamMap();
                        paramMap.put("dataSource", "bei");
                        this.getView().returnDataToParent(paramMap);
                        this.getView().close();
                    } else {
                        // Joins every non-empty error message from all validation results with
                        // CRLF. If none is found, nothing is shown and the dialog stays open.
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                        StringJoiner stringJoiner = new StringJoiner("\r\n");
                        for (ValidateResult validateError : validateErrors) {
                            List<OperateErrorInfo> allErrorInfos = validateError.getAllErrorInfo();
                            for (OperateErrorInfo allErrorMsg : allErrorInfos) {
                                if (EmptyUtil.isNoEmpty(allErrorMsg)) {
                                    stringJoiner.add(allErrorMsg.getMessage());
                                }
                            }
                        }
                        if (EmptyUtil.isNoEmpty(stringJoiner.toString())) {
                            getView().showErrorNotification(stringJoiner.toString());
                        }
                    }
                }
            } else {
                // Non-"bei" ways do not import here. They pass the conditions to the parent form
                // and close.
                ParamMap paramMap = new ParamMap();
                DynamicObject orgDy = (DynamicObject) getModel().getValue("org");
                DynamicObject bankaccount = (DynamicObject) getModel().getValue("bankaccount");
                Date datadate = (Date) getModel().getValue("datadate");
                String biztype = (String) getModel().getValue("biztype");
                paramMap.put("dataSource", "import");
                paramMap.put("biztype", biztype);
                // Org and account ids are passed as strings and the date as "yyyy-MM-dd" text. An
                // empty org (the login org is no fund org) is passed as null.
                paramMap.put("orgid", null == orgDy ? null : orgDy.getString("id"));
                paramMap.put("bankaccid", bankaccount.getString("id"));
                paramMap.put("bankaccid", bankaccount.getString("id"));
                // The date is handed over as "yyyy-MM-dd" text, without a time.
                paramMap.put("datadate", DateUtils.formatString(datadate, "yyyy-MM-dd"));
                this.getView().returnDataToParent(paramMap);
                this.getView().close();
            }
        }
    }
}
