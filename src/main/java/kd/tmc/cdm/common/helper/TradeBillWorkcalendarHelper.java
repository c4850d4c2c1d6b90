/*
 * Counts the discount days for the drafts selected on a trade bill. It takes the latest expiry
 * among the selected entry rows that are not voided, moves a weekend date to Monday, and counts
 * whole days from the business date.
 */
package kd.tmc.cdm.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 贴现天数（按工作日历顺延）
 */
public final class TradeBillWorkcalendarHelper {

    private TradeBillWorkcalendarHelper() {
    }

    /**
     * The discount days from the business date (today when empty) to the latest expiry date of the drafts just
     * selected (rows of "entrys" not voided); an expiry date on a Saturday or Sunday moves to the next Monday.
     * 0 when no such draft.
     */
    public static Integer getDiscountDayScountentryOff(IDataModel model, Object selectedRows) {
        Set<String> selected = new HashSet<>();
        // Primary keys are compared as text, so ids held as different types still match the
        // draft's key.
        for (ListSelectedRow row : (ListSelectedRowCollection) selectedRows) {
            selected.add(String.valueOf(row.getPrimaryKeyValue()));
        }
        Date expiry = null;
        for (DynamicObject row : model.getEntryEntity("entrys")) {
            DynamicObject draft = row.getDynamicObject("draftbill");
            if (draft != null && !row.getBoolean("isinvalid") && selected.contains(String.valueOf(draft.getPkValue()))
                    && draft.getDate("draftbillexpiredate") != null
                    && (expiry == null || draft.getDate("draftbillexpiredate").after(expiry))) {
                expiry = draft.getDate("draftbillexpiredate");
            }
        }
        if (expiry == null) {
            return 0;
        }
        Calendar end = dayOf(expiry);
        // A Saturday moves two days and a Sunday one. For example, a Saturday expiry with a
        // business date on the Monday five days earlier gives 7 days.
        while (end.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || end.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            end.add(Calendar.DAY_OF_MONTH, 1);
        }
        Date bizDate = (Date) model.getValue("bizdate");
        // Both ends are cut to midnight in the default time zone and the millisecond difference is
        // rounded. A 23- or 25-hour day around a clock change therefore still counts as one day.
        long days = Math.round((end.getTimeInMillis() - dayOf(bizDate == null ? new Date() : bizDate).getTimeInMillis())
                / (24.0 * 60 * 60 * 1000));
        // An end date before the business date gives a negative count, which is returned as 0.
        return (int) Math.max(days, 0);
    }

    private static Calendar dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
