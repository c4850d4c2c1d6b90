package kd.tmc.cdm.common.helper;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 操作权限校验
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /** Whether the current user holds the permission item of the entity on the org (the org is one of his fund orgs). */
    public static boolean checkCurrentUserPermission(Long orgId, String entityNumber, String permItemId) {
        // contains compares by Long equality, so orgId must be the org's Long id. A null orgId
        // matches only if the set holds null.
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cdm", entityNumber, permItemId)
                .contains(orgId);
    }
}
