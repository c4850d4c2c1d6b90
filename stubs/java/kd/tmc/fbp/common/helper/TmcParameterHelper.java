// Replacement for the vendor library: application parameters of an org; an unset switch (is...) reads as false, an unset text as "".
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {

    public static Object getAppParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, "08", orgId, key);
        if (value == null) {
            return key.startsWith("is") ? (Object) Boolean.FALSE : "";
        }
        return value;
    }
}
