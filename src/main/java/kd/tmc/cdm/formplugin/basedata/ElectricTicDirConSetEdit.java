/*
 * Maintains one business account setting per company and direct-connection channel. A change to
 * company, financial org type or channel clears the fields that depend on it. Choosing an account
 * copies that account's bank interface and bank name onto the form. The account F7 will not open
 * until a company is chosen, or, when the financial org type is "0", until a channel is also
 * chosen; when it opens it lists only accounts that match the org, the type, a configured
 * interface and the ECD function. A successful save closes the form.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;

/**
 * 银企直联-业务账户维护 表单插件
 *
 */
public class ElectricTicDirConSetEdit extends AbstractBasePlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read, for both the new and the old value.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        switch (propertyName){
            case "defaultaccount":
                // Clearing the account returns here, so bank interface and bank name keep whatever
                // values they already had.
                if (newValue == null) return;
                // 根据账户带出银行接口、开户银行字段
                Object bankInterface = ((DynamicObject) newValue).get("bankinterface");
                Object bankId = ((DynamicObject) newValue).get("bank.id");
                // The bank name is not read from the account itself: the bank record is loaded
                // from bd_finorginfo by the account's bank id, and its bebank name is read from
                // that record.
                DynamicObject bankInfo = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                Object bankName = bankInfo.get("bebank.name");
                getModel().setValue("bankinterface", bankInterface);
                getModel().setValue("bankname", bankName);
                break;
            case "directconnchannel":
                // 清空账户
                getModel().setValue("defaultaccount", null);
                break;
            case "company":
                // Channel and account are cleared only when an existing company is replaced;
                // setting the first company, where the old value is null, clears nothing.
                if (oldValue != null && !oldValue.equals(newValue)) {
                    getModel().setValue("directconnchannel", null);
                    getModel().setValue("defaultaccount", null);
                }
                break;
            case "finorgtype":
                // The type is read from the model rather than from the change data. For any type
                // other than "0" the channel is cleared, since the channel is required and
                // filtered only for type "0".
                String finOrgType = (String) getModel().getValue("finorgtype");
                if (!"0".equals(finOrgType)) {
                    getModel().setValue("directconnchannel", null);
                }
                break;
            default:
        }
    }

    /**
     * 保存成功后关闭当前页面
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the save operation closes the view, and only after it succeeds, so a failed save
        // leaves the form open.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener is attached once, at registration. Its lambda reads the model each time
        // the F7 opens, so it always sees the current company, channel and type.
        ticketAccountF7Filter();
    }

    /**
     * 业务账户过滤
     */
    private void ticketAccountF7Filter() {
        BasedataEdit accountObj = this.getControl("defaultaccount");
        accountObj.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = (DynamicObject) getModel().getValue("company");
            DynamicObject channelObj = (DynamicObject) getModel().getValue("directconnchannel");
            String finOrgType = (String) getModel().getValue("finorgtype");
            // The company is checked before the channel. Cancelling the event keeps the account
            // list from opening.
            if (Objects.isNull(orgObj)){
                getView().showErrorNotification(ResManager.loadKDString("请先选择资金组织。", "ElectricTicDirConSetEdit_0", "tmc-bei-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            if ("0".equals(finOrgType) && Objects.isNull(channelObj)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择直连渠道。", "ElectricTicDirConSetEdit_1", "tmc-cdm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

            // The org id is the company's primary key parsed from its string form; for example,
            // primary key 100 gives orgID 100. TmcAccountHelper then builds the account-bank
            // filter for that org.
            long orgID = Long.parseLong(orgObj.getPkValue().toString());
            QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
            // 过滤金融机构类型
            QFilter finOrgTypeFilter = new QFilter("bank.finorgtype.type", "=", finOrgType);
            // 过滤是否配置接口
            QFilter isEBFilter = new QFilter("issetbankinterface", "=", "1");
            // 过滤支持功能
            QFilter beBankFilter = new QFilter("bebankfunc", "like", "%" + BankFuncEnum.ECD.getValue() + "%");
            // 过滤直连渠道
            if ("0".equals(finOrgType)) {
                // The check above has already cancelled the F7 if the type is "0" and no channel
                // is chosen, so a channel exists whenever this runs. The channel condition is
                // and-ed into the org filter rather than added as a separate entry.
                Long channelId = channelObj.getLong("id");
                accountAuthAssignFilter.and(new QFilter("bank.bank_cate.id", "=", channelId));
            }
            // All four conditions replace the F7 list's filters. For example, with type "1" the
            // list shows the org's accounts whose bank has type "1", has an interface configured
            // and has ECD in bebankfunc, with no channel restriction.
            showPara.getListFilterParameter().setQFilters(Arrays.asList(accountAuthAssignFilter, finOrgTypeFilter, isEBFilter, beBankFilter));

        });
    }
}
