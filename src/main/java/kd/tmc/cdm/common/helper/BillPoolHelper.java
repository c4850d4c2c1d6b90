package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 票据池通用方法
 */
public final class BillPoolHelper {

    private BillPoolHelper() {
    }

    /** The bill pools (id -> name) whose company is one of the orgs; empty when none. */
    public static Map<Long, String> getAuthorizedBillPool(List<Long> orgIds) {
        // A LinkedHashMap keeps the query order (by id), so the drop-down built from it lists the
        // pools by id.
        Map<Long, String> pools = new LinkedHashMap<>();
        // No org means no pool, and the query is skipped.
        if (orgIds == null || orgIds.isEmpty()) {
            return pools;
        }
        QFilter companyFilter = new QFilter("company", "in", orgIds);
        for (DynamicObject pool : QueryServiceHelper.query("cdm_billpool", "id,name", new QFilter[]{companyFilter}, "id")) {
            pools.put(pool.getLong("id"), pool.getString("name"));
        }
        return pools;
    }

    /** Drop-down items of the pools: value the pool id, caption its name. */
    public static List<ComboItem> initBillPoolList(Map<Long, String> pools) {
        // The pools must not be null. An empty map gives an empty list.
        List<ComboItem> items = new ArrayList<>(pools.size());
        for (Map.Entry<Long, String> pool : pools.entrySet()) {
            // The value is the pool id as text, so whoever reads the selected value parses it back
            // to a Long.
            items.add(new ComboItem(new LocaleString(pool.getValue()), String.valueOf(pool.getKey())));
        }
        return items;
    }
}
