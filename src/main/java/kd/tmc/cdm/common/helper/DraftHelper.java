package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 票据通用方法
 */
public final class DraftHelper {

    private DraftHelper() {
    }

    /** The id of the org's main (base) currency; 0 when it has none. Only the org's id is read. */
    public static long getMainCurrByOrg(DynamicObject org) {
        if (org == null) {
            return 0L;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org", "basecurrency");
        if (stored == null || stored.getDynamicObject("basecurrency") == null) {
            return 0L;
        }
        return stored.getDynamicObject("basecurrency").getLong("id");
    }
}
