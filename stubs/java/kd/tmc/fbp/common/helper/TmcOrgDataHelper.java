// Replacement for the vendor library: the fund orgs a user may work on. The permission service is not here: every stored fund org
// (bos_org with fisbankroll) counts as authorized; no check refuses.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String appId, String entity, String permItemId) {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("fisbankroll", "=", true)}, "id");
    }

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItemId) {
        return getIdList(getAuthorizedBankOrg(userId, appId, entity, permItemId));
    }

    public static List<Long> getAuthorizedBankOrgIdList(Long userId, String appId, String entity, String permItemId) {
        return getAuthorizedBankOrgId(userId, appId, entity, permItemId);
    }

    public static List<Long> getIdList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
