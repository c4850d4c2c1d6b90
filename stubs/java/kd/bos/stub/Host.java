// Stand-in for the host platform: the driver that opens forms as the platform does (metadata, plug-ins, life cycle).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MessageServiceHelper;

public final class Host {

    private Host() {
    }

    /** A new bill (or base data) of the form. */
    public static FormView openBill(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** A stored bill (or base data) of the form, for editing. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return open(parameter, null);
    }

    /** A new bill copied from a stored one (ids cleared): afterCopyData instead of afterCreateNewData. */
    public static FormView copyBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(FormView.COPY_FROM, pk);
        return open(parameter, null);
    }

    /** The list of the form's entity. */
    public static ListView openList(String formId) {
        return openList(formId, new HashMap<>());
    }

    public static ListView openList(String formId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setCustomParams(new HashMap<>(customParams));
        return (ListView) open(parameter, null);
    }

    /** A dialog or other dynamic form, with the custom params its opener would give. */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(new HashMap<>(customParams));
        return open(parameter, null);
    }

    /** Opens a form from its show parameter: reads its metadata, creates its plug-ins and runs the opening events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter.getAppId() == null) {
            parameter.setAppId("cdm");
        }
        FormView view;
        List<String> pluginNames;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            if (list.getBillFormId() == null) {
                list.setBillFormId(list.getFormId());
            }
            Meta.Form form = Meta.form(list.getBillFormId());
            view = new ListView(form, list);
            pluginNames = form.listPlugins();
        } else {
            Meta.Form form = Meta.form(parameter.getFormId());
            view = new FormView(form, parameter, form.type);
            pluginNames = form.billPlugins();
        }
        view.setParent(parent);
        for (String name : pluginNames) {
            view.addPlugin(create(name));
        }
        view.show();
        return view;
    }

    public static AbstractFormPlugin create(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }

    /** The ids a picker offers: the stored objects of its entity that pass its conditions. */
    public static List<Object> pickerRows(ListShowParameter picker) {
        List<Object> ids = new ArrayList<>();
        QFilter[] filters = picker.getListFilterParameter().allFilters().toArray(new QFilter[0]);
        for (DynamicObject row : BusinessDataServiceHelper.load(picker.getBillFormId(), "id", filters)) {
            ids.add(Store.normalizeId(row.getPkValue()));
        }
        return ids;
    }

    /** A clean start: an empty store and the default user (id 1) without a login org. */
    public static void reset() {
        Store.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setUserName("admin");
        RequestContext.get().setOrgId(0L);
        MessageServiceHelper.clear();
    }
}
