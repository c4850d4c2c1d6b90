/*
 * Drives the edit page of an electronic notice rule. It limits two organization pickers to
 * organizations the current user is authorized for in this app; the entry picker also hides
 * organizations already chosen on other rows. Clicking the filter cell builds a field tree of
 * cdm_electronic_sign_deal and opens a condition dialog. Clicking the notice cell opens a
 * notice-scheme dialog, and closedCallBack writes each dialog's result back into the rule entry
 * row. The page cache links these steps: it holds the serialized field tree, the non-tree fields,
 * the serialized function types, and the row index that showNoticeScheme stores and closedCallBack
 * reads.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

/**
 *   通知规则编辑页插件
 */
public class EleNoticeRuleEdit extends AbstractBasePlugIn implements ClickListener {
    /**
     * Page-cache key for fields left out of the field tree; fillFields adds to it and
     * showConditionForm hands it to the dialog.
     */
    private static final String NON_FIELDS = "non_fields";

    @Override
    public void initialize() {
        // Listeners and F7 hooks are registered here so they are in place before the user can
        // click or open a picker.
        super.initialize();
        //设置页面上的过滤表达式事件监听
        this.addClickListeners("e_datafilterdesc");
        this.addClickListeners("e_notifische");

        //填充F7组织条件
        fillOrgF7();
        authorizedCompany();
    }

    /**
     * Each time the u_org picker opens, the authorized organization list is fetched anew for the
     * current user and this form's app.
     */
    private void fillOrgF7() {
        BasedataEdit uOrgF7 = this.getControl("u_org");
        uOrgF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),
                    appId, "cdm_ele_notice_rule", "47156aff000000ac");

            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            // The authorized ids go to the picker both as the "range" parameter and as an "in"
            // filter on its list.
            showParameter.setCustomParam("range", orgList);
            DynamicObjectCollection uEntryDOC = this.getModel().getEntryEntity("org_entry");
            int row = evt.getRow();
            // 已选选的直接过滤，下次选不到
            if (EmptyUtil.isNoEmpty(uEntryDOC)) {
                List<Long> yetChooseIdList = new ArrayList<>(10);
                for (int i = 0; i < uEntryDOC.size(); i++) {
                    DynamicObject uEntryDO = uEntryDOC.get(i);
                    // The row being edited is skipped so its own organization stays selectable.
                    // With rows 0, 1 and 2 holding A, B and C, opening the picker on row 1 hides
                    // only A and C.
                    if (i == row) {

                    } else if (EmptyUtil.isNoEmpty(uEntryDO) && EmptyUtil.isNoEmpty(uEntryDO.getDynamicObject("u_org"))) {
                        yetChooseIdList.add((Long) uEntryDO.getDynamicObject("u_org").getPkValue());
                    }
                }
                // Chosen organizations are excluded on top of the authorization filter, so one
                // organization cannot be picked on two rows.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList)
                        .and(new QFilter("id", "not in", yetChooseIdList)));
            } else {
                // With no entry rows yet, only the authorization filter applies.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
            }
        });
    }

    /**
     * The company picker gets the same authorization limit, with no exclusion of values already
     * chosen.
     */
    private void authorizedCompany() {
        BasedataEdit company = this.getControl("company");
        company.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),
                    appId, "cdm_ele_notice_rule", "47156aff000000ac");
            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            showParameter.setCustomParam("range", orgList);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
        });
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // The field tree is rebuilt and cached on every click, then read back from the cache to
        // pass to the dialog.
        if ("e_datafilterdesc".equals(key)) {//点击具体“过滤条件”那一行某个单元格
            int index = this.getModel().getEntryCurrentRowIndex("rule_entity");
            this.fillFields("e_datafilter");
            showConditionForm(index, "e_datafilter", this.getPageCache().get("e_datafilter"));
        } else if ("e_notifische".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("rule_entity");
            // A row with no saved notification passes null, which the dialog reads as nothing saved.
            String saveNotice = (String) this.getModel().getValue("e_savenotifi_TAG", index);
            this.showNoticeScheme(index, saveNotice);
        }
    }

    /**
     * Builds the condition field tree of cdm_electronic_sign_deal, without entry entities, and
     * caches it as JSON under the given key. If the entity metadata is missing, an empty string is
     * cached, so the dialog receives empty tree nodes.
     */
    private void fillFields(String key) {
        //根据实体编码获得主实体
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
        } else {
            //构造属性树
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(false);
            option.setExprType(ExpressionType.Condition);
            option.setFieldType(null);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            //暂存属性树
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(key, toJson);
            //暂存非属性树字段
            String nonFdStr = this.getPageCache().get(NON_FIELDS);
            // On later calls the new non-tree fields are merged into the cached set, so the cached
            // set is the union over all calls.
            if (nonFdStr != null) {
                Set nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(nonSet));
            } else {
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }

    /**
     * 弹出条件选择窗口
     */
    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_apply_condition");
        // The row's current formula is read from its _TAG field, so the dialog opens showing the
        // saved condition.
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        String entity = "cdm_electronic_sign_deal";
        showParameter.getCustomParams().put("entitynumber", entity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam("non_fields", this.getPageCache().get(NON_FIELDS));
        String funcsXML = this.getPageCache().get("functiontypes");
        // Function types are serialized once per page and reused from the cache on later opens.
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The callback action id is the source control key, which closedCallBack matches against
        // "e_datafilter".
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("e_datafilter".equals(e.getActionId())) {
            //设置表达式、表达式描述
            this.receiveExpressionSet(e, "rule_entity", "e_datafilter", "e_datafilterdesc");
        } else if ("notifischeme".equals(e.getActionId())) {
            // A null return leaves the row unchanged and skips the tag update too.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            List<String> usernames = (List<String>) returnData.get("usergroupnames");
            List<String> orgnames = (List<String>) returnData.get("orgnames");
            List<String> rolenames = (List<String>) returnData.get("rolenames");
            List<String> users = (List<String>) returnData.get("usernames");
            //选此项，给上方处理列赋值
            int index = Integer.parseInt(this.getPageCache().get("index"));
            // Display text is chosen by priority: user group names first; otherwise organization
            // names followed by role names; otherwise user names. For example, organizations X and
            // Y with role R give "X,Y,R".
            if (usernames != null && usernames.size() > 0) {
                String res = org.apache.commons.lang3.StringUtils.join(usernames, ",");
                this.getModel().setValue("e_notifische", res, index);
            } else if((orgnames != null && orgnames.size() > 0) ||( rolenames!=null && rolenames.size() > 0)){
                String res = orgnames != null && orgnames.size() > 0 ? (org.apache.commons.lang3.StringUtils.join(orgnames, ",")
                            + (rolenames != null && rolenames.size() > 0 ? ("," + org.apache.commons.lang3.StringUtils.join(rolenames, ",")) : ""))
                            : org.apache.commons.lang3.StringUtils.join(rolenames, ",");
                this.getModel().setValue("e_notifische", res, index);
            } else if(users!=null&& users.size() > 0){
                String res = org.apache.commons.lang3.StringUtils.join(users, ",");
                this.getModel().setValue("e_notifische", res, index);
            }
            // The whole dialog result is saved as JSON, even when no display text was set; click
            // passes it back to the dialog the next time.
            String jsonString = SerializationUtils.toJsonString(returnData);
            this.getModel().setValue("e_savenotifi_TAG", jsonString, Integer.parseInt(this.getPageCache().get("index")));
        }
    }

    /**
     * Writes a condition dialog result into the row that is currently selected in the given entry
     * when the callback arrives.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent,
                                      String entityKey, String expressionFldKey, String descFldKey) {
        // A null return leaves both fields unchanged.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            // A blank result clears the description; propertyChanged then clears the expression
            // and its tag.
            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(descFldKey, "", row);
            } else {
                // The raw JSON is stored in the expression's _TAG field; only the parsed
                // translation text becomes the description.
                CRCondition filterObj = SerializationUtils.fromJsonString(str, CRCondition.class);
                this.getModel().setValue(expressionFldKey + "_TAG", str, row);
                String desp = "";
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                }
                //表达式描述过长时切割
                if (desp.length() > 1024) {
                    desp = desp.substring(0, 1024);
                }
                this.getModel().setValue("e_datafilterdesc", desp, row);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Only the first change in the set is checked; a blank filter description clears both the
        // expression and its tag on that row.
        if ("e_datafilterdesc".equals(propName) && StringUtils.isBlank(newValue)) {
            this.getModel().setValue("e_datafilter", "", rowIndex);
            this.getModel().setValue("e_datafilter_TAG", "", rowIndex);
        }
    }
    /**
     * Opens the notice-scheme dialog with the ids of the organizations chosen in org_entry (an
     * empty list when there are none), the rule's handling scheme and the row's saved notification
     * JSON.
     */
    private void showNoticeScheme(int index,String e_savenotifi) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_notice_scheme");
        showParameter.setCloseCallBack(new CloseCallBack(this, "notifischeme"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObjectCollection org_entry = this.getModel().getEntryEntity("org_entry");
        if (org_entry.size() > 0) {
            // Rows whose organization is empty are left out of the id list.
            List<Object> collect = org_entry.stream().filter(dy -> EmptyUtil.isNoEmpty(dy) &&
                    EmptyUtil.isNoEmpty(dy.getDynamicObject("u_org"))).map(or -> or.getDynamicObject("u_org")
                    .getPkValue()).collect(Collectors.toList());
            showParameter.setCustomParam("orgId", collect);
        } else {
            showParameter.setCustomParam("orgId", new ArrayList<>());
        }
        showParameter.setCustomParam("e_handlescheme",this.getModel().getValue("e_handlescheme"));
        showParameter.setCustomParam("e_savenotifi",e_savenotifi);
        this.getView().showForm(showParameter);
        // The row index is cached for closedCallBack, which runs only after the dialog closes, so
        // storing it after showForm still comes first.
        this.getPageCache().put("index",String.valueOf(index));
    }

}
