/*
 * Sends claim notifications for the claim center. For each target it resolves the receiving users,
 * then either sends a prepared cancel message or builds a notice from the claim-center bill made
 * from the source. Targets that resolve to no users are skipped.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MessageServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款认领消息
 */
public final class RecClaimHelper {

    private static final String PROJECT = "tmc-cdm-common";

    private RecClaimHelper() {
    }

    /**
     * Sends the claim messages to the users of each target (its userids, the users of its usergroupids, orgids and
     * roleids). "notice": keys are source bill ids, the message tells of the claim-center bill made from the source;
     * "cancel": keys are claim-center bill ids, each target carries its title and content.
     */
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> targets, String type) {
        for (Map.Entry<Object, Map<String, List<Object>>> target : targets.entrySet()) {
            Map<String, List<Object>> value = target.getValue();
            List<Long> receivers = getReceivers(value);
            if (receivers.isEmpty()) {
                continue;
            }
            if ("cancel".equals(type)) {
                // A cancel target must carry title and content lists that are not empty. Only
                // their first elements are sent, linked to the claim-center bill whose id is the
                // key.
                MessageServiceHelper.sendMessage(String.valueOf(value.get("title").get(0)), String.valueOf(value.get("content").get(0)),
                        receivers, "cas_claimcenterbill", target.getKey());
                continue;
            }
            DynamicObject claim = QueryServiceHelper.queryOne("cas_claimcenterbill", "id,billno,reamount,currency.sign",
                    new QFilter[]{new QFilter("sourceid", "=", target.getKey())});
            // When no claim-center bill exists for the source, a generic title is used; it also
            // serves as the content, and the message links to no bill. Otherwise the title shows
            // the currency sign and the amount with separators and two decimals, e.g. a reamount
            // of 1234.5 shows as 1,234.50.
            String title = claim == null ? ResManager.loadKDString("有新的收款待认领", "RecClaimHelper_0", PROJECT)
                    : String.format(ResManager.loadKDString("1笔收款（金额：%1$s%2$s）待认领", "RecClaimHelper_1", PROJECT),
                    claim.getString("currency.sign"), CasHelper.formatDecimal(claim.getBigDecimal("reamount"), 2));
            String content = claim == null ? title : String.format(ResManager.loadKDString("请及时认领收款。收款认领单编号：%s",
                    "RecClaimHelper_2", PROJECT), claim.getString("billno"));
            MessageServiceHelper.sendMessage(title, content, receivers, "cas_claimcenterbill", claim == null ? null : claim.get("id"));
        }
    }

    private static List<Long> getReceivers(Map<String, List<Object>> target) {
        // The LinkedHashSet drops a user reached through several lists. It keeps the order: direct
        // users, then group members, department members and role holders.
        Set<Long> users = new LinkedHashSet<>(ids(target.get("userids")));
        users.addAll(column("bos_usergroupstaff", "user", "usergroup", target.get("usergroupids")));
        users.addAll(column("bos_user", "id", "entryentity.dpt", target.get("orgids")));
        users.addAll(column("perm_userrole", "user", "role", target.get("roleids")));
        return new ArrayList<>(users);
    }

    /** The ids in the column of the rows whose key field is one of the ids. */
    private static List<Long> column(String entity, String field, String keyField, List<Object> keys) {
        // A missing or empty key list returns early, so no query runs for it.
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[]{new QFilter(keyField, "in", ids(keys))})) {
            ids.add(row.get(field));
        }
        return ids(ids);
    }

    private static List<Long> ids(List<Object> values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                // Each value is parsed from its text, so a null or non-numeric id throws
                // NumberFormatException. A null list gives an empty list.
                ids.add(Long.valueOf(String.valueOf(value)));
            }
        }
        return ids;
    }
}
