/*
 * Opens a form described by a parameter map. The form id, show type and optional custom params are
 * read from fixed keys, copied onto a new FormShowParameter, and shown through the plugin's view.
 */
package kd.tmc.cdm.common.helper;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 票据通用界面方法
 */
public final class CdmCommonHelper {

    private CdmCommonHelper() {
    }

    /** Opens form param.formId, shown as param.showType, with param.customParam as its custom params. */
    @SuppressWarnings("unchecked")
    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) param.get("formId"));
        parameter.getOpenStyle().setShowType((ShowType) param.get("showType"));
        Map<String, Object> customParam = (Map<String, Object>) param.get("customParam");
        // Without a customParam entry, the new form keeps the parameter's default custom params.
        if (customParam != null) {
            parameter.setCustomParams(customParam);
        }
        plugin.getView().showForm(parameter);
    }
}
