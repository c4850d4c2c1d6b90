/*
 * Restricts the notice rule list to companies the current user is authorized for in the current
 * app. setFilter appends an org isolation condition on the company field. Company F7 lookups in
 * the filter container are narrowed to authorized org ids, and common company columns default to
 * the request's current org. Both authorized-org lookups go through TmcOrgDataHelper with the app
 * id from the form show parameter and the current user from RequestContext, but they pass
 * different entity names and permission item ids. Each hook calls its super implementation first,
 * so these conditions are added after the base list's own filters.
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
 * @Description 财司-客户付款通知单规则
 *
 */
public class EleNoticeRuleList extends AbstractTmcBillBaseList {

    /**
     * Runs the base filtering first and then appends the authorized-company condition, so rows
     * whose company is not among the user's authorized orgs are left out.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        addOrgIsolateFilter(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only field names with the "company." prefix, such as a company sub-property, get the
        // extra condition; F7 lookups on other fields keep only their base filters.
        if (StringUtils.startsWith(fieldName, "company.")) {
            args.getQfilters().addAll(Arrays.asList(this.getCompanyFilter()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // This test has no dot, so any common column whose field name starts with "company"
            // gets the request's current org id, written as a string, as its default value.
            if (fieldName.startsWith("company")) {
                long orgId = RequestContext.get().getOrgId();
                commonFilterColumn.setDefaultValue(Long.toString(orgId));
            }
        }

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args){
        super.filterColumnSetFilter(args);
        // The event source is the filter column being applied; the prefix check mirrors
        // filterContainerBeforeF7Select so the same authorized-org filter reaches company columns
        // here.
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        if (StringUtils.startsWith(filterCol.getFieldName(),"company.")){
            args.getQFilters().addAll(Arrays.asList(this.getCompanyFilter()));
        }
    }

    /**
     * Builds a one-element array holding an id-in condition for org lists, using the user's
     * authorized bank orgs for this app and for this list's own entity name.
     */
    private QFilter[] getCompanyFilter() {
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, this.getDataEntityName(), "47150e89000000ac");
        QFilter companyOrgFilter = new QFilter("id", "in", authOrgIds);
        return new QFilter[]{companyOrgFilter};
    }

    /**
     * Puts the same company-in condition in two places: it is appended to the event's QFilters,
     * and it is also set as the only entry of a new custom filter list. The org ids are looked up
     * against the fixed entity cdm_recbill_noticerule, not against the list's entity name.
     */
    private void addOrgIsolateFilter(SetFilterEvent e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObjectCollection orgDOC = TmcOrgDataHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, "cdm_recbill_noticerule", "47156aff000000ac");
        List<Long> orgList = TmcOrgDataHelper.getIdList(orgDOC);
        e.getQFilters().add(new QFilter("company", "in", orgList));
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(new QFilter("company", "in", orgList));
        e.setCustomQFilters(filterList);
    }
}
