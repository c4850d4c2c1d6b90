/*
 * Drives a tree-and-list page for bank drafts: a two-level tree of organisations, each expanding
 * into bank account/currency leaves, where the selected node becomes a filter on the bill list.
 * Filter panel events keep both sides in step. A search click caches the chosen org and account
 * ids in fields and in the page cache, and drops the currency condition when org or account
 * changed. It then re-runs panel init, which rebuilds the org and currency combos from accounts of
 * the selected orgs. After the search, the root's children are discarded and reloaded through
 * loadTreeNodeList, whose org level reads the cached "org.id" entry or falls back to the user's
 * authorised orgs.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;

public class BankDraftsTreeList extends AbstractTmcTreeList {

    private static final Log logger = LogFactory.getLog(BankDraftsTreeList.class);

    /**
     * Org nodes sit directly under the base ROOT type and are non-leaf, so the tree can expand
     * them; their children come from loadAccAndCurrNodeList.
     */
    private static final TmcTreeNodeTypeProp NODE_ORG = new TmcTreeNodeTypeProp( "org",
        TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    /**
     * Leaf level under an org; each leaf's key is "accountId_currencyId", which getBillListFilter
     * splits on "_".
     */
    private static final TmcTreeNodeTypeProp NODE_ACCOUNT_CURRENCY = new TmcTreeNodeTypeProp( "account_currey",
        NODE_ORG, TmcTreeNodeTypeProp.LeafMode.LEAF);

    //缓存选择的组织id列表
    protected List<Object> selectedOrgIdList = new ArrayList<>();
    /**
     * Account ids from the bank account common filter; while empty, getCurrencyItems uses
     * acctsShow instead of querying accounts again.
     */
    protected List<Object> selectedAcctIdList = new ArrayList<>();
    /**
     * Accounts of the selected orgs, loaded in initFilterItems and read by getCurrencyItems.
     */
    protected DynamicObject[] acctsShow;

    /**
     * Kept from the latest panel init so filterContainerSearchClick can rerun filterContainerInit
     * with it; null until the panel has been initialised once.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * Set on search click and not cleared anywhere in this class, so once true every later init
     * rebuilds the org and currency items.
     */
    protected boolean isSearchClick;

    /**
     * 过滤面板查询按钮，点击后事件.
     *
     * @param args
     * @see FilterContainerSearchClickArgs
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Base handling runs before this class reads and edits the filter values.
        super.filterContainerSearchClick(args);
        // 没有常用过滤条件时不处理
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only common filters ("customfilter") are handled; without them nothing is cached and the
        // panel is not rebuilt.
        if (!filterValues.containsKey("customfilter")) {
            return;
        }
        // 当前修改的是组织或银行账号过滤条件时，需要清除币种过滤条件
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        boolean isNeedClearCurr = false;
        if (currentCommonFilter != null) {
            // Name of the field the user just changed; for example a field named "org.id" starts
            // with "org." and sets the clear flag.
            String currChangeProp = currentCommonFilter.get("FieldName").get(0).toString();
            if (EmptyUtil.isNoEmpty(currChangeProp)) {
                if (isOrgFilterColumn(currChangeProp) || isBankAccountFilterColumn(currChangeProp)) {
                    isNeedClearCurr = true;
                }
            }
        }

        // 移除币种过滤条件
        Object filterValue = args.getFilterValue("billcurrency.id");
        // The currency condition is dropped only when it has a value and the org or account
        // changed, since the old currency may not belong to the newly chosen accounts.
        if (EmptyUtil.isNoEmpty(filterValue) && isNeedClearCurr) {
            List<Map<String, List<Object>>> filterData = args.getFilterValues().get("customfilter");
            // Edits the list returned by args.getFilterValues() in place, so the remaining
            // conditions no longer carry the currency.
            filterData.removeIf(e -> e.get("FieldName").get(0).equals("billcurrency.id"));
        }

        // 缓存选择的组织id
        cacheCommonFilter(this.getPageCache(), args.getSearchClickEvent());

        isSearchClick = true;
        // With isSearchClick set, this init rebuilds the filter items even though the page is
        // already open.
        filterContainerInit(initArgs);
    }


    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        if (this.getTreeListView() == null) {
            logger.info("this.getTreeListView()==null return filterContainerAfterSearchClick");
            return;
        }
        // Dropping the root's children makes the tree ask loadTreeNodeList again, which reads the
        // org ids just cached.
        this.getTreeModel().getRoot().setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren("", this.getTreeModel().getRoot().getId());
        // Moves the selection to the root so the list no longer points at a node from the
        // discarded tree.
        this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
    }


    @Override
    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        // Listed top-down: orgs first, then the account/currency leaves below them.
        return Arrays.asList(NODE_ORG, NODE_ACCOUNT_CURRENCY);
    }


    @Override
    protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode) {
        List<TmcTreeNodeRefProp> nodeList = new ArrayList<>();
        TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        // Root expansion yields org nodes and org expansion yields account/currency leaves; any
        // other node type gets an empty list.
        if (nodeType.equals(TmcTreeNodeTypeProp.ROOT)) {
            nodeList = loadOrgNodeList();
        } else if (nodeType.equals(NODE_ORG)) {
            //组织节点下加载账号-币种列表
            nodeList = loadAccAndCurrNodeList(currNode);
        }
        return nodeList;
    }


    @Override
    protected QFilter getBillListFilter(TmcTreeNodeProp currNode) {
        QFilter qfilter = null;
        TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        if (NODE_ORG.equals(nodeType)) {
            // A single org id with "in", which selects the same rows as equality.
            qfilter = new QFilter("org", "in", Long.valueOf(currNode.getRefEntityPkValue().toString()));
        } else if (NODE_ACCOUNT_CURRENCY.equals(nodeType)) {
            Object orgId = currNode.getParentRefEntityPkValue(NODE_ORG);
            Object accountBankIdStr = currNode.getParentRefEntityPkValue(NODE_ACCOUNT_CURRENCY);

            // Limit -1 keeps trailing empty parts; "1001_7" gives ["1001", "7"] and filters on
            // account 1001 and currency 7, while a key without "_" gives one part and filters on
            // the account only.
            String[] idArr = accountBankIdStr.toString().split("_", -1);
            if (null != idArr) {
                if (idArr.length > 1) {
                    qfilter = new QFilter("org", "=", Long.valueOf(orgId.toString()))
                            .and("bankaccount", "=", Long.valueOf(idArr[0]))
                            .and("billcurrency", "=", Long.valueOf(idArr[1]));
                } else {
                    qfilter = new QFilter("org", "=", Long.valueOf(orgId.toString()))
                            .and("bankaccount", "=", Long.valueOf(idArr[0]));
                }
            }
        }
        return qfilter;
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        // Hides the two named panels once the base class has built the tree list view.
        this.getView().setVisible(false,  "flexpanelap1","flexpanel_treebtn");
    }

    /**
     * 初始化过滤面板事件：组织字段增加不限选项，重设币别下拉列表
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Stored before the guard so a later search click reuses the most recent init arguments.
        initArgs = args;
        // The "isPageOpen" entry marks the first init of this page; only then is a single starting
        // org picked before building the items.
        if (this.getPageCache().get("isPageOpen") == null) {
            logger.info("isPageOpen");
            this.getPageCache().put("isPageOpen", "true");
            cacheFirstSelectedOrg(args);
            initFilterItems(args);
        }else{
            logger.info("isPageOpen"+isSearchClick);
            // Later inits rebuild the items only after a search click has happened.
            if(isSearchClick){
                initFilterItems(args);
            }
        }
    }

    // 获取页面上所有组织
    protected List<Long> getAllOrgIdList(FilterContainerInitArgs args) {
        List<Long> orgIdList = new ArrayList<>();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if (isOrgFilterColumn(commonFilterColumn.getFieldName())) {
                List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                for (int i = 0; i < orgItems.size(); i++) {
                    ComboItem item = orgItems.get(i);
                    // Blank-valued items are skipped because Long.valueOf("") would throw.
                    if(!item.getValue().equals("")){
                        orgIdList.add(Long.valueOf(item.getValue()));
                    }
                }
            }
        }
        return orgIdList;
    }

    // 是否是组织字段
    protected boolean isOrgFilterColumn(String filterColumnName) {
        return filterColumnName.startsWith("org.") ;
    }

    /**
     * 重设过滤面板组织和币别过滤条件字段
     */
    protected void initFilterItems(FilterContainerInitArgs args) {
        // With no org chosen yet, every org in the org combos is used, so the currency list covers
        // accounts of all listed orgs.
        if(selectedOrgIdList.size()<1){
            selectedOrgIdList.addAll(getAllOrgIdList(args));
        }

        logger.info("selectedOrgIdList size:" + selectedOrgIdList.size());

        // Must run before the currency branch of the loop, which reads acctsShow through
        // getCurrencyItems.
        acctsShow = getAcctsShowByOrg(selectedOrgIdList);

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;

            String fieldName = commonFilterColumn.getFieldName();

            logger.info("add fieldName: " + fieldName);

            if (isOrgFilterColumn(fieldName)) {
                logger.info("add buxian ");
                //增加不限选项
                commonFilterColumn.getComboItems().add(new ComboItem(new LocaleString(""), "0"));
            }

            // The currency combo is replaced by currencies of the relevant accounts, with an empty
            // default so no currency is preselected.
            if(fieldName.startsWith("billcurrency.")){
                List<ComboItem> currencyItems = getCurrencyItems();
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(currencyItems);
                FilterColumn billcurrencyColumn = args.getFilterColumn("billcurrency.id");
                //币别默认值
                billcurrencyColumn.setDefaultValue("");
            }

        }
    }

    /**
     * 根据选中组织获取账户列表
     */
    protected DynamicObject[] getAcctsShowByOrg(List<Object> selectedOrgIdList) {
        DynamicObject[] acctsShow = null;
        // Blank entries of the submitted org values are skipped, as in cacheCommonFilter's comparison.
        List<Long> orgPks = selectedOrgIdList.stream().filter(orgId -> null != orgId && !orgId.toString().equals("")).map(orgId-> Long.parseLong(orgId.toString())).collect(Collectors.toList());
        QFilter[] accountFilter = null;
        //过滤默认数据权限
        QFilter accountAuthAssignFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList(orgPks), true);
        accountFilter = new QFilter[]{accountAuthAssignFilter};
        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        //过滤虚拟户
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        // Loads the fields getCurrencyItems reads: the multi-currency flag, the default currency
        // and each currency entry's base data.
        acctsShow = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,number,ismulcurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*", accountFilter);
        return acctsShow;
    }

    //账户币别下拉列表值
    protected List<ComboItem> getCurrencyItems() {
        List<ComboItem> currencyItems = new ArrayList<>();
        DynamicObject[] coll = null;
        // With no account chosen, currencies come from all accounts of the selected orgs;
        // otherwise only the chosen accounts are loaded.
        if(selectedAcctIdList.isEmpty()){
            coll = this.acctsShow;
        }else{
            coll = getAcctsShow(selectedAcctIdList);
        }

        if (null != coll && coll.length > 0) {
            for (int i=0; i<coll.length; i++) {
                DynamicObject cashAcct = coll[i];
                // A single-currency account contributes its default currency; a multi-currency
                // account contributes the base data of each currency entry.
                if (!cashAcct.getBoolean("ismulcurrency")) {
                    // 单币种账户
                    DynamicObject defaultCurrency = cashAcct.getDynamicObject("defaultcurrency");
                    if (defaultCurrency != null) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(defaultCurrency.getString("name")));
                        item.setValue(defaultCurrency.getString("id"));
                        // Duplicates are skipped as judged by ComboItem.equals, so accounts
                        // sharing a currency add it only if equals treats the items as equal.
                        if(!currencyItems.contains(item)){
                            currencyItems.add(item);
                        }
                    }
                } else {
                    DynamicObjectCollection currencyList = cashAcct.getDynamicObjectCollection("currency");
                    if (currencyList.size() > 0) {
                        for (DynamicObject currency : currencyList) {
                            // 多币种账户
                            ComboItem item = new ComboItem();
                            if (EmptyUtil.isNoEmpty(currency.getDynamicObject("fbasedataid"))) {
                                item.setCaption(new LocaleString(currency.getDynamicObject("fbasedataid").getString("name")));
                                item.setValue(currency.getDynamicObject("fbasedataid").getString("id"));
                                if(!currencyItems.contains(item)){
                                    currencyItems.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }else{
            // With no accounts at all, a single item valued "0" with an empty caption keeps the
            // combo from being empty.
            currencyItems.add(new ComboItem(new LocaleString(""), "0"));

        }

        return currencyItems;
    }

    /**
     * 加载组织下的账号-币种节点
     */
    private List<TmcTreeNodeRefProp> loadAccAndCurrNodeList(TmcTreeNodeProp currNode) {
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(16);
        TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        // For an org node this is the node's own key, the org id as a string; the literal "null"
        // is treated like a missing id.
        String orgId = (String) currNode.getParentRefEntityPkValue(nodeType);
        if (orgId != null && !orgId.equals("null")) {
            // Closed accounts are excluded alongside the data-permission filter for this single
            // org.
            QFilter statusFilter = new QFilter("acctstatus", "!=", "closed");
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks",Long.valueOf(orgId));
            //过滤默认数据权限，排除已销户账户
            DynamicObject[] bd_accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,currency,ismulcurrency,bankaccountnumber,defaultcurrency",
                    new QFilter[]{qFilter, statusFilter});
            List<TmcTreeNodeRefProp> nodeList = new ArrayList<>(16);
            // One leaf per account and currency entry: an account with currencies X and Y yields
            // "number_X" and "number_Y", keyed "accId_XId" and "accId_YId"; an account without
            // entries yields no leaf.
            for(DynamicObject accounts: bd_accountbanks){
                String bankAccountNumber = accounts.getString("bankaccountnumber");
                DynamicObjectCollection currencys = accounts.getDynamicObjectCollection("currency");
                for(DynamicObject currency : currencys){
                    TmcTreeNodeRefProp node = new TmcTreeNodeRefProp();
                    DynamicObject fbasedataid = currency.getDynamicObject("fbasedataid");
                    if(EmptyUtil.isNoEmpty(fbasedataid)){
                        String currencyName = fbasedataid.getString("name");
                        node.setNodeName(bankAccountNumber+ "_" + currencyName);
                        node.setNodeType(NODE_ACCOUNT_CURRENCY);
                        String accId = accounts.getString("id");
                        String currId = fbasedataid.getString("id");
                        node.setRefEntityPkValue(accId+"_"+currId);
                        nodeList.add(node);
                    }
                }
            }
            return nodeList;
        }
        // Returned only when the org id is missing, giving an empty child list.
        return modelList;
    }

    /**
     * 首次加载组织节点数据
     */
    private List<TmcTreeNodeRefProp> loadOrgNodeList() {
        // Cached org ids: "100,200" gives {100, 200}, a single "100" gives {100}, and empty
        // entries between commas are skipped.
        String orgIdStr = this.getPageCache().get("org.id");
        Set<Long> orgIdSet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(orgIdStr)) {
            if(orgIdStr.contains(",")){
                String[] orgIdStrArr = orgIdStr.split(",", -1);
                for(String orgId : orgIdStrArr){
                    if(EmptyUtil.isNoEmpty(orgId)){
                        orgIdSet.add(Long.parseLong(orgId));
                    }
                }
            }else{
                orgIdSet.add(Long.parseLong(orgIdStr));
            }
        }else{
            //获取授权组织
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_bankdrafts","47150e89000000ac");
            orgIdSet = new HashSet(authOrgIds);
        }
        // Only ids found in bos_org become nodes, and their captions come from the loaded names.
        DynamicObject[] orgDys = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIdSet)});
        List<TmcTreeNodeRefProp> nodeList = new ArrayList<>(16);
        for(DynamicObject orgDy: orgDys){
            TmcTreeNodeRefProp node = new TmcTreeNodeRefProp();
            node.setNodeName(orgDy.getString("name"));
            node.setNodeType(NODE_ORG);
            node.setRefEntityPkValue(orgDy.getString("id"));
            nodeList.add(node);
        }
        return nodeList;
    }

    protected boolean isDefaultOpen() {
        ListShowParameter parameters = (ListShowParameter) this.getView().getFormShowParameter();
        // The page counts as opened by default when it carries no "setDefaultFilters" custom
        // parameter.
        return parameters.getCustomParam("setDefaultFilters") == null;
    }

    /**
     * 获取首个选中的组织并缓存.
     */
    @SuppressWarnings("unchecked")
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        String firstOrgId = null;
        // On a default open the org comes from the org combos; otherwise the page must pass an
        // "org.id" custom parameter.
        if (isDefaultOpen()) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;

                if (!isOrgFilterColumn(commonFilterColumn.getFieldName())) {
                    continue;
                }

                List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                if (orgItems == null || orgItems.size() <= 0) {
                    continue;
                }

                // 优先选中登录组织，其次默认值，最后第一个组织
                String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                for (int i = 0; i < orgItems.size(); i++) {
                    ComboItem item = orgItems.get(i);
                    if (item.getValue().equals(loginOrg)) {
                        firstOrgId = loginOrg;
                        break;
                    }
                }
                if (firstOrgId != null) {
                    continue;
                }

                List<Object> defaultVals = commonFilterColumn.getDefaultValues();
                if (defaultVals != null && defaultVals.size() > 0) {
                    firstOrgId = (String) defaultVals.get(0);
                    continue;
                }
                firstOrgId = orgItems.get(0).getValue();
            }
        } else {
            // 从页面参数获取组织
            firstOrgId = this.getView().getFormShowParameter().getCustomParam("org.id").toString();
        }

        // selectedOrgIdList gains at most this one id; the same id is written to "org.id", which
        // loadOrgNodeList reads, and null is written when no org was found.
        if (firstOrgId != null) {
            selectedOrgIdList.add(firstOrgId);
        }
        this.cacheSelectedOrgIdList(this.selectedOrgIdList);
        this.getPageCache().put("org.id", firstOrgId);
    }

    /**
     * 缓存选择的组织id列表
     */
    protected void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        if (selectedOrgIdList != null) {
            // Stored as a JSON string because the page cache holds strings; getCachedOrgList
            // parses it back into a list.
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            this.getPageCache().put("selectedOrgIdList", null);
        }
    }


    //根据帐号id获取账户信息
    protected DynamicObject[] getAcctsShow(Collection<Object> acctIds) {
        DynamicObject[] acctsShow = null;
        if (null != acctIds && acctIds.size() > 0) {
            // Each id is trimmed before parsing, so " 7" becomes 7.
            List<Long> acctIdsNew = acctIds.stream().map(o->Long.parseLong(String.valueOf(o).trim())).collect(Collectors.toList());
            acctsShow = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,acctname,number,ismulcurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*",
                    getAcctFilter(acctIdsNew));
        }
        return acctsShow;
    }


    protected QFilter[] getAcctFilter(List<Long> acctIds) {
        return new QFilter[]{new QFilter("id", "in", acctIds)};
    }

    /**
     * 查询按钮点击后，重新缓存共用过滤条件（组织、银行账号等）。
     */
    @SuppressWarnings("unchecked")
    private void cacheCommonFilter(IPageCache pageCache, SearchClickEvent searchClickEvent) {
        // Both selections are reset and "org.id" removed before reading the new values, so a blank
        // org filter makes loadOrgNodeList fall back to authorised orgs unless org values are
        // cached again below.
        if (pageCache != null && searchClickEvent.getFilterValues() != null) {
            selectedOrgIdList.clear();
            selectedAcctIdList.clear();
            pageCache.remove("org.id");
            Map<String, List<Object>> orgFilter = null;
            Map<String, List<Object>> acctFilter = null;
            List<Map<String, List<Object>>> customfilter = searchClickEvent.getFilterValues().get("customfilter");
            if (customfilter != null) {
                for (Map<String, List<Object>> filteritem : customfilter) {
                    String fieldName = filteritem.get("FieldName").get(0).toString();
                    List<Object> item = filteritem.get("Value");

                    if (isOrgFilterColumn(fieldName)) {
                        orgFilter = filteritem;
                        // A blank first value means the org filter was cleared, so nothing is
                        // cached and the selection stays empty.
                        if (!item.isEmpty() && !"".equals(item.get(0))) {
                            // Every selected org is cached as a comma-separated list, which
                            // loadOrgNodeList reads back.
                            String fieldValue = item.stream().map(String::valueOf).collect(Collectors.joining(","));
                            pageCache.put(fieldName, fieldValue);
                            selectedOrgIdList = item;
                        }
                    } else if (isBankAccountFilterColumn(fieldName)) {
                        acctFilter = filteritem;
                        // Same blank check for accounts; a cleared account filter leaves
                        // selectedAcctIdList empty and getCurrencyItems falls back to acctsShow.
                        if (!item.isEmpty() && !"".equals(item.get(0))) {
                            selectedAcctIdList = item;
                        }
                    }
                }

                // No org column was submitted: account values are reset only if an org list had
                // been cached, then the cached list is cleared.
                if (null == orgFilter) {
                    if (getCachedOrgList() != null) {
                        orgCommonFilterChange(acctFilter);
                    }
                    this.cacheSelectedOrgIdList(null);
                } else {
                    List<Object> values = orgFilter.get("Value");
                    //点击查询时组织有修改
                    List<Object> cacheOrg = CollectionUtils.isEmpty(getCachedOrgList()) ? Collections.emptyList() :
                            getCachedOrgList().stream().filter(v -> null != v && !v.toString().equals("")).collect(Collectors.toList());
                    List<Object> orgs = values.stream().filter(v -> null != v && !v.toString().equals("")).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(cacheOrg) && !cacheOrg.equals(orgs)) {
                        orgCommonFilterChange(acctFilter);
                    }
                    // The submitted values are cached as they are, blank entries included.
                    this.cacheSelectedOrgIdList(values);
                }
            }
        }
    }


    protected boolean isBankAccountFilterColumn(String filterColumnName) {
        // Account fields are recognised by either of two field-name prefixes.
        return filterColumnName.startsWith("accountbank.") || filterColumnName.startsWith("bankaccount.");
    }

    protected List<Object> getCachedOrgList() {
        // Returns null when no entry is cached; otherwise the JSON written by
        // cacheSelectedOrgIdList, parsed as a List.
        if (this.getPageCache().get("selectedOrgIdList") != null) {
            return (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
        }
        return null;
    }

    /**
     * 组织过滤条件重新设置后，清空银行账号过滤值
     */
    @SuppressWarnings("unchecked")
    protected void orgCommonFilterChange(Map<String, List<Object>> acctFilter) {
        // Sets the account value to [""], the blank marker cacheCommonFilter treats as no
        // selection, and empties selectedAcctIdList; called after the filter loop, it overrides
        // account ids read there.
        if (acctFilter != null) {
            List<Object> acctList = new ArrayList<Object>();
            acctList.add("");
            acctFilter.put("Value", acctList);
            selectedAcctIdList.clear();
        }
    }
}
