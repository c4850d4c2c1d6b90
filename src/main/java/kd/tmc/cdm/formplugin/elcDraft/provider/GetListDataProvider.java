/*
 * Fills in the claim status of listed draft rows from the claim-center bills. getData first loads
 * the page through the parent provider and gathers the non-empty signnoticebill numbers. It then
 * queries cas_claimcenterbill once for all of them by billno, groups the results by number, and
 * copies claimstatus onto each row whose number matched.
 */
package kd.tmc.cdm.formplugin.elcDraft.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 拼接认领状态
 */
public class GetListDataProvider extends ListDataProvider {
    @Override
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        if (rows.isEmpty()) {
            return rows;
        }
        List<String> signNoticeBillList = new ArrayList<>(rows.size());
        // Only the first row's type is checked. Without a signnoticebill property the list stays
        // empty and the page is returned unchanged.
        if (rows.get(0).getDataEntityType().getProperties().containsKey("signnoticebill")) {
            rows.forEach(row -> {
                String signNoticeBill = row.getString("signnoticebill");
                if (StringUtils.isNotEmpty(signNoticeBill)) {
                    signNoticeBillList.add(signNoticeBill);
                }
            });
        }
        if (signNoticeBillList.size() == 0) {
            return rows;
        }
        Map<String, List<DynamicObject>> draftAndClaimStatusMap = new HashMap<>(8);
        DynamicObjectCollection claimBillList = QueryServiceHelper.query("cas_claimcenterbill", "id,claimstatus,billno", new QFilter[]{new QFilter("billno", "in", signNoticeBillList)});
        if (claimBillList.size() > 0) {
            // Claim bills that share one number fall into the same group. A query with no result
            // leaves the map empty, so no row is changed.
            draftAndClaimStatusMap = claimBillList.stream().collect(Collectors.groupingBy(e -> e.getString("billno")));
        }
        for (DynamicObject row : rows) {
            String draftBillKey = row.getString("signnoticebill");
            if (draftAndClaimStatusMap.size() > 0 && EmptyUtil.isNoEmpty(draftAndClaimStatusMap.get(draftBillKey))) {
                List<DynamicObject> claimBillDyList = draftAndClaimStatusMap.get(draftBillKey);
                // With duplicates, the first claim bill in the query result supplies the status.
                // Rows without a match keep their own claimstatus.
                DynamicObject claimBill = claimBillDyList.get(0);
                String claimStatus = claimBill.getString("claimstatus");
                row.set("claimstatus", claimStatus);
            }
        }
        return rows;
    }
}
