/*
 * Restricts a list of notice rules so that a user sees only rows whose company is among the bank
 * organizations they are authorized for in the current app. Company pickers in the filter panel
 * are narrowed to that same set, both when the picker opens and when a company column builds its
 * filter. Company columns in the common filter start with the session's current organization as
 * their default. Each handler first calls the base list plugin and then adds its own conditions.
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

public class RecBilNoticeRuleList extends AbstractTmcBillBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filters are applied first, so the organization condition is added to them
        // rather than replacing them.
        super.setFilter(e);
        // 列表分组隔离
        addOrgIsolateFilter(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only lookups on sub-properties of the company field (a "company." prefix) are narrowed;
        // other pickers keep the base behaviour.
        if (StringUtils.startsWith(fieldName, "company.")) {
            args.getQfilters().addAll(Arrays.asList(getCompanyFilter()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The prefix has no dot here, so the company column itself matches as well as its
            // sub-properties; the id is passed as a string default value.
            if (fieldName.startsWith("company")) {
                // 获取所属组织
                long orgId = RequestContext.get().getOrgId();
                commonFilterColumn.setDefaultValue(Long.toString(orgId));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // The event source is cast to CommonFilterColumn, so this handler assumes it is only
        // raised by common filter columns.
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        if (StringUtils.startsWith(filterCol.getFieldName(), "company.")) {
            args.getQFilters().addAll(Arrays.asList(getCompanyFilter()));
        }
    }

    /**
     * Builds a one-element filter on "id" because it is applied to the organization entity behind
     * the company picker. The list comes from this list's own entity name and the app id of the
     * current show parameters.
     */
    private QFilter[] getCompanyFilter() {
        // 财务组织默认条件：当前用户
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //用户可见的银行账户主体（产生业务单据权限控制）
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, this.getDataEntityName(), "47150e89000000ac");
        QFilter companyOrgFilter = new QFilter("id", "in", authOrgIds);
        return new QFilter[]{companyOrgFilter};
    }

    /**
     * The authorized organizations are looked up for a fixed entity number and converted to a list
     * of ids by the helper. The same "company in" condition is then added to the query filters and
     * also set as the event's only custom filter.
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
