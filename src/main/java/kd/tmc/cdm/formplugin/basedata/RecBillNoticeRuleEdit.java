/*
 * Edits a notice rule for receivable bills: clicks on fields of the "rule_entity" entry open one
 * of three modal dialogs, and closedCallBack writes each dialog's result back into the entry row.
 * The three dialogs edit receiving and payer info, a condition over the fields of
 * cdm_receivablebill, and a notice scheme. The row being edited is put in the page cache under
 * "recindex" or "index" when a dialog opens and parsed back on close, so each callback depends on
 * its matching show method having run first. The page cache also carries the serialized field
 * tree, the non-field keys and the function-type XML across requests. Separately, the "u_org"
 * selector in "org_entry" offers only authorized organizations not already chosen on other rows.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.AcceptPromiseTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

public class RecBillNoticeRuleEdit extends AbstractFormPlugin
{
    /**
     * Page cache key and custom parameter name for the collected non-field keys; the literal
     * "non_fields" used below has the same value.
     */
    private static final String NON_FIELDS = "non_fields";

    @Override
    public void initialize() {
        super.initialize();
        // Only controls registered here reach click(), so any new clickable field key must be
        // added both here and in click().
        this.addClickListeners(new String[]{"e_receivingtypestr"});
        this.addClickListeners(new String[]{"e_payertypestr"});
        this.addClickListeners(new String[]{"e_payer"});
        this.addClickListeners(new String[]{"e_fundflowitemstr"});
        this.addClickListeners(new String[]{"e_explain"});
        this.addClickListeners(new String[]{"e_notifische"});
        this.addClickListeners(new String[]{"e_datafilterdesc"});
        this.addClickListeners(new String[]{"e_settletypestr"});
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Attaches the before-F7 listener on "u_org" whenever the form registers its listeners.
        this.fillOrgF7();
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // These six keys all open the same receiving-info dialog, which edits all of these fields
        // together rather than one field per dialog.
        if ("e_receivingtypestr".equals(key) || "e_payertypestr".equals(key) || "e_payer".equals(key) ||
                "e_fundflowitemstr".equals(key) ||"e_explain".equals(key) || "e_settletypestr".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("rule_entity");
            this.showRecInfo(index);
        } else if ("e_datafilterdesc".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("rule_entity");
            // The field tree is rebuilt and cached on every click, and the next line reads it back
            // from the cache under the same key.
            this.fillFields("e_datafilter");
            this.showConditionForm(index, "e_datafilter", this.getPageCache().get("e_datafilter"));
        }
        else if ("e_notifische".equals(key)){
            int index = this.getModel().getEntryCurrentRowIndex("rule_entity");
            // A row with no saved scheme passes null, which the dialog reads as nothing saved.
            String saveNotice = (String) getModel().getValue("e_savenotifi_TAG",index);
            this.showNoticeScheme(index,saveNotice);
        }
    }

    /**
     * Builds the condition-expression field tree of cdm_receivablebill from header fields only,
     * since entry entities are not read, and caches it as JSON under key. It also merges the
     * metadata's non-field keys into the "non_fields" set. When the metadata is null, the cached
     * tree is an empty string.
     */
    private void fillFields(String key) {
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
        }
        else {
            final EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(false);
            option.setExprType(ExpressionType.Condition);
            option.setFieldType(null);
            final EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            final TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            final String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(key, toJson);
            // Merges rather than replaces, so repeated clicks keep a union; for example, cached
            // {a} plus new {a, b} gives {a, b}.
            final String nonFdStr = this.getPageCache().get("non_fields");
            if (nonFdStr != null) {
                Set<String> nonSet = (Set<String>)SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(nonSet));
            }
            else {
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }

    /**
     * Passes the row's stored expression JSON (sourceCtrlKey + "_TAG"), the field tree, the
     * non-fields and the function types to the condition dialog. The action id is sourceCtrlKey,
     * which is how closedCallBack routes "e_datafilter" to receiveExpressionSet.
     */
    private void showConditionForm(final int rowIndex, final String sourceCtrlKey, final String fieldNodes) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_apply_condition");
        String conditionJson = (String)this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        String entity = "cdm_receivablebill";
        showParameter.getCustomParams().put("entitynumber", entity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam("non_fields", this.getPageCache().get("non_fields"));
        String funcsXML = this.getPageCache().get("functiontypes");
        // Function types are serialized on the first open and reused from the page cache on later
        // opens.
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

    /**
     * Opens the notice scheme dialog with the org ids picked in "org_entry", the handling scheme,
     * the row's saved scheme JSON and the row's notice group.
     */
    private void showNoticeScheme(final int index, String e_savenotifi) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_notice_scheme");
        showParameter.setCloseCallBack(new CloseCallBack(this, "notifischeme"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        DynamicObjectCollection org_entry = getModel().getEntryEntity("org_entry");
        if (org_entry.size()>0){
            // Rows without an org are skipped, so the list holds only the primary keys of picked
            // orgs; an entry with no rows yields an empty list, as in the else branch.
            List<Object> collect = org_entry.stream().filter(dy -> EmptyUtil.isNoEmpty(dy) && EmptyUtil.isNoEmpty(dy.getDynamicObject("u_org"))).map(or -> or.getDynamicObject("u_org").getPkValue()).collect(Collectors.toList());
            showParameter.setCustomParam("orgId",collect);
        }else {
            showParameter.setCustomParam("orgId",new ArrayList<>());
        }
        //处理方案
        showParameter.setCustomParam("e_handlescheme", this.getModel().getValue("e_handlescheme"));
        //保存通知方案
        showParameter.setCustomParam("e_savenotifi", e_savenotifi);
        // Read by row index, unlike e_handlescheme above, which is read without one.
        String noticeGroup = (String) this.getModel().getValue("e_noticegroup", index);
        showParameter.setCustomParam("e_noticegroup", noticeGroup);
        this.getView().showForm(showParameter);
        // The "notifischeme" branch of closedCallBack parses this value to find the row to update.
        this.getPageCache().put("index", String.valueOf(index));
    }
    /**
     * Basedata values go to the dialog as primary keys, with null when empty; plain values are
     * passed as they are. All of these fields are read without a row index.
     */
    private void showRecInfo(final int index) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cdm_recinfo");
        showParameter.setCloseCallBack(new CloseCallBack(this, "recinfo"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The emptiness check comes before the cast, so an unset field sends null instead of being
        // cast to DynamicObject.
        showParameter.setCustomParam("e_receivingtype",
                !ObjectUtils.isEmpty(this.getModel().getValue("e_receivingtype"))
                ? ((DynamicObject) this.getModel().getValue("e_receivingtype")).getPkValue() : null);
        showParameter.setCustomParam("e_payertype", this.getModel().getValue("e_payertype"));
        showParameter.setCustomParam("e_payerbasetype", this.getModel().getValue("e_payerbasetype"));
        showParameter.setCustomParam("e_payer", this.getModel().getValue("e_payer"));
        showParameter.setCustomParam("e_payerid",
                !ObjectUtils.isEmpty(this.getModel().getValue("e_payerid"))
                ? ((DynamicObject) this.getModel().getValue("e_payerid")).getPkValue() : null);
        showParameter.setCustomParam("e_fundflowitem",
                !ObjectUtils.isEmpty(this.getModel().getValue("e_fundflowitem"))
                ? ((DynamicObject) this.getModel().getValue("e_fundflowitem")).getPkValue() : null);
        showParameter.setCustomParam("e_explain", this.getModel().getValue("e_explain"));
        showParameter.setCustomParam("e_settletype",
                !ObjectUtils.isEmpty(this.getModel().getValue("e_settletype"))
                ? ((DynamicObject) this.getModel().getValue("e_settletype")).getPkValue() : null);
        this.getView().showForm(showParameter);
        // Kept under "recindex", apart from the notice dialog's "index", so the two dialogs do not
        // overwrite each other's row.
        this.getPageCache().put("recindex", String.valueOf(index));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Null return data means the dialog closed without returning values, and the row is left
        // as it was.
        if ("recinfo".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
            if (returnData == null) {
                return;
            }
            int index = Integer.parseInt(this.getPageCache().get("recindex"));
            Object eReceivingType = returnData.get("e_receivingtype");
            if (!ObjectUtils.isEmpty(eReceivingType)) {
                // Each basedata result is written as its primary key to the id field and its name
                // to the matching "str" display field; an empty result clears both with "".
                this.getModel().setValue("e_receivingtype", ((DynamicObject)eReceivingType).getPkValue(),index);
                this.getModel().setValue("e_receivingtypestr", ((DynamicObject) eReceivingType).get("name"),index);
            }
            else {
                this.getModel().setValue("e_receivingtype", "",index);
                this.getModel().setValue("e_receivingtypestr", "",index);
            }

            Object ePayerType = returnData.get("e_payertype");
            // The display text comes from getType; for example, "bd_supplier" maps to the name of
            // AcceptPromiseTypeEnum.BD_SUPPLIER, and an unknown type gives "".
            getModel().setValue("e_payertypestr", ObjectUtils.isEmpty(ePayerType) ? "" : getType(ePayerType.toString()),index);

            this.getModel().setValue("e_payertype", ePayerType,index);
            // When the payer type equals the OTHER enum value, the payer is stored as returned.
            // For any other non-empty type, the payer comes from the returned record: its name
            // goes to e_payer, its key to e_payerid, plus the base type.
            if (!ObjectUtils.isEmpty(ePayerType) && AcceptPromiseTypeEnum.OTHER.getValue().equals(ePayerType)) {
                Object ePayer = returnData.get("e_payer");
                this.getModel().setValue("e_payer", ePayer,index);
            }
            else if (!ObjectUtils.isEmpty(ePayerType) && !AcceptPromiseTypeEnum.OTHER.getValue().equals(ePayerType)) {
                DynamicObject ePayerId = (DynamicObject)returnData.get("e_payerid");
                Object ePayerBaseType = returnData.get("e_payerbasetype");
                this.getModel().setValue("e_payer", ePayerId.get("name"),index);
                this.getModel().setValue("e_payerbasetype", ePayerBaseType,index);
                this.getModel().setValue("e_payerid", ePayerId.getPkValue(),index);
            }
            else{
                // With no payer type, the display text and payer are cleared; e_payertype itself
                // was already set to the empty value above.
                this.getModel().setValue("e_payertypestr", "",index);
                this.getModel().setValue("e_payer", "",index);
            }

            Object eFundFlowItem = returnData.get("e_fundflowitem");
            Object eExplain = returnData.get("e_explain");
            if (!ObjectUtils.isEmpty(eFundFlowItem)) {
                this.getModel().setValue("e_fundflowitem", ((DynamicObject)eFundFlowItem).getPkValue(),index);
                this.getModel().setValue("e_fundflowitemstr", ((DynamicObject) eFundFlowItem).get("name"),index);
            }
            else {
                this.getModel().setValue("e_fundflowitem", "",index);
                this.getModel().setValue("e_fundflowitemstr", "",index);
            }

            if (!ObjectUtils.isEmpty(eExplain)) {
                this.getModel().setValue("e_explain", eExplain,index);
            }
            else {
                this.getModel().setValue("e_explain", "",index);
            }

            Object eSettleType = returnData.get("e_settletype");
            if (!ObjectUtils.isEmpty(eSettleType)) {
                this.getModel().setValue("e_settletype", ((DynamicObject)eSettleType).getPkValue(),index);
                this.getModel().setValue("e_settletypestr", ((DynamicObject) eSettleType).get("name"),index);
            }
            else {
                this.getModel().setValue("e_settletype", "",index);
                this.getModel().setValue("e_settletypestr", "",index);
            }
        }else if ("e_datafilter".equals(e.getActionId())) {
            // Row, expression and description fields are all resolved inside receiveExpressionSet
            // from the current "rule_entity" row.
            this.receiveExpressionSet(e, "rule_entity", "e_datafilter", "e_datafilterdesc");
        }
        else if ("notifischeme".equals(e.getActionId())){
            // Null return data means the scheme dialog closed without a result, and the row is
            // left as it was.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null){
                return;
            }
            //通讯录用户组
            List<String> usernames=(List<String>) returnData.get("usergroupnames");
            //通讯录组织单元
            List<String> orgnames=(List<String>) returnData.get("orgnames");
            //通讯录角色
            List<String> rolenames=(List<String>) returnData.get("rolenames");
            //通讯录用户
            List<String> users=(List<String>) returnData.get("usernames");
            //自定义接收人组
            String noticeGroup=(String) returnData.get("noticegroup");
            // This row index was cached by showNoticeScheme.
            int index = Integer.parseInt(this.getPageCache().get("index"));
            // Cleared first, so if every list is empty the display stays blank instead of keeping
            // the previous text.
            getModel().setValue("e_notifische","",index);
            String res="";
            // Display priority: user groups first; otherwise org names then role names; otherwise
            // individual users. For example, orgnames [A, B] with rolenames [R] gives "A,B,R", and
            // rolenames [R] alone gives "R".
            if (usernames !=null && usernames.size()>0){
                res = org.apache.commons.lang3.StringUtils.join(usernames,",");
                getModel().setValue("e_notifische",res,index);
            }else if ((orgnames != null && orgnames.size() > 0) || (rolenames != null && rolenames.size() > 0)) {
                res=orgnames != null && orgnames.size() > 0? org.apache.commons.lang3.StringUtils.join(orgnames,",")+(rolenames !=null && rolenames.size() > 0 ? ","+org.apache.commons.lang3.StringUtils.join(rolenames,",") :""):org.apache.commons.lang3.StringUtils.join(rolenames,",");
                getModel().setValue("e_notifische",res,index);
            }else if (users!=null && users.size()>0){
                res=org.apache.commons.lang3.StringUtils.join(users,",");
                getModel().setValue("e_notifische",res,index);
            }
            // The notice group and the whole returned map are saved whichever list produced the
            // display text; the JSON in e_savenotifi_TAG is handed back to the dialog on the next
            // click.
            getModel().setValue("e_noticegroup",noticeGroup,index);
            String jsonString = SerializationUtils.toJsonString(returnData);
            getModel().setValue("e_savenotifi_TAG",jsonString,Integer.parseInt(this.getPageCache().get("index")));
        }
    }

    /**
     * Return data is the condition JSON string; when it is null, nothing changes. The target row
     * is the current row of entityKey.
     */
    private void receiveExpressionSet(final ClosedCallBackEvent closedCallBackEvent, final String entityKey, final String expressionFldKey, final String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            // A blank result clears the description and the stored "_TAG" expression.
            final String str = (String)closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(descFldKey, (Object)"", row);
                this.getModel().setValue(expressionFldKey + "_TAG", (Object)"", row);
            }
            else {
                // The raw string is what gets stored; the parsed CRCondition is used only to read
                // its translated expression text.
                CRCondition filterObj = SerializationUtils.fromJsonString(str, CRCondition.class);
                this.getModel().setValue(expressionFldKey + "_TAG", str, row);
                String desp = "";
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                }
                // Caps the description at 1024 characters; for example, a 1500-character text
                // keeps characters 0 to 1023.
                if (desp.length() > 1024) {
                    desp = desp.substring(0, 1024);
                }
                this.getModel().setValue("e_datafilterdesc", desp, row);
            }
        }
    }

    /**
     * Maps a payer type key to its enum display name; any key outside the five cases returns "".
     */
    private Object getType(final String type) {
        Object res = "";
        switch (type) {
            case "bos_org":
                res = AcceptPromiseTypeEnum.BOS_ORG.getName();
                break;
            case "bd_supplier":
                res = AcceptPromiseTypeEnum.BD_SUPPLIER.getName();
                break;
            case "bd_customer":
                res = AcceptPromiseTypeEnum.BD_CUSTOMER.getName();
                break;
            case "bos_user":
                res = AcceptPromiseTypeEnum.BOS_USER.getName();
                break;
            case "other":
                res = AcceptPromiseTypeEnum.OTHER.getName();
                break;
        }
        return res;

    }

    /**
     * Restricts the "u_org" selector in "org_entry" to orgs the current user is authorized for in
     * this app and form, and removes orgs already chosen on other rows.
     */
    private void fillOrgF7() {
        BasedataEdit uOrgF7 = this.getControl("u_org");
        uOrgF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Queries the orgs authorized for the current user, app id, form
            // "cdm_recbill_noticerule" and the given permission item; their ids become both the
            // "range" parameter and the list filter.
            DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, "cdm_recbill_noticerule", "47156aff000000ac");
            List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
            showParameter.setCustomParam("range", orgList);
            DynamicObjectCollection uEntryDOC = this.getModel().getEntryEntity("org_entry");
            // evt.getRow() is the entry row being edited.
            int row = evt.getRow();
            if (!ObjectUtils.isEmpty(uEntryDOC)) {
                List<Long> yetChooseIdList = new ArrayList(10);

                for(int i = 0; i < uEntryDOC.size(); ++i) {
                    DynamicObject uEntryDO = uEntryDOC.get(i);
                    // The row being edited is excluded so its own current org stays selectable;
                    // rows without an org are skipped.
                    if (i != row && !ObjectUtils.isEmpty(uEntryDO) && !ObjectUtils.isEmpty(uEntryDO.getDynamicObject("u_org"))) {
                        yetChooseIdList.add((Long)uEntryDO.getDynamicObject("u_org").getPkValue());
                    }
                }

                // For example, authorized {1, 2, 3} with org 1 on row 0 while row 1 is being
                // edited leaves orgs 2 and 3 in the list.
                showParameter.getListFilterParameter().getQFilters().add((new QFilter("id", "in", orgList)).and(new QFilter("id", "not in", yetChooseIdList)));
            } else {
                // An empty entry has nothing chosen yet, so only the authorization filter applies.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
            }

        });
    }

}
