// Replacement for the vendor library: sets a value without raising the change event and without marking the model changed.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

public class TmcViewInputHelper {

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.getDataEntity().set(key, value);
        model.setDataChanged(changed);
    }
}
