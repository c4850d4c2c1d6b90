/*
 * Runs an edit dialog for receiving information: it fills its fields from the opener's custom
 * parameters, keeps the payer fields consistent with the payer type, and sends the chosen values
 * back to the parent form when OK is clicked. The order of events matters. beforeBindData seeds
 * the model, and registerListener hooks the OK button and the settlement-type lookup filter.
 * propertyChanged clears or derives payer fields as the user edits them. beforeClick can veto OK,
 * and only when it does not is click allowed to call returnDataToParent, which builds the result
 * map and closes the view.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.AcceptPromiseTypeEnum;

public class RecInfoEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Each custom parameter is copied into its field only when present and non-empty, so an
        // opener can prefill any subset and the rest keep their defaults.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object eReceivingType = showParameter.getCustomParam("e_receivingtype");
        if (!ObjectUtils.isEmpty(eReceivingType)){
            this.getModel().setValue("e_receivingtype",eReceivingType);
        }
        Object ePayerType = showParameter.getCustomParam("e_payertype");
        if (!ObjectUtils.isEmpty(ePayerType)){
            // The payer type is written before any payer value, because a payer-type change clears
            // e_payerid and e_payer in propertyChanged; writing the payer first could let it be
            // wiped.
            this.getModel().setValue("e_payertype",ePayerType);
            Object ePayerBaseType = showParameter.getCustomParam("e_payerbasetype");
            // The base type is copied whenever a payer type was passed, even if the
            // e_payerbasetype parameter itself is empty.
            this.getModel().setValue("e_payerbasetype",ePayerBaseType);
        }
        Object ePayer = showParameter.getCustomParam("e_payer");
        // A passed payer is used only when a payer type was also passed. For type OTHER, the
        // free-text e_payer is set. For any other type, the e_payerid parameter is read instead,
        // and it is only consulted when e_payer was also supplied.
        if (!ObjectUtils.isEmpty(ePayer)){
            if (!ObjectUtils.isEmpty(ePayerType) && AcceptPromiseTypeEnum.OTHER.getValue().equals(ePayerType)){
                this.getModel().setValue("e_payer",ePayer);
            }else if (!ObjectUtils.isEmpty(ePayerType)){
                Object ePayerId = showParameter.getCustomParam("e_payerid");
                this.getModel().setValue("e_payerid",ePayerId);
            }
        }
        Object eFundFlowItem = showParameter.getCustomParam("e_fundflowitem");
        if (!ObjectUtils.isEmpty(eFundFlowItem)){
            this.getModel().setValue("e_fundflowitem",eFundFlowItem);
        }
        Object eExplain = showParameter.getCustomParam("e_explain");
        if (!ObjectUtils.isEmpty(eExplain)){
            this.getModel().setValue("e_explain",eExplain);
        }
        Object eSettleType = showParameter.getCustomParam("e_settletype");
        if (!ObjectUtils.isEmpty(eSettleType)){
            this.getModel().setValue("e_settletype", eSettleType);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // The lookup filter is attached here, so it is in place before the user can open the
        // e_settletype selector.
        fillSettleTypeF7();
    }
    private void fillSettleTypeF7() {
        //承兑结算方式
        BasedataEdit settleType = this.getControl("e_settletype");
        //按结算类型过滤可选项
        settleType.addBeforeF7SelectListener(evt -> {
            // Runs each time the selector opens and appends to its existing filters, limiting
            // choices to records whose settlementtype is one of the four listed codes.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("settlementtype", "in", new String[]{"1", "2", "5", "6"}));
        });
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            DynamicObject ePayerId = (DynamicObject) this.getModel().getValue("e_payerid");
            String ePayer = (String) this.getModel().getValue("e_payer");
            String ePayerType = (String) this.getModel().getValue("e_payertype");
            // Blocks OK when a payer type is chosen but neither a payer record nor a payer text is
            // filled. Cancelling the event keeps click from running, so nothing is returned and
            // the dialog stays open.
            if (!ObjectUtils.isEmpty(ePayerType) && ObjectUtils.isEmpty(ePayerId) && ObjectUtils.isEmpty(ePayer)) {
                this.getView().showTipNotification(ResManager.loadKDString("付款人类型有值时付款人不能为空。", "RecInfoEditPlugin_1", "tmc-cdm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            this.returnDataToParent();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is examined, so a multi-row change is handled by its first
        // row.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();

        switch (propName) {
            case "e_receivingtype":
                // Reselecting the same non-empty receiving type does nothing, and choosing a
                // different non-empty one also falls through to break without side effects.
                if (!ObjectUtils.isEmpty(newValue) && newValue.equals(oldValue)) {
                    return;
                }
                if (ObjectUtils.isEmpty(newValue)){
                    // Clearing the receiving type resets the payer type, whose own change handling
                    // then clears the dependent payer fields.
                    this.getModel().setValue("e_payertype","");
                    return;
                }

                break;
            case "e_payertype":
                if (newValue.equals(oldValue)) {
                    return;
                }
                // For OTHER, all three payer fields are emptied and the payer is typed as text.
                // For any other type, the type value itself becomes e_payerbasetype; for example,
                // picking type "X" sets e_payerbasetype to "X" and empties the old payer
                // selection.
                if (AcceptPromiseTypeEnum.OTHER.getValue().equals(newValue)){
                    this.getModel().setValue("e_payerbasetype","");
                    this.getModel().setValue("e_payerid","");
                    this.getModel().setValue("e_payer","");
                }else {
                    this.getModel().setValue("e_payerid","");
                    this.getModel().setValue("e_payer","");
                    this.getModel().setValue("e_payerbasetype",newValue);
                }
                break;
            case "e_payerid":
                // The current model value is read rather than the change set. A selected record's
                // primary key is mirrored into e_payer (picking a record with key 1001 writes
                // 1001), so beforeClick sees a payer either way.
                Object ePayerId = this.getModel().getValue("e_payerid");
                if (ePayerId != null){
                    this.getModel().setValue("e_payer",((DynamicObject)ePayerId).getPkValue());
                }else {
                    this.getModel().setValue("e_payer","");
                }
                break;
        }
    }
    /**
     * 确定返回结果
     */
    private void returnDataToParent() {
        IDataModel model = this.getModel();
        // e_receivingtype and e_payertype are always put in the map, even when null, while the
        // other fields are added only when they carry a value.
        Map<String, Object> data = new HashMap();
        //收款方式
        DynamicObject eReceivingType = (DynamicObject)model.getValue("e_receivingtype");
        data.put("e_receivingtype",eReceivingType);
        //付款人类型
        Object ePayerType = model.getValue("e_payertype");
        data.put("e_payertype",ePayerType);
        // Only one payer representation is returned: e_payer for OTHER, or e_payerid plus
        // e_payerbasetype for any other non-empty type. An empty type returns neither.
        if (AcceptPromiseTypeEnum.OTHER.getValue().equals(ePayerType)){
            //付款人
            Object ePayer = model.getValue("e_payer");
            data.put("e_payer",ePayer);
        }else if(!ObjectUtils.isEmpty(ePayerType)){
            //付款人工商
            DynamicObject ePayerId = (DynamicObject)model.getValue("e_payerid");
            data.put("e_payerid",ePayerId);
            //付款人类型(只作为基础资料长度，不为动态对象)
            Object ePayerBaseType = model.getValue("e_payerbasetype");
            data.put("e_payerbasetype",ePayerBaseType);
        }
        //付款人类型为其他时，不需要传
        //资金流向项
        DynamicObject eFundFlowItem = (DynamicObject)model.getValue("e_fundflowitem");
        if (!ObjectUtils.isEmpty(eFundFlowItem)){
            data.put("e_fundflowitem",eFundFlowItem);
        }
        //说明
        Object eExplain = model.getValue("e_explain");
        if (!ObjectUtils.isEmpty(eExplain)){
            data.put("e_explain",eExplain);
        }
        //承兑结算方式
        DynamicObject eSettleType = (DynamicObject)model.getValue("e_settletype");
        if (!ObjectUtils.isEmpty(eSettleType)){
            data.put("e_settletype",eSettleType);
        }
        // The data is handed to the parent before the view closes, so the parent's close callback
        // receives this map.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
