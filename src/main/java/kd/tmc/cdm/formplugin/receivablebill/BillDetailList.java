/*
 * Customizes a draft bill list page. It fills filter defaults from a filterMap passed by the
 * opener and switches the draftbillstatus options between a two-entry set for paybill and a
 * six-entry set otherwise. It limits list rows and company pickers to organisations the user is
 * authorised for, opens the linked claim center bill from a hyperlink, and installs a data
 * provider that adds credit and guarantee amounts to each page. Event handlers share state through
 * the rpType and initArgs fields and the page cache keys init and rpType. filterContainerInit has
 * to run before filterContainerSearchClick, because the search handler rebuilds the options
 * through the stored initArgs.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class BillDetailList  extends AbstractTmcBillBaseList {
    /**
     * Last rptype value read from the custom filter on a search. While it is null,
     * initFilterContainer gives receivable options and clears the company default.
     */
    String rpType = null;
    /**
     * Kept from filterContainerInit so a later search click can rebuild the status options without
     * a new init event.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Names of the two extra list columns that GetListDataProvider fills in. They are filled only
     * when the entity declares them.
     */
    private static final String SURETYREMAINAMOUNT = "suretyremainamount";
    private static final String AMOUNTOFCREDIT = "amountofcredit";
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        initArgs = args;
        // The init flag in the page cache means the combo options and the company reset are
        // applied only on the first init of the page. Later inits skip this step, and a search
        // click rebuilds the options itself.
        if (getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            initFilterContainer(args);
        }
        //设置默认值
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The opener may pass filterMap. When it is missing or empty, none of the defaults below
        // are set.
        Map<String, Object> filterMap = (Map<String, Object>) listShowParameter.getCustomParam("filterMap");
        if(!ObjectUtils.isEmpty(filterMap)){
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if("company.name".equals(filterColumn.getFieldName())){
                    JSONArray company =  (JSONArray)filterMap.get("company");
                    // Expects company to be a JSON array and uses its first element as a single
                    // default, so ["1001","1002"] gives "1001".
                    filterColumn.setDefaultValue(company.get(0).toString());
                }
                if("rptype".equals(filterColumn.getFieldName())){  // 单据类型
                    // The rptype value from filterMap is wrapped in a one-element array because
                    // this column takes multiple defaults.
                    filterColumn.setDefaultValues(new Object[]{filterMap.get("rptype")});
                }
                if("bizdate".equals(filterColumn.getFieldName())){  // 业务日期
                    JSONArray bizDateJson = (JSONArray) filterMap.get("bizdate");
                    filterColumn.setDefaultValues(new Object[]{""});
                }
            }
        }
    }
    @Override
     public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
        // Only the customfilter group is read. Each entry holds FieldName and Value lists, and
        // only the first element of each is used. An empty list becomes "".
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        if(EmptyUtil.isEmpty(customFilterList)){
            return;
        }
        if (EmptyUtil.isNoEmpty(customFilterList)) {
            for (Map<String, List<Object>> map : customFilterList) {
                String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                // Rebuilds only when the rptype value has changed. Searching again with the same
                // value keeps the current options, while switching to paybill cuts the status
                // options from six to two.
                if(fieldName.startsWith("rptype") && !StringUtils.equals(rpType, value)){
                    rpType = value;
                    // The new value is also stored in the page cache under rpType.
                    getPageCache().put("rpType", rpType);
                    initFilterContainer(initArgs);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        // Runs after the base filters are set, so company isolation is added on top of them.
        addOrgIsolateFilter(e);
    }
    /**
     * Restricts rows to companies in the main org filter. If there is no main org filter, it uses
     * the companies the current user is authorised for in this app and bill form.
     */
    private void addOrgIsolateFilter(SetFilterEvent e) {
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        List<Long> orgIds = null;
        if ( Objects.nonNull(mainOrgQFilter)){
            // Assumes the main org filter value is a list of org ids. That list is reused
            // unchanged as the company condition.
            orgIds = (ArrayList<Long>) e.getMainOrgQFilter().getValue();
        }else {
            orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(),
                    ((BillList) e.getSource()).getBillFormId(), "47150e89000000ac");
        }
        // The condition is always added, whichever branch chose the ids.
        e.getQFilters().add(new QFilter("company", "in", orgIds));
    }
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Assumes the event source is a CommonFilterColumn. Only columns whose field starts with
        // company. get the authorisation filter.
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        // 设置过滤字段的基础过滤条件
        if (StringUtils.startsWith(filterCol.getFieldName(), "company.")) {
            args.getQFilters().addAll(Arrays.asList(getCompanyFilter()));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 设置过滤字段的基础过滤条件
        if (StringUtils.startsWith(fieldName, "company.")) {
            args.getQfilters().addAll(Arrays.asList(getCompanyFilter()));
        }
    }
    /**
     * 组装企业对象数据权限，获取有权限的组织id
     *
     * @return 数据权限
     */
    private QFilter[] getCompanyFilter() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // The user id comes from getUserId as a string and is parsed to Long. A non-numeric value
        // would throw here.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, getDataEntityName(), "47150e89000000ac");
        QFilter companyOrgFilter = new QFilter("id", "in", authOrgIds);
        return new QFilter[]{companyOrgFilter};
    }
    /**
     * Uses rpType to pick the status options and, while rpType is null, clears the default of
     * every column whose field starts with company.
     */
    private void initFilterContainer(FilterContainerInitArgs args) {
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("draftbillstatus".equals(fieldName)) {
                // Only the exact value paybill selects the pay set. Any other value, including
                // null, gives the receivable set.
                if("paybill".equals(rpType)){
                    commonFilterColumn.setComboItems(this.buildPayBillTicketStatusComboItems());
                }else{
                    commonFilterColumn.setComboItems(this.buildRecBillTicketStatusComboItems());
                }
            }
            if (fieldName.startsWith("company") && rpType == null ){
                commonFilterColumn.setDefaultValue("");
            }
        }
    }
    /**
     * Returns combo items for the two statuses that apply to payable bills, in the order listed.
     */
    private List<ComboItem> buildPayBillTicketStatusComboItems() {

        // 过滤掉背书转让、质押、托收中
        List<String> ticketStatus = Arrays.asList(new String[]{
                DraftBillStatusEnum.REGISTERED.getValue(),
                DraftBillStatusEnum.PAYOFFED.getValue() });

        // Each caption is the enum's display name for the value, and the value is the raw status
        // code.
        return ticketStatus.stream().map((o) -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(DraftBillStatusEnum.getName(o)));
            item.setValue(o);
            return item;
        }).collect(Collectors.toList());
    }
    /**
     * Returns combo items for the six receivable bill statuses, in the order listed.
     */
    private List<ComboItem> buildRecBillTicketStatusComboItems() {

        List<String> ticketStatus = Arrays.asList(new String[]{
                DraftBillStatusEnum.REGISTERED.getValue(),
                DraftBillStatusEnum.ENDORSED.getValue(),
                DraftBillStatusEnum.DISCOUNTED.getValue(),
                DraftBillStatusEnum.COLLECTED.getValue(),
                DraftBillStatusEnum.PLEDGED.getValue(),
                DraftBillStatusEnum.COLLOCATED.getValue() });

        return ticketStatus.stream().map((o) -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(DraftBillStatusEnum.getName(o)));
            item.setValue(o);
            return item;
        }).collect(Collectors.toList());
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the claimnoticebillno link is handled here. For other fields the base behaviour is
        // not cancelled.
        if ("claimnoticebillno".equals(fieldName)) {
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            // Loads the receivable bill of the focused row to read its claim notice number. The
            // clicked row's own data is not used.
            DynamicObject recving = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cdm_receivablebill", "id,claimnoticebillno");
            String recBillNo = recving.getString("claimnoticebillno");
            // With an empty claim number nothing opens and the default link action stays
            // cancelled.
            if (!StringUtils.isEmpty(recBillNo)) {
                QFilter filter = new QFilter("billno", "=", recBillNo);
                // The claim center bill is found by bill number. If there is no match, nothing
                // opens.
                DynamicObject recbillDo = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,billstatus", new QFilter[]{filter});
                if (!CasHelper.isEmpty(recbillDo)) {
                    BillShowParameter showParameter = new BillShowParameter();
                    // Opens the claim center bill read-only in a new main tab.
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId("cas_claimcenterbill");
                    showParameter.setPkId(recbillDo.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            }

        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so every page of rows also gets the extra amount columns.
        args.setListDataProvider(new BillDetailList.GetListDataProvider());
    }

    /**
     * Wraps the base list query, then fills amountofcredit and suretyremainamount for the page's
     * payable rows from credit-use and guarantee records.
     */
    static class GetListDataProvider extends ListDataProvider {
        GetListDataProvider() {
        }

        @Override
        public DynamicObjectCollection getData(int startRow, int pageSize) {
            // Only the current page is loaded, so the lookups below cover at most pageSize ids.
            DynamicObjectCollection rows = super.getData(startRow, pageSize);
            if (rows.isEmpty()) {
                return rows;
            } else {
                //创建过滤id集合
                List<Object> ids = new ArrayList(rows.size());
                boolean isContainSurety = false;
                boolean isContainCredit = false;
                // The entity type is read from the first row, because every row of the page
                // shares it, and the extra columns are filled only when some row's rptype is
                // paybill and the entity declares the target property.
                if(rows.get(0).getDataEntityType().getProperties().containsKey("rptype")){
                    if(rows.stream().anyMatch(row -> "paybill".equals(row.getString("rptype")))){
                        if(rows.get(0).getDataEntityType().getProperties().containsKey(SURETYREMAINAMOUNT)){
                            isContainSurety = true;
                        }
                        if(rows.get(0).getDataEntityType().getProperties().containsKey(AMOUNTOFCREDIT)){
                            isContainCredit = true;
                        }
                    }
                }

                rows.forEach(row -> {
                    ids.add(row.getLong("id"));
                });
                if(ids.size() == 0){
                    return rows;
                }

                // 最终数据，单据id==》担保余额
                Map<Long,List<DynamicObject>> draftIdAndCreditMap = new HashMap<>(8);
                Map<Long,List<DynamicObject>> draftIdAndSuretyMap = new HashMap<>(8);
                // Queries payable bills once for both lookups, limited to this page's ids and to
                // rptype paybill, so receivable rows on the same page never match.
                if(isContainCredit || isContainSurety){
                    // 发生，获取应付票据id、信用额度、担保类型
                    DynamicObjectCollection payDraftList = QueryServiceHelper.query("cdm_payablebill", "id,creditlimit,paybilltype"
                            , new QFilter[]{new QFilter("id", "in", ids), new QFilter("rptype", "=", "paybill")});
                    if(isContainCredit){
                        // 1、过滤出有【信用额度】的数据
                        Set<Long> hasCreditPayDraftIdSet = payDraftList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("creditlimit"))).map(x -> x.getLong("id")).collect(Collectors.toSet());
                        // When no bill on the page has a credit limit, the credit map stays empty
                        // and no row is changed.
                        if(EmptyUtil.isNoEmpty(hasCreditPayDraftIdSet)){
                            // 2、有【信用额度】的数据查找额度占用 单据id=》
                            QFilter source_qFilter = new QFilter("sourcebillid", "in", hasCreditPayDraftIdSet);
                            // Only credit-use records not yet released, with isrelease equal to 0,
                            // count.
                            QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
                            DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse",
                                    "sourcebillentryid,sourcebillid, realamt", new QFilter[]{source_qFilter, isrele_qFilter});
                            if(EmptyUtil.isNoEmpty(creditUses)){
                                // Groups credit uses by source bill id. Several records for one
                                // bill end up in one list.
                                draftIdAndCreditMap = creditUses.stream().collect(Collectors.groupingBy((e) -> {
                                    return e.getLong("sourcebillid");
                                }));
                            }
                        }
                    }
                    if(isContainSurety){
                        // 1、过滤出有【担保协议】的数据
                        Set<Long> hasSuretyPayDraftIdSet = payDraftList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("paybilltype")) &&
                                e.getString("paybilltype").contains("guarantee")).map(x -> x.getLong("id")).collect(Collectors.toSet());
                        // Only bills whose paybilltype contains guarantee are looked up in
                        // guarantee records.
                        if(EmptyUtil.isNoEmpty(hasSuretyPayDraftIdSet)){
                            QFilter source_qFilter = new QFilter("entry.debtbillid", "in", hasSuretyPayDraftIdSet);
                            DynamicObjectCollection suretybills = QueryServiceHelper.query("fbd_suretybill",
                                    "entry.debtbillid,surplusamount,id", new QFilter[]{source_qFilter});
                            if(EmptyUtil.isNoEmpty(suretybills)){
                                // Groups guarantee bills by the debt bill id of their entry. A
                                // bill covered by two guarantee bills gets a two-element list.
                                draftIdAndSuretyMap = suretybills.stream().collect(Collectors.groupingBy((e) -> {
                                    return e.getLong("entry.debtbillid");
                                }));
                            }
                        }
                    }
                }
                // 赋值
                for (DynamicObject row : rows) {
                    // Rows without a matching record keep whatever value the base query gave them.
                    if(isContainCredit) {
                        if(EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0 ){
                            long draftBillId = row.getLong("id");
                            List<DynamicObject> creditDyList = draftIdAndCreditMap.get(draftBillId);
                            if(EmptyUtil.isNoEmpty(creditDyList)){
                                // Only the first record of the group is used. For example, with
                                // uses of 300 and 200 for bill 101, amountofcredit becomes
                                // whichever came back first, not 500.
                                DynamicObject creditDy = creditDyList.get(0);
                                BigDecimal realamt = creditDy.getBigDecimal("realamt");
                                row.set(AMOUNTOFCREDIT, realamt);
                            }
                        }
                    }
                    if(isContainSurety) {
                        if(EmptyUtil.isNoEmpty(draftIdAndSuretyMap) && draftIdAndSuretyMap.size() > 0){
                            long draftBillId = row.getLong("id");
                            List<DynamicObject> suretyDyList = draftIdAndSuretyMap.get(draftBillId);
                            if(EmptyUtil.isNoEmpty(suretyDyList)){
                                // Likewise only the first guarantee bill's surplusamount is
                                // written, with no summing across several guarantee bills.
                                DynamicObject suretyDy = suretyDyList.get(0);
                                BigDecimal surplusamount = suretyDy.getBigDecimal("surplusamount");
                                row.set(SURETYREMAINAMOUNT, surplusamount);
                            }
                        }
                    }

                }
                // The same collection is returned, with the extra columns set in place.
                return rows;
            }
        }
    }
}
