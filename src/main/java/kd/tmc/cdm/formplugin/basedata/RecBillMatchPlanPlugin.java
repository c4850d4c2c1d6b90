/*
 * Runs a dialog for editing match-plan rules, where each entry row pairs a field of the
 * cdm_receivablebill entity with a field of the cas_recbill entity through a relation. On creation
 * it fills both field combos from entity filter metadata, then either rebuilds rows from a JSON
 * "matchplanInfo" parameter or adds four default rows. While rows are edited, property changes
 * keep the relation consistent with the bill field's type and clear the day count when it no
 * longer applies. OK validates every row and returns the JSON plus a readable summary to the
 * parent before closing; Cancel just closes.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cdm.common.enums.MatchPlanEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class RecBillMatchPlanPlugin extends AbstractFormPlugin {

    /**
     * Entity whose filter fields feed the bizfields combo and supply the captions on the
     * right-hand side of the summary text.
     */
    private static final String CAS_REC_BILL = "cas_recbill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化匹配字段中的下拉列表数据
        initFieldColumn();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        //获取业务单据字段
        getFieldColumn(CAS_REC_BILL, true);
        String matchplanInfo = (String) customParams.get("matchplanInfo");

        // A missing or blank parameter means no saved plan exists, so the dialog starts from
        // defaults rather than from JSON.
        if (matchplanInfo == null || "".equals(matchplanInfo.trim())) {
            //非从明细、业务条件进入时，设置四行默认行
            String clickFile = (String) customParams.get("clickFile");
            // Opening from the detail or business condition columns ("clickFile") starts with no
            // rows; any other source gets the four defaults.
            if (!comeFromDetailOrBiz(clickFile)) {
                //新增的时候需要初始化默认行    币种等于，交易金额相等、公司等于、对方户名相等
                initNewEntry("currency.number", "equals", "currency.number");
                initNewEntry("amount", "equals", "actrecamt");
                initNewEntry("company.number", "equals", "org.number");
                initNewEntry("delivername", "equals", "payername");
            }
        } else {
            // The JSON is the list written by returnDataToParent, so each map key is an entry
            // field name and is written straight onto a new row.
            List<Map<String, Object>> list = SerializationUtils.fromJsonString(matchplanInfo, List.class);
            IDataModel model = this.getModel();
            for (Map<String, Object> map : list) {
                int index = model.createNewEntryRow("entryentity");
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    model.setValue(entry.getKey(), entry.getValue(), index);
                }
                //新老数据兼容处理
                if (!map.containsKey("isallnullmatch")) {
                    model.setValue("isallnullmatch", map.get("isnullmatch"), index);
                }
            }
        }
    }

    /**
     * Appends one row with the given bill field, relation and business field, and with isnullmatch
     * false. isallnullmatch and num are left unset.
     */
    private void initNewEntry(String recBillFields, String relation, String bizFields) {
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow("entryentity");
        model.setValue("recbillfields", recBillFields, index);
        model.setValue("relation", relation, index);
        model.setValue("bizfields", bizFields, index);
        model.setValue("isnullmatch", false, index);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Disables the day-count field control once data is bound.
        this.getView().setEnable(false, "num");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // Data is returned only when validation passes; otherwise a tip is shown and the
            // dialog stays open.
            if (verifyEntryEntity()) {
                returnDataToParent();
            }
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * 校验分录数据，存在未录入字段或相差天数为空时返回false
     */
    private boolean verifyEntryEntity() {
        // Collects 1-based row numbers into two comma-separated lists: rows with a missing field,
        // and "differs by less than" rows with no day count. For example, if rows 2 and 5 lack a
        // field, the list becomes "2,5," and then "2,5" once the trailing comma is trimmed. When
        // both lists exist, the two messages are joined with ";". A null or empty entry collection
        // passes.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            //返回字符串数据结构
            StringBuilder blankLine = null;
            StringBuilder blankLine_num = null;
            //提示信息
            String errMessage = null;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);

                // Each of the three fields is checked both through getString emptiness and through
                // its raw value equalling "".
                if (StringUtils.isEmpty(entry.getString("recbillfields")) ||
                        StringUtils.isEmpty(entry.getString("relation")) ||
                        StringUtils.isEmpty(entry.getString("bizfields")) ||
                        "".equals(entry.get("recbillfields")) ||
                        "".equals(entry.get("relation")) ||
                        "".equals(entry.get("bizfields"))) {
                    if (blankLine == null) {
                        blankLine = new StringBuilder((i + 1) + ",");
                    } else {
                        blankLine.append(i + 1).append(",");
                    }
                }
                //如果关系字段为相差小于时，则相差天数不能为空
                if (MatchPlanEnum.DIFF.getValue().equals(entry.get("relation")) &&
                        (entry.get("num") == null || "".equals(entry.get("num")))) {
                    if (blankLine_num == null) {
                        blankLine_num = new StringBuilder((i + 1) + ",");
                    } else {
                        blankLine_num.append(i + 1).append(",");
                    }
                }
            }
            if (blankLine != null) {
                // Removes the trailing comma left by the last append.
                blankLine = new StringBuilder(blankLine.substring(0, blankLine.length() - 1));
                errMessage = String.format(ResManager.loadKDString("第%s行有未录入字段,请录入", "RecBillMatchPlanPlugin_0", "tmc-cdm-formplugin"), blankLine);
            }
            if (blankLine_num != null) {
                blankLine_num = new StringBuilder(blankLine_num.substring(0, blankLine_num.length() - 1));
                if (errMessage == null) {
                    errMessage = String.format(ResManager.loadKDString("第%s行请选择相差小于的天数", "RecBillMatchPlanPlugin_1", "tmc-cdm-formplugin"), blankLine_num);
                } else {
                    // Uses a different resource key from the single-message case but the same
                    // text, appended after the first message.
                    errMessage = errMessage + ";" + String.format(ResManager.loadKDString("第%s行请选择相差小于的天数", "RecBillMatchPlanPlugin_2", "tmc-cdm-formplugin"), blankLine_num);
                }
            }
            if (errMessage != null) {
                this.getView().showTipNotification(errMessage);
                return false;
            }
            return true;
        }
        return true;
    }

    private void returnDataToParent() {
        // For each row it stores a map of the six entry fields for reopening the dialog, and
        // appends a summary fragment to the display text.
        IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<>(8);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            //用于返回父页面后，再次打开时能够加载已经设置好的匹配规则
            List<Map<String, Object>> list = new ArrayList<>();
            //用于父页面匹配规则的显示
            StringBuilder stringBuilder = new StringBuilder();

            // Two separate utilities are used, one for each entity; the filter-field lists are
            // fetched again for every row.
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            EntityTypeUtil bizEntityTypeUtil = new EntityTypeUtil();
            for (DynamicObject entry : entryEntity) {
                //用于返回父页面后，再次打开时能够加载已经设置好的匹配规则
                Map<String, Object> map = new HashMap<>(8);
                map.put("recbillfields", entry.get("recbillfields"));
                map.put("relation", entry.get("relation"));
                map.put("bizfields", entry.get("bizfields"));
                map.put("isnullmatch", entry.get("isnullmatch"));
                map.put("isallnullmatch", entry.get("isallnullmatch"));
                map.put("num", entry.get("num"));
                list.add(map);

                String recBillField = entry.getString("recbillfields");
                String relation = entry.getString("relation");
                String bizField = entry.getString("bizfields");

                // Each row's fragment starts with " and " plus the quoted bill-field caption. For
                // a DIFF row with num 3, it reads " and 'A'相差小于3天'B'", where A and B are the
                // captions of the two chosen fields.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                for (FilterField field : filterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    if (fullFieldName.equals(recBillField)) {
                        stringBuilder.append(" and ").append('\'').append(caption).append('\'');
                    }
                }

                // A relation that is none of the five enum values adds no relation text, only the
                // captions.
                if (MatchPlanEnum.EQUALS.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("等于", "RecBillMatchPlanPlugin_3", "tmc-cdm-formplugin"));
                } else if (MatchPlanEnum.DIFF.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("相差小于", "RecBillMatchPlanPlugin_4", "tmc-cdm-formplugin")).append(entry.getString("num")).append(ResManager.loadKDString("天", "RecBillMatchPlanPlugin_5", "tmc-cdm-formplugin"));
                } else if (MatchPlanEnum.LIKE.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(左包含右)", "RecBillMatchPlanPlugin_6", "tmc-cdm-formplugin"));
                } else if (MatchPlanEnum.LIKERIGHT.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(右包含左)", "RecBillMatchPlanPlugin_7", "tmc-cdm-formplugin"));
                } else if (MatchPlanEnum.LIKEBOTH.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(双向)", "RecBillMatchPlanPlugin_8", "tmc-cdm-formplugin"));
                }


                MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(CAS_REC_BILL);
                List<FilterField> bizFilterFields = bizEntityTypeUtil.getFilterFields(bizEntityType);
                for (FilterField field : bizFilterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    if (fullFieldName.equals(bizField)) {
                        stringBuilder.append('\'').append(caption).append('\'');
                    }
                }
            }
            String displayInfo = stringBuilder.toString();
            data.put("matchplanInfo", SerializationUtils.toJsonString(list));
            // substring(5) removes exactly the five characters of the leading " and " that the
            // first row added.
            data.put("displayInfo", displayInfo.substring(5));

        } else {
            //如果用户清空所有的分录信息则返回空匹配信息
            data.put("matchplanInfo", null);
            //清空提示字符串
            data.put("displayInfo", "");
        }

        // The data is handed to the parent before the view is closed.
        this.getView().returnDataToParent(data);
        this.getView().close();

    }

    /**
     * 是否从资金明细/业务单据条件中进入
     */
    private Boolean comeFromDetailOrBiz(String fieldName) {
        // ObjectUtils.isNotEmpty treats a null or zero-length string as empty, so either one
        // returns false.
        if (ObjectUtils.isNotEmpty(fieldName)) {
            return "e_detailcondition".equals(fieldName) || "e_bizcondition".equals(fieldName);
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first change in the change set is read, and the row values below are read with
        // getValue without a row index.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        //判断用户选择的是不是相差小于的字段，如果是则提示用户只能选择日期类字段
        //当关系字段的值从相差小于变成其他字段时，把相差天数值置空
        if ("relation".equals(name)) {
            // A non-null relation chosen before any bill field is reset to null; a null newValue
            // skips this check, so clearing the relation raises no tip.
            if (newValue != null && (model.getValue("recbillfields") == null || "".equals(model.getValue("recbillfields")))) {
                this.getView().showTipNotification(ResManager.loadKDString("设置匹配关系前请先选择票据匹配字段", "RecBillMatchPlanPlugin_9", "tmc-cdm-formplugin"));
                model.setValue("relation", null);
                return;
            }
            // Any relation other than DIFF clears the day count so that a stale value is not
            // saved.
            if (!MatchPlanEnum.DIFF.getValue().equals(newValue)) {
                model.setValue("num", null);
            }

            /**
             * 相差关系，票据匹配字段必须为日期型
             */
            if (MatchPlanEnum.DIFF.getValue().equals(newValue)) {
                // The bill field's property is found by matching its full field name. DIFF is kept
                // only for the five date and time property types; for any other type the relation
                // is reset and the tip names the field caption.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                for (FilterField filterField : filterFields) {
                    if (filterField.getFullFieldName().equals(model.getValue("recbillfields"))) {
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        //如果是匹配字段是日期型，则利用if取反实现了选择正确的效果
                        if (!(fieldProp instanceof DateProp) &&
                                !(fieldProp instanceof TimeProp) &&
                                !(fieldProp instanceof DateTimeProp) &&
                                !(fieldProp instanceof ModifyDateProp) &&
                                !(fieldProp instanceof CreateDateProp)
                        ) {
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(
                                    ResManager.loadKDString("当前匹配关系'%1$s'与您选择的票据匹配字段'%2$s'不匹配,请重新选择", "RecBillMatchPlanPlugin_10", "tmc-cdm-formplugin"),
                                    ResManager.loadKDString("相差小于", "RecBillMatchPlanPlugin_11", "tmc-cdm-formplugin"),
                                    caption);
                            model.setValue("relation", null);
                            this.getView().showTipNotification(format);
                        }
                    }
                }
            }
            /**
             * 模糊匹配关系，票据匹配字段必须为文本型
             */
            else if (MatchPlanEnum.LIKE.getValue().equals(newValue) ||
                    MatchPlanEnum.LIKEBOTH.getValue().equals(newValue) ||
                    MatchPlanEnum.LIKERIGHT.getValue().equals(newValue)
            ) {
                // The three fuzzy relations (LIKE, LIKEBOTH, LIKERIGHT) need a TextProp bill
                // field; any other type resets the relation and shows the caption.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                for (FilterField filterField : filterFields) {
                    if (filterField.getFullFieldName().equals(model.getValue("recbillfields"))) {
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        //如果不是匹配字段是文本，则利用if取反实现了选择正确的效果
                        if (!(fieldProp instanceof TextProp)) {
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(
                                    ResManager.loadKDString("当前匹配关系'%1$s'与您选择的票据匹配字段'%2$s'不匹配,请重新选择", "RecBillMatchPlanPlugin_12", "tmc-cdm-formplugin"),
                                    ResManager.loadKDString("模糊匹配", "RecBillMatchPlanPlugin_13", "tmc-cdm-formplugin"),
                                    caption);
                            model.setValue("relation", null);
                            this.getView().showTipNotification(format);
                        }
                    }
                }
            }
        }
        //当票据匹配字段从一个字段切换到另一个字段时，及应当把关系字段和相差天数字段制空
        else if ("recbillfields".equals(name)) {
            // Switching the bill field clears the relation and the day count, because a relation
            // chosen for the old field's type may not fit the new one.
            model.setValue("relation", null);
            model.setValue("num", null);
        }
    }

    //初始化业务匹配字段
    private void getFieldColumn(String entityNumber, boolean matchByEntry) {
        // Lists each filter field of the given entity that has a non-empty alias, as a combo item
        // with its caption and full field name. The name is split on dots and each segment is
        // looked up on the top-level entity. If matchByEntry is false and any segment resolves to
        // an EntryProp, the field is skipped; for a name "e.x" where "e" is an entry property,
        // that field is left out.
        ComboEdit fields = this.getControl("bizfields");
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        for (FilterField field : filterFields) {
            if (!field.isFieldPropAliasEmpty()) {
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();
                String[] propNameArr = fullFieldName.split("\\.");
                boolean breakFlag = false;
                for (String propName : propNameArr) {
                    DynamicProperty property = entityType.getProperty(propName);
                    if (property instanceof EntryProp) {
                        if (!matchByEntry) {
                            breakFlag = true;
                            break;
                        }
                    }
                }
                if (breakFlag) {
                    continue;
                }
                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);
            }
        }
        fields.setComboItems(items);
    }

    // 需注意Combo的字段类型，可在该方法中加逻辑
    private void initFieldColumn() {
        // Fills the bill-field combo from cdm_receivablebill filter fields with a non-empty alias,
        // with no exclusion for entry properties.
        ComboEdit fields = this.getControl("recbillfields");
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        for (FilterField field : filterFields) {
            if (!field.isFieldPropAliasEmpty()) {
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();
                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);
            }
        }
        fields.setComboItems(items);
    }

}
