// Replacement for the vendor library: a serializable key/value holder handed back to a parent form.
package kd.tmc.fbp.common.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ParamMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> params = new HashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
