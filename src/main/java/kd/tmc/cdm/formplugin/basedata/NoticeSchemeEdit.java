/*
 * A dialog for choosing the recipients of a notice, opened by a parent form that passes the
 * previous choice and org ids as custom parameters. beforeBindData restores the saved recipients
 * from the JSON in e_savenotifi into the user group, org, role or user fields, and sets btngroup
 * from e_noticegroup. The user group F7 is limited by group type and applicable org. Clicking
 * btnok reads the fields that belong to the chosen group A to D, packs their ids and names into a
 * map along with the group key, returns the map to the parent and closes the dialog. The map uses
 * the same id keys that beforeBindData reads.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 收款通知，选择通知方案按钮
 *
 */
public class NoticeSchemeEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取父界面传递过来的参数，自定义参数保存配置信息并回填到下拉框中
        FormShowParameter showParameter = getView().getFormShowParameter();
        // A missing parameter becomes an empty string, which skips the whole restore and leaves
        // btngroup unset.
        String e_savenotifi = showParameter.getCustomParam("e_savenotifi") == null ? "" : showParameter.getCustomParam("e_savenotifi").toString();
        String e_noticegroup = showParameter.getCustomParam("e_noticegroup") == null ? "" : showParameter.getCustomParam("e_noticegroup").toString();
        if (e_savenotifi != null && !e_savenotifi.equals("")) {
            // The JSON is read as a raw map. Each id list is cast to a list and converted to an
            // array before it is set on a multi-select field.
            Map map = SerializationUtils.fromJsonString(e_savenotifi, Map.class);
            Object usergroupidObj = map.get("usergroupids");
            Object orgidObj = map.get("orgids");
            Object roleidObj = map.get("roleids");
            Object useridObj = map.get("userids");

            // User groups take precedence. Users are restored only when neither orgs nor roles are
            // present, into the custom users for group D. Otherwise orgs and roles are restored
            // together.
            if (usergroupidObj != null) {
                List<Long> usergroupids = (List<Long>) usergroupidObj;
                Object[] usergroupidsArray = usergroupids.toArray();
                this.getModel().setValue("usergroup", usergroupidsArray);
            } else if(orgidObj == null && roleidObj == null) {
                if (useridObj != null) {
                    List<Long> userids = (List<Long>) useridObj;
                    Object[] useridsArray = userids.toArray();
                    // Groups "C" and "D" save under the same userids key, so the notice group
                    // decides whether the ids go into customizeuser or user.
                    this.getModel().setValue("D".equals(e_noticegroup) ? "customizeuser" : "user", useridsArray);
                }
            } else {
                if (orgidObj != null) {
                    List<Long> orgids = (List<Long>) orgidObj;
                    Object[] orgidsArray = orgids.toArray();
                    this.getModel().setValue("businessorg", orgidsArray);
                }
                if (roleidObj != null) {
                    List<Long> roleids = (List<Long>) roleidObj;
                    Object[] roleidsArray = roleids.toArray();
                    this.getModel().setValue("role", roleidsArray);
                }    
            }
                
            // btngroup is set after the fields, and only when saved data is present.
            this.getModel().setValue("btngroup", e_noticegroup);
        }
    }

    // 注册事件
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This listener is what makes click reach returnDataToParent; initF7 attaches the user
		// group F7 filter.
		this.addClickListeners("btnok");
        initF7();
	}

    /**
     * 初始化F7
     */
    private void initF7() {
        // 用户组
        fillUserGroup();
    }

    /**
     * 用户组F7，过滤类型包含1的用户组
     * 且适用组织为父界面传入的组织或为空
     */
    private void fillUserGroup() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // orgId is read once and captured by the lambda below. It must be a list when the F7
        // opens, because its size is read there.
        List<Object> orgId = (List<Object>)showParameter.getCustomParam("orgId");

        BasedataEdit userGroupF7 = this.getControl("usergroup");
        userGroupF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String queryLike = "%1%";
            ListShowParameter showParameterF7 = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Keeps groups whose grouptype text contains 1 anywhere. With orgs passed in, a group
            // qualifies if it applies to one of those orgs or has no applicable org; with an empty
            // list, only groups with no applicable org qualify.
            QFilter qFilter = new QFilter("grouptype", "like", queryLike);
            if (orgId.size() > 0) {
                qFilter.and((new QFilter("entryentity1.applyorgid", "in", orgId)).or(QFilter.isNull("entryentity1.applyorgid")));
            } else {
                qFilter.and(QFilter.isNull("entryentity1.applyorgid"));
            }

            showParameterF7.getListFilterParameter().setFilter(qFilter);
        });
    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btnok")) {
			this.returnDataToParent();
		}
	}

	/**
	 * 父界面返回函数
	 */
	private void returnDataToParent() {
		IDataModel model = this.getModel();
		Map<String,Object> data = new HashMap<>();
		// btngroup must hold a value, since toString is called on it. A key other than A to D
		// fills no ids, and only noticegroup is returned.
		String btngroup = model.getValue("btngroup").toString();
		switch (btngroup) {
			case "A":
                // 用户组
				this.setIdsAndNames("usergroup", "usergroupids", "usergroupnames", data);
				break;
			case "B":
				// 组织和角色
                this.setIdsAndNames("businessorg", "orgids", "orgnames", data);
                this.setIdsAndNames("role", "roleids", "rolenames", data);
                break;
			case "C":
                // 人员
                this.setIdsAndNames("user", "userids", "usernames", data);
                break;
			case "D":
                // 自定义人员
				this.setIdsAndNames("customizeuser", "userids", "usernames", data);
				break;
			default:
		}
		data.put("noticegroup", btngroup);
		// 返回数据给父界面
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	/**
	 * 设置字段值
	 * @param token 字段编码
	 * @param ids map中的ids
	 * @param names map中的names
	 * @param data
	 */
	private void setIdsAndNames(String token, String ids, String names, Map<String,Object> data) {
	    // Each row of the multi-select field is a link row whose fbasedataid holds the chosen
	    // record. Ids and names are gathered in row order into parallel lists; for example, two
	    // selected roles give two ids and two names at matching positions. An empty selection
	    // still puts both keys into the map, each with an empty list.
	    DynamicObjectCollection docs = (DynamicObjectCollection)this.getModel().getValue(token);
        int size = docs.size();
        List<Object> idList = new ArrayList<>(size);
        List<String> nameList = new ArrayList<>(size);
	    for (DynamicObject doc : docs) {
            DynamicObject baseData = (DynamicObject)doc.get("fbasedataid");
            idList.add(baseData.getPkValue());
            // The name is a multilingual value, so getLocaleValue returns its text for the current
            // locale.
            OrmLocaleValue ormName = (OrmLocaleValue)baseData.get("name");
            nameList.add(ormName.getLocaleValue());
        }
        data.put(ids, idList);
        data.put(names, nameList);
    }
}
