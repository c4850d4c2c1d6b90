/*
 * Returns which of the given draft ids appear on the draftbill rows of any receipt (cas_recbill),
 * loading those receipts with one in-filter query.
 */
package kd.tmc.cdm.business.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 票据被收款单引用（锁定）的校验
 */
public final class LockDraftHelper {

    private LockDraftHelper() {
    }

    /** The drafts that a receipt (cas_recbill) already carries; empty when none. */
    public static Set<Long> draftIsQuoteRecs(Set<Long> draftIds) {
        Set<Long> quoted = new HashSet<>();
        // Null or empty input returns an empty set without querying.
        if (draftIds == null || draftIds.isEmpty()) {
            return quoted;
        }
        DynamicObject[] recs = BusinessDataServiceHelper.load("cas_recbill", "draftbill",
                new QFilter[]{new QFilter("draftbill.fbasedataid", "in", draftIds)});
        for (DynamicObject rec : recs) {
            for (DynamicObject row : rec.getDynamicObjectCollection("draftbill")) {
                // A receipt can carry other drafts too, so only the ids asked about are kept.
                // Duplicates collapse in the set.
                if (draftIds.contains(row.getLong("fbasedataid"))) {
                    quoted.add(row.getLong("fbasedataid"));
                }
            }
        }
        return quoted;
    }
}
