// Stand-in for the host platform: application parameters per org (set by the caller's setup; unset ones read as null).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return PARAMETERS.get(appId + "|" + orgId + "|" + key);
    }

    public static void setAppParameter(String appId, Long orgId, String key, Object value) {
        PARAMETERS.put(appId + "|" + orgId + "|" + key, value);
    }

    public static void clear() {
        PARAMETERS.clear();
    }
}
