/*
 * Backs the receipt-bill match rule edit form: it limits the org and company pickers to
 * organisations the current user is authorised for, and opens modal editors for rows of the
 * "matchentity" entry. A click on the match-plan or condition control opens a child form that gets
 * the row's stored text. closedCallBack routes the result by action id and writes it back into the
 * current row. The raw value goes into a hidden "_TAG" field, and a display text capped at 1024
 * characters goes into the visible field. propertyChanged clears those stored values when a
 * display field is emptied or the entry-match flag changes.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class RecBillMatchRuleEdit extends AbstractBasePlugIn {

    /**
     * Action id that links the match-plan dialog opened in click to its branch in closedCallBack.
     */
    private static final String MATCHPLAN_CALLBACK_KEY = "back_matchplan";
    /**
     * Serves as both the page cache key and the dialog parameter name for the excluded-field list.
     */
    private static final String NON_FIELDS = "non_fields";
    /**
     * Entity number passed to the condition dialog for business conditions.
     */
    private static final String CAS_REC_BILL = "cas_recbill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three buttons are handled in click, which branches on the control key.
        this.addClickListeners("e_matchplan", "e_detailcondition", "e_bizcondition");
        // These register before-F7 listeners, so the authorised-org lookup runs again each time a
        // picker opens, not once at registration.
        fillOrgF7();
        this.authorizedCompany();
    }

    /**
     * Limits the u_org picker in org_entry to authorised orgs, minus orgs already picked in other
     * rows. For example, if rows 0, 1 and 2 hold orgs A, B and C and row 1 is being edited, the
     * filter is "id in authorised and id not in [A, C]". B stays selectable, so the row can keep
     * its own value.
     */
    private void fillOrgF7() {
        BasedataEdit uOrgF7 = this.getControl("u_org");
        uOrgF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(
                    RequestContext.get().getCurrUserId(), appId, "cdm_recbill_matchrule",
                    "47156aff000000ac");
            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            // The "range" parameter gives the list form the same authorised ids that the QFilter
            // below enforces.
            showParameter.setCustomParam("range", orgList);
            // 获取关联到u_org字段的表格实体
            DynamicObjectCollection uEntryDOC = this.getModel().getEntryEntity("org_entry");
            int row = evt.getRow();
            if (!ObjectUtils.isEmpty(uEntryDOC)) {
                List<Long> yetChooseIdList = new ArrayList<>(10);
                for (int i = 0; i < uEntryDOC.size(); i++) {
                    DynamicObject uEntryDO = uEntryDOC.get(i);
                    // Skipping the edited row keeps its own org out of the exclusion list, and
                    // rows with no org add nothing.
                    if (i != row && !ObjectUtils.isEmpty(uEntryDO) &&
                            !ObjectUtils.isEmpty(uEntryDO.getDynamicObject("u_org"))) {
                        yetChooseIdList.add((Long) uEntryDO.getDynamicObject("u_org").getPkValue());
                    }
                }
                // 除了已加载的数据不展示以外，用户组织范围不变
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", orgList)
                                .and(new QFilter("id", "not in", yetChooseIdList)));
            } else {
                // With no entry rows, there is nothing to exclude, so only the authorised range
                // applies.
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", orgList));
            }
        });
    }

    /**
     * Applies the same authorised-org lookup to the company picker, without excluding any values
     * already chosen.
     */
    private void authorizedCompany() {
        BasedataEdit company = this.getControl("company");
        company.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(
                    RequestContext.get().getCurrUserId(), appId, "cdm_recbill_matchrule",
                    "47156aff000000ac");
            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            showParameter.setCustomParam("range", orgList);
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", orgList));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        final IDataModel model = this.getModel();
        // Every dialog works on the current matchentity row, and the callbacks look up the current
        // row again when the dialog closes.
        int index = model.getEntryCurrentRowIndex("matchentity");
        switch (key) {
            case "e_matchplan":
                // The hidden _TAG field holds the stored plan, which is sent only when present, so
                // a row without one opens the dialog without matchplanInfo.
                Object value = model.getValue("e_matchplan_real_TAG", index);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cdm_matchplan");
                showParameter.setCustomParam("biztype", "rec");
                if (value != null) {
                    showParameter.setCustomParam("matchplanInfo", value);
                }
                // Sends the row's match-by-entry flag, and propertyChanged wipes the plan whenever
                // that flag changes.
                showParameter.setCustomParam("matchByEntry", model.getValue("e_matchbyentry", index));
                // The MATCHPLAN_CALLBACK_KEY action id is what closedCallBack matches to write the
                // chosen plan back.
                showParameter.setCloseCallBack(new CloseCallBack(this, MATCHPLAN_CALLBACK_KEY));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            case "e_detailcondition":
                // The field tree is read from the page cache under the same key as the condition
                // field.
                showCondition(index, "detailcondition_real", this.getPageCache().get("detailcondition_real"), "cdm_receivablebill");
                break;
            case "e_bizcondition":
                showCondition(index, "bizcondition_real", this.getPageCache().get("bizcondition_real"), CAS_REC_BILL);
                break;
            default:
                break;
        }
    }

    /**
     * Opens cdm_apply_condition modally with four inputs: the row's stored formula JSON from
     * "<key>_TAG", the target entity, the field tree and the excluded fields. The action id is the
     * source key, so closedCallBack can route the result back to the matching field pair.
     */
    private void showCondition(int rowIndex, String sourceCtrlKey, String fieldNodes, String entity) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_apply_condition");
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
        String funcsXML = this.getPageCache().get("functiontypes");
        // The function types are serialized only when the cache has none, and later dialogs on the
        // page reuse the cached XML.
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Match-plan results come back as a map, and condition results come back as a JSON string
        // handled by receiveExpressionSet.
        if (MATCHPLAN_CALLBACK_KEY.equals(actionId)) {
            if (returnData != null) {
                IDataModel model = this.getModel();
                int index = model.getEntryCurrentRowIndex("matchentity");
                Map<String, Object> data = (Map<String, Object>) returnData;
                String matchPlanInfo = (String) data.get("matchplanInfo");
                String displayInfo = (String) data.get("displayInfo");
                // Only the display text is capped. For example, a 1500-character text is stored as
                // its first 1024 characters, while the full plan goes untruncated into _TAG.
                if (displayInfo.length() > 1024) {
                    model.setValue("e_matchplan", displayInfo.substring(0, 1024), index);
                } else {
                    model.setValue("e_matchplan", displayInfo, index);
                }
                model.setValue("e_matchplan_real_TAG", matchPlanInfo, index);
            }
        } else if ("detailcondition_real".equals(actionId)) {
            receiveExpressionSet(e, "matchentity", "detailcondition_real", "e_detailcondition");
        } else if ("bizcondition_real".equals(actionId)) {
            receiveExpressionSet(e, "matchentity", "bizcondition_real", "e_bizcondition");
        }
    }

    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        // A null return leaves the row unchanged.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String returnStr = (String) closedCallBackEvent.getReturnData();
        int row = this.getModel().getEntryCurrentRowIndex(entityKey);
        if (StringUtils.isBlank(returnStr)) {
            // Only the display field is cleared here. propertyChanged applies the rule that an
            // empty e_detailcondition or e_bizcondition resets the paired _real and _TAG values.
            getModel().setValue(descFldKey, "", row);
        } else {
            // The JSON is parsed only to read its translated expression text, and the raw string
            // itself is what gets stored.
            CRCondition filterObj = SerializationUtils.fromJsonString(returnStr, CRCondition.class);
            // 存储formual公式的原文
            getModel().setValue(expressionFldKey + "_TAG", returnStr, row);
            String desp = "";
            //获取公式描述文本
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                desp = filterObj.getExprTran();
            }
            //截断超长文本
            if (desp.length() > 1024) {
                desp = desp.substring(0, 1024);
            }
            //设置展现公式
            getModel().setValue(descFldKey, desp, row);
        }
    }

    /**
     * Only the first entry of the change set is read, so the value and row come from that single
     * change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();

        switch (propName) {
            case "e_detailcondition":
                if (ObjectUtils.isEmpty(newValue) || "".equals(newValue)) {
                    this.getModel().setValue("detailcondition_real", null, rowIndex);
                    this.getModel().setValue("detailcondition_real_TAG", null, rowIndex);
                }
                break;
            case "e_bizcondition":
                if (ObjectUtils.isEmpty(newValue) || "".equals(newValue)) {
                    this.getModel().setValue("bizcondition_real", null, rowIndex);
                    this.getModel().setValue("bizcondition_real_TAG", null, rowIndex);
                }
                break;
            case "e_matchbyentry":
                // A change to match-by-entry invalidates the chosen plan, so its display, real and
                // _TAG values are all cleared for that row.
                this.getModel().setValue("e_matchplan", null, rowIndex);
                this.getModel().setValue("e_matchplan_real", null, rowIndex);
                this.getModel().setValue("e_matchplan_real_TAG", null, rowIndex);
                break;
        }
    }
}
