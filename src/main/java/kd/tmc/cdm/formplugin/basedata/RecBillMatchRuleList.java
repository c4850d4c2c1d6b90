/*
 * Supports the match rule list. It shows only rules whose company is among the current user's
 * authorised orgs, and it defaults company filter columns to the current org. It also narrows any
 * company filter picker, in the filter container or a column filter, to the authorised org ids.
 */
package kd.tmc.cdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 收款单匹配规则列表
 */
public class RecBillMatchRuleList extends AbstractTmcBillBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The org isolation filter is added after the base class sets its own filters.
        this.addOrgIsolateFilter(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The "company." prefix matches sub-properties of the company field, and such pickers are
        // narrowed to authorised orgs.
        if (StringUtils.startsWith(fieldName, "company.")) {//用户授权公司过滤
            args.getQfilters().addAll(Arrays.asList(getCompanyFilter()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {//过滤条件默认当前组织
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // This check uses "company" with no dot, so any common filter column whose name starts
            // that way defaults to the current org id, passed as a string.
            if (fieldName.startsWith("company")) {
                long orgId = RequestContext.get().getOrgId();
                commonFilterColumn.setDefaultValue(Long.toString(orgId));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        // This is the same authorised-company restriction, applied when a filter column sets its
        // query.
        if (StringUtils.startsWith(filterCol.getFieldName(), "company.")) { //用户授权公司过滤
            args.getQFilters().addAll(Arrays.asList(getCompanyFilter()));
        }
    }

    /**
     * Returns a one-element array holding an "id in" filter over the orgs authorised for this
     * list's entity, and both company-picker hooks use it.
     */
    private QFilter[] getCompanyFilter() {
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, getDataEntityName(), "47150e89000000ac");
        QFilter companyOrgFilter = new QFilter("id", "in", authOrgIds);
        return new QFilter[]{companyOrgFilter};
    }


    /**
     * Restricts listed rules to companies in the authorised org list. The filter is added to the
     * event's QFilters and also set as the event's custom filter list.
     */
    private void addOrgIsolateFilter(SetFilterEvent e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(
                RequestContext.get().getCurrUserId(), appId, "cdm_recbill_noticerule",
                "47156aff000000ac");
        List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
        e.getQFilters().add(new QFilter("company", "in", orgList));
        // Sized for the single company filter it holds.
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(new QFilter("company", "in", orgList));
        e.setCustomQFilters(filterList);
    }
}
