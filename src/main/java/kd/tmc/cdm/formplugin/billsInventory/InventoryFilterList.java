/*
 * Keeps the currency filter of a bill list's common filter panel limited to the currencies of the
 * bank accounts that the chosen organisations, or the chosen accounts, can show. On first open,
 * filterContainerInit picks a starting organisation, caches it and builds the currency items. On a
 * search with custom filters, filterContainerSearchClick records the chosen organisations and
 * accounts, drops a currency or account choice that no longer fits, then calls filterContainerInit
 * again with the saved init args so the items are rebuilt. The fields selectedOrgIdList,
 * selectedAcctIdList and acctsShow carry data between these steps, and the page cache keys
 * isPageOpen, org.id and selectedOrgIdList hold state across requests.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 查询按钮过滤工具类
 */
public class InventoryFilterList extends AbstractTmcBillBaseList {

    private static final Log logger = LogFactory.getLog(BussinessDraftsInventoryList.class);

    /**
     * 当前选中的组织id集合
     */
    private List<Object> selectedOrgIdList = new ArrayList<>();
    
    /**
     * 当前选中的账号id集合
     */
    private List<Object> selectedAcctIdList = new ArrayList<>();

    /**
     * 当前可显示的账户
     */
    private DynamicObject[] acctsShow;

    /**
     * filterContainerInit事件传入的FilterContainerInitArgs参数
     */
    private FilterContainerInitArgs initArgs;

    /**
     * 点击searchClick标识
     */
    private boolean isSearchClick;

    /**
     * 相应filterContainerInit事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The args are kept because the search-click handler re-runs this method with them to
        // rebuild the currency items.
        initArgs = args;

        // The isPageOpen key lives in the page cache, so only the first call for a page picks the
        // starting organisation. Later calls rebuild the items only once isSearchClick has been
        // set on this instance.
        if (getPageCache().get("isPageOpen") == null){
            // 表示页面第一次打开
            logger.info("isPageOpen");
            getPageCache().put("isPageOpen", "true");
            cacheFirstSelectedOrg(args);
            initFilterItems(args);
        } else {
            logger.info("isPageOpen" + isSearchClick);
            // 表示页面非第一次打开
            if (isSearchClick){
                //重置查询、点击查询时需要重置过滤条件
                initFilterItems(args);
            }
        }
    }

    /**
     * 响应filterContainerSearchClick事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

        // Only searches that submit custom filters change the cached selections; any other search
        // passes through with only the superclass handling.
        if(filterValues.containsKey("customfilter")){
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            boolean isNeedClearCurr = false;
            if(currentCommonFilter != null){
                // This expects the current common filter to carry a FieldName list with at least
                // one entry.
                String currChangeProp = currentCommonFilter.get("FieldName").get(0).toString();
                // When the field just changed is an organisation or bank account column, the set
                // of visible accounts may change, so a currency chosen earlier may no longer
                // belong to it.
                if(EmptyUtil.isNoEmpty(currChangeProp) && (isOrgFilterColumn(currChangeProp) || isBankAccountFilterColumn(currChangeProp)) ){
                    isNeedClearCurr = true;
                }
            }
            Object filterValue = args.getFilterValue("currency.id");
            // The matching currency.id entry is removed from the submitted custom filter list in
            // place, so this search runs without a currency restriction.
            if (EmptyUtil.isNoEmpty(filterValue) && isNeedClearCurr){
                ((List<Map<String, List<Object>>>)args.getFilterValues().get("customfilter")).removeIf(e ->e.get("FieldName").get(0).equals("currency.id"));
            }
            
            // 缓存行政组织和账号字段选中的值, 改变行政组织会将当前选中的账户改变为空
            cacheCommonFilter(getPageCache(), args.getSearchClickEvent());

            // The flag is set before the re-entrant call so that filterContainerInit takes the
            // rebuild branch rather than doing nothing.
            isSearchClick = true;
            // 点击查询时需要重置过滤条件
            this.filterContainerInit(initArgs);
        }
    }

    /**
     * 是查询结果默认打开
     */
    protected boolean isDefaultOpen() {
        // The cast assumes the list was opened with a ListShowParameter.
        ListShowParameter parameters = (ListShowParameter) getView().getFormShowParameter();
        // A caller that passes setDefaultFilters makes this false, and the starting organisation
        // then comes from the org.id custom param instead.
        return (parameters.getCustomParam("setDefaultFilters")) == null;
    }
    
    /**
     * 默认缓存登陆的组织ID，没有可使用组织时使用默认值，有预制参数使用预制参数
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        String firstOrgId = null;
        if (isDefaultOpen()) {
            // For each organisation column with items, the login organisation wins if it is
            // offered. Otherwise the column's first default value is used, else its first item.
            // For example, with items "200" and "300", login 100 and no defaults, the result is
            // "200".
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {

                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                if(!isOrgFilterColumn(commonFilterColumn.getFieldName())) {
                    continue;
                }
                List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                if(orgItems == null || orgItems.size() <= 0) {
                    continue;
                }
                
                // 设置行政组织过滤项默认值为登陆组织，优先级高于业务模型中默认值
                String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                for(int i=0; i<orgItems.size();i++) {
                    ComboItem item = orgItems.get(i);
                    if(item.getValue().equals(loginOrg)) {
                        firstOrgId = loginOrg;
                        break;
                    }
                }
                
                // 列表中没有登陆组织时，使用过滤项默认值，否则取第一个组织
                if (firstOrgId == null) {
                    List<Object> defaultVals = commonFilterColumn.getDefaultValues();
                    if (defaultVals != null && defaultVals.size() > 0 ) {
                        firstOrgId = (String) defaultVals.get(0);
                        // The continue only skips the first-item fallback below; the loop still
                        // visits later columns.
                        continue;
                    }
                    firstOrgId = orgItems.get(0).getValue();
                }
            }
        }
        else {
            // When setDefaultFilters is present, the org.id custom param must be present too,
            // because toString is called on it directly.
            firstOrgId = getView().getFormShowParameter().getCustomParam("org.id").toString();
        }
        
        // firstOrgId stays null when no organisation column had items, and the list then stays
        // empty.
        if(firstOrgId != null) {
            selectedOrgIdList.add(firstOrgId);
        }
        
        cacheSelectedOrgIdList(selectedOrgIdList);
        // org.id is written even when firstOrgId is null.
        getPageCache().put("org.id", firstOrgId);
    }

    /**
     * 缓存oql添加行政组织Id
     */
    protected void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        if(selectedOrgIdList != null) {
            // The list is stored as JSON so that getCachedOrgList can read it back on a later
            // request. Passing null stores a null entry under the key.
            getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        }
        else {
            getPageCache().put("selectedOrgIdList", null);
        }
    }

    /**
     * 账号id查询账号
     */
    protected DynamicObject[] getAcctsShow(Collection<Object> acctIds) {
        DynamicObject[] acctsShow = null;
        if(acctIds != null && acctIds.size() > 0) {
            // Each id goes through String.valueOf and trim, so numbers and strings such as " 12"
            // both parse. A non-numeric id throws NumberFormatException.
            List<Long> acctIdsNew = acctIds.stream().map(o -> Long.parseLong(String.valueOf(o).trim())).collect(Collectors.toList());
            // The selected fields include the default currency and the multi-currency entries that
            // getCurrencyItems reads. The result is null when no ids are given.
            acctsShow = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,acctname,number,"
                            + "ismulcurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*",
                    getAcctFilter(acctIdsNew));
        }
        return acctsShow;
    }

    /**
     * 指定账号过滤条件
     */
    protected QFilter[] getAcctFilter(List<Long> acctIds){
        return new QFilter[]{new QFilter("id","in",acctIds)};
    }

    /**
     * 缓存与过滤面板相关的过滤数据
     */
    private void cacheCommonFilter(IPageCache pageCache, SearchClickEvent searchClickEvent) {
        // Without a page cache or filter values, nothing is cleared and the earlier selections
        // stay as they were.
        if(pageCache == null || searchClickEvent.getFilterValues() == null) {
            return;
        }

        // Both lists are emptied before rebuilding. A column missing from the submission, or one
        // left blank, therefore leaves its list empty, and initFilterItems then falls back to all
        // organisations.
        this.selectedOrgIdList.clear();
        this.selectedAcctIdList.clear();
        // 清除缓存的组织id
        pageCache.remove("org.id");

        Map<String, List<Object>> orgFilter = null;
        Map<String, List<Object>> acctFilter = null;
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) searchClickEvent.getFilterValues().get("customfilter");
        if(customfilter!= null) {
            for(Map<String, List<Object>> filteritem : customfilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> item = filteritem.get("Value");
                if(isOrgFilterColumn(fieldName)) {
                    orgFilter = filteritem;

                    // A first value of "" is how the panel reports that nothing is chosen, so such
                    // entries do not replace the lists.
                    if (!item.isEmpty() && !"".equals(item.get(0))){
                        String fieldValue = item.get(0).toString();
                        pageCache.put(fieldName, fieldValue);

                        // The field now refers to the submitted value list itself rather than a
                        // copy of it.
                        this.selectedOrgIdList = item;
                    }
                }else if (isBankAccountFilterColumn(fieldName)) {
                    acctFilter = filteritem;

                    if (!item.isEmpty() && !"".equals(item.get(0))){
                        this.selectedAcctIdList = item;
                    }

                }
            }

            // If no organisation column was submitted but organisations were cached before, the
            // account choice is blanked, and the cached organisation list is then cleared.
            if(orgFilter == null) {
                if (getCachedOrgList() != null) {
                    orgCommonFilterChange(acctFilter);
                }
                this.cacheSelectedOrgIdList(null);
            }
            else {
                List<Object> values = orgFilter.get("Value");
                // Both sides drop null and blank entries before comparing. A cached ["100"]
                // against a submitted ["200"] resets the account, while an empty cache, as on the
                // first search, never does. List equals compares elements in order.
                List<Object> cacheOrg = CollectionUtils.isEmpty(getCachedOrgList()) ? Collections.emptyList() : getCachedOrgList().stream().filter(v -> null != v && (!v.toString().equals(""))).collect(Collectors.toList());
                List<Object> orgs = values.stream().filter(v ->  null != v && (!v.toString().equals(""))).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(cacheOrg) && !cacheOrg.equals(orgs)) {
                    orgCommonFilterChange(acctFilter);
                }
                // The raw submitted values, blanks included, are cached for the next comparison.
                this.cacheSelectedOrgIdList(values);
            }
        }
    }

    /**
     * 判断是否为账号过滤字段
     */
    protected boolean isBankAccountFilterColumn(String filterColumnName) {
        return filterColumnName.startsWith("accountbank.") || filterColumnName.startsWith("bankaccount.");
    }

    /**
     * 获取缓存的组织id集合
     */
    protected List<Object> getCachedOrgList() {
        if(getPageCache().get("selectedOrgIdList") != null) {
            // The JSON is read back as a raw List, so element types depend on the serializer.
            return SerializationUtils.fromJsonString(getPageCache().get("selectedOrgIdList"), List.class);
        }
        return null;
    }

    /**
     * 将账号组件的值置空
     */
    protected void orgCommonFilterChange(Map<String, List<Object>> acctFilter) {
        if (acctFilter != null) {
            List<Object> acctList = new ArrayList<>();
            // A one-element list holding "" is the blank value that cacheCommonFilter treats as no
            // account chosen.
            acctList.add("");
            acctFilter.put("Value", acctList);
            // 当前选中的账号置空
            this.selectedAcctIdList.clear();
        }
    }

    /**
     * 判断是否为行政组织过滤字段
     */
    protected boolean isOrgFilterColumn(String filterColumnName) {
        return filterColumnName.startsWith("company.");
    }

    /**
     * 初始化账号组件显示的内容
     */
    protected void initFilterItems(FilterContainerInitArgs args) {

        // With no organisation chosen, every organisation offered by the organisation columns is
        // used instead.
        if(selectedOrgIdList.size() < 1) {
            selectedOrgIdList.addAll(getAllOrgIdList(args));
        }

        logger.info("selectedOrgIdList size:" + selectedOrgIdList.size());

        // 根据行政组织获取可显示的账号
        this.acctsShow = getAcctsShowByOrg(selectedOrgIdList);

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {

            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("currency.")) 
            {
                List<ComboItem> currencyItems = getCurrencyItems();
                List<ComboItem> listcomitem =  commonFilterColumn.getComboItems();
                // The column's current items are cleared before the rebuilt list is set.
                listcomitem.clear();
                commonFilterColumn.setComboItems(currencyItems);
                FilterColumn currencyColumn = args.getFilterColumn("currency.id");
                // The default is blanked so that a currency from the previous account set is not
                // preselected.
                currencyColumn.setDefaultValue("");
            } 

        }
    }

    /**
     * 获取当前所有行政组织id
     */
    protected List<Long> getAllOrgIdList(FilterContainerInitArgs args) {
        List<Long> orgIdList = new ArrayList<>();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // 判断是否是行政组织字段
            if(isOrgFilterColumn(commonFilterColumn.getFieldName())) {
                List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                for(int i=0; i<orgItems.size();i++) {
                    ComboItem item = orgItems.get(i);
                    // Blank item values are skipped, and the others are parsed as Long, so a
                    // non-numeric value throws.
                    if(!item.getValue().equals("")) {
                        orgIdList.add(Long.valueOf(item.getValue()));
                    }
                }
            }
        }

        return orgIdList;
    }


    /**
     * 过滤账号多币别的币别
     */
    protected List<ComboItem> getCurrencyItems() {
        List<ComboItem> currencyItems = new ArrayList<>();

        DynamicObject[] coll = null;
        // Chosen accounts narrow the currencies to their own. Without a chosen account, all
        // accounts visible for the organisations are used.
        if(selectedAcctIdList.isEmpty()) {
            coll = acctsShow;
        }
        else {
            coll = getAcctsShow(selectedAcctIdList);
        }
        if (coll != null && coll.length > 0) {
            for (int i = 0; i < coll.length; i++) {

                DynamicObject cashAcct = coll[i];
                // A single-currency account adds its default currency, if any. A multi-currency
                // account adds each entry of its currency collection whose fbasedataid is set.
                if(!cashAcct.getBoolean("ismulcurrency")) {
                    DynamicObject defaultCurrency = cashAcct.getDynamicObject("defaultcurrency");
                    if(defaultCurrency != null) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(defaultCurrency.getString("name")));
                        item.setValue(defaultCurrency.getString("id"));

                        if (!currencyItems.contains(item)) {
                            currencyItems.add(item);
                        }
                    }
                }
                else {
                    DynamicObjectCollection currencyList = cashAcct.getDynamicObjectCollection("currency");
                    if (currencyList.size() > 0) {
                        for (DynamicObject currency : currencyList) {
                            ComboItem item = new ComboItem();
                            if (EmptyUtil.isNoEmpty(currency.getDynamicObject("fbasedataid"))){
                                item.setCaption(new LocaleString(currency.getDynamicObject("fbasedataid").getString("name")));
                                item.setValue(currency.getDynamicObject("fbasedataid").getString("id"));
                                if (!currencyItems.contains(item)) {
                                    currencyItems.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // When no account is found, a single item with a blank caption and value "0" is
            // returned, so the column is never given an empty item list.
            currencyItems.add(new ComboItem(new LocaleString(""), "0"));
        }
        return currencyItems;
    }


    /**
     * 根据行政组织获取可显示的账号
     */
    protected DynamicObject[] getAcctsShowByOrg(List<Object> selectedOrgIdList) {
        DynamicObject[] acctsShow = null;

        // Organisation ids may arrive as strings or numbers and are parsed through toString; blank
        // entries of the submitted values are skipped, as in cacheCommonFilter's comparison.
        List<Long> orgPks = selectedOrgIdList.stream().filter(orgId -> null != orgId && !orgId.toString().equals("")).map(orgId -> Long.parseLong(orgId.toString())).collect(Collectors.toList());
        QFilter[] accountFilter = null;

        // The platform base-data filter restricts bd_accountbanks rows by the given organisation
        // ids.
        QFilter accountAuthAssignFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks",new ArrayList<>(orgPks),true);
        accountFilter = new QFilter[]{accountAuthAssignFilter};

        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        // The second filter excludes virtual accounts, and both filters must hold for an account
        // to be loaded.
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);


        acctsShow = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,"
                        +"number,ismulcurrency,defaultcurrency.id,defaultcurrency.name,"
                        +"currency.fbasedataid.*",
                accountFilter);
        return acctsShow;
    }

}
