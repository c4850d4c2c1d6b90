// Stand-in for the host platform: a list form over an entity: its bill lists, filter panel and operations on the
// chosen rows. The public methods below the IListView ones are the driver's user actions.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

public class ListView extends FormView implements IListView, ITreeListView {

    /** Types of operations that need no chosen row. */
    private static final List<String> NO_ROWS_NEEDED = Arrays.asList("refresh", "new");

    private final Map<String, BillList> lists = new LinkedHashMap<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private List<Map<String, List<Object>>> commonFilterValues = new ArrayList<>();
    private List<Map<String, List<Object>>> fastFilterValues = new ArrayList<>();
    private List<Map<String, List<Object>>> typedFastValues = new ArrayList<>();
    private FilterContainerInitArgs filterContainerInitArgs;
    private final TreeView treeView = new TreeView();
    private final ITreeModel treeModel = new ITreeModel() {
        private TreeNode root = new TreeNode(null, "root", "root");
        private String currentNodeId = "root";

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public String getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(String nodeId) {
            this.currentNodeId = nodeId;
        }
    };

    public ListView(Meta.Form form, ListShowParameter parameter) {
        super(form, parameter, Meta.pageType(form));
        JSONObject declared = form.json.getJSONObject("lists");
        if (declared == null) {
            lists.put("billlistap", new BillList("billlistap", form.name));
        } else {
            declared.forEach((key, entity) -> lists.put(key, new BillList(key, String.valueOf(entity))));
        }
        lists.values().forEach(list -> list.setView(this));
        treeView.setKey("treeview");
        treeView.setView(this);
        for (String column : form.filterColumns()) {
            commonFilterColumns.add(filterColumn(column));
        }
    }

    /** A common filter column; one over a base-data field ("org.id") offers the stored records (name, id). */
    private CommonFilterColumn filterColumn(String fieldName) {
        CommonFilterColumn column = new CommonFilterColumn(fieldName);
        IDataEntityProperty field = fieldName.endsWith(".id")
                ? form.type.getProperty(fieldName.substring(0, fieldName.length() - 3)) : null;
        String entity = field instanceof BasedataProp ? ((BasedataProp) field).getBaseEntityId() : null;
        if (entity != null) {
            for (DynamicObject row : Store.all(entity)) {
                String name = row.containsProperty("name") ? row.getString("name") : null;
                column.getComboItems().add(new ComboItem(new LocaleString(name), String.valueOf(row.getPkValue())));
            }
        }
        return column;
    }

    /** The lists and the tree drop the listeners of the plug-ins of an earlier request too. */
    @Override
    protected void nextRequest() {
        lists.values().forEach(Control::clearListeners);
        treeView.clearListeners();
        super.nextRequest();
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
        return listPlugins;
    }

    /**
     * Runs the opening events as HOST.md orders them: initialize, registerListener, setFilter, the filter panel
     * (filterContainerInit), then each list's data provider and rows, and afterBindData.
     */
    @Override
    public void open() {
        EventObject e = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(e));
        for (AbstractListPlugin plugin : listPlugins()) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).createTreeListView(new CreateTreeListViewEvent(this));
            }
        }
        Map<BillList, SetFilterEvent> filterEvents = new LinkedHashMap<>();
        lists.values().forEach(list -> filterEvents.put(list, setFilter(list)));
        if (!commonFilterColumns.isEmpty()) {
            filterContainerInitArgs = new FilterContainerInitArgs(new FilterContainerInitEvent(this, commonFilterColumns));
            listPlugins().forEach(p -> p.filterContainerInit(filterContainerInitArgs));
        }
        filterEvents.forEach(this::loadRows);
        each(p -> p.afterBindData(e));
    }

    /** The list's setFilter event, raised for the main list's plug-ins and the list's own filter listeners. */
    private SetFilterEvent setFilter(BillList list) {
        SetFilterEvent event = new SetFilterEvent(list, new ArrayList<>());
        if ("billlistap".equals(list.getKey())) {
            listPlugins().forEach(p -> p.setFilter(event));
        }
        for (SetFilterListener listener : new ArrayList<>(list.getSetFilterListeners())) {
            listener.setFilter(event);
        }
        return event;
    }

    /** Loads a list's rows: setFilter, the data provider (a plug-in may set its own), then the rows. */
    public void loadRows(BillList list) {
        loadRows(list, setFilter(list));
    }

    private void loadRows(BillList list, SetFilterEvent event) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        filters.addAll(list.getDataPermQFilters());
        if (list.getFilter() != null) {
            filters.add(list.getFilter());
        }
        ListModel listModel = (ListModel) list.getListModel();
        if (listModel.getFilterParameter() != null) {
            filters.addAll(listModel.getFilterParameter().allFilters());
        }
        if ("billlistap".equals(list.getKey())) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().allFilters());
            filters.addAll(searchFilters());
        }
        // the main list shows the list form's own columns where it names them, else its entity's
        List<String> columns = "billlistap".equals(list.getKey()) && !form.listColumns().isEmpty()
                ? form.listColumns() : Meta.form(list.getBillFormId()).listColumns();
        provider.setQuery(list.getBillFormId(), columns.isEmpty() ? Collections.singletonList("id") : columns, filters, "id");
        // This stub loads every matching row in one call, while the platform's list fetches its
        // rows a page at a time.
        list.setRows(provider.getData(0, Integer.MAX_VALUE));
    }

    /** The searched common filter values as conditions; a base-data name or number column filters by id. */
    private List<QFilter> searchFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, List<Object>> item : commonFilterValues) {
            String field = String.valueOf(item.get("FieldName").get(0));
            List<Object> values = new ArrayList<>(item.get("Value"));
            values.removeIf(v -> v == null || "".equals(v));
            if (!values.isEmpty()) {
                if (field.endsWith(".name") || field.endsWith(".number")) {
                    field = field.substring(0, field.lastIndexOf('.')) + ".id";
                }
                filters.add(new QFilter(field, "in", values));
            }
        }
        for (Map<String, List<Object>> item : fastFilterValues) {
            QFilter any = null;
            for (Object field : item.get("FieldName")) {
                QFilter one = new QFilter(String.valueOf(field), "like", "%" + item.get("Value").get(0) + "%");
                any = any == null ? one : any.or(one);
            }
            if (any != null) {
                filters.add(any);
            }
        }
        return filters;
    }

    private BillList mainList() {
        return lists.get("billlistap");
    }

    @Override
    protected Control createControl(String key) {
        return lists.containsKey(key) ? lists.get(key) : super.createControl(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return lists.containsKey(key) ? (T) lists.get(key) : super.getControl(key);
    }

    // ---------------------------------------------------------------- IListView

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return mainList().getSelectedRows();
    }

    @Override
    public Object getFocusRowPkId() {
        return mainList().getFocusRowPkId();
    }

    @Override
    public String getBillFormId() {
        return mainList().getBillFormId();
    }

    @Override
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        for (Map<String, List<Object>> item : commonFilterValues) {
            filters.setFilter(String.valueOf(item.get("FieldName").get(0)), new ArrayList<>(item.get("Value")));
        }
        for (Map<String, List<Object>> item : typedFastValues) {
            for (Object field : item.get("FieldName")) {
                filters.setFastFilter(String.valueOf(field), new ArrayList<>(item.get("Value")));
            }
        }
        return filters;
    }

    @Override
    public void refresh() {
        request(() -> {
            lists.values().forEach(this::loadRows);
            return null;
        }, null);
    }

    @Override
    protected String operationEntity() {
        return getBillFormId();
    }

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        return getSelectedRows();
    }

    @Override
    protected void prepare(AbstractOperate operate) {
        if (operate instanceof Donothing) {
            ((Donothing) operate).setListFocusRow(mainList().getCurrentSelectedRowInfo());
        }
    }

    /**
     * An operation on the chosen rows; one that needs rows and runs on none is no success. The main list reloads
     * afterwards, the chosen rows staying chosen; the other lists keep their rows and selection.
     */
    @Override
    protected OperationResult doOperation(String operateKey, String type, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject obj = Store.load(getBillFormId(), pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        OperationResult result = Operations.execute(getBillFormId(), operateKey, objs.toArray(new DynamicObject[0]), option);
        if (objs.isEmpty() && !NO_ROWS_NEEDED.contains(type) && result.getSuccessPkIds().isEmpty()) {
            result.setSuccess(false);
        }
        if (!"donothing".equals(type)) {
            Object[] chosen = getSelectedRows().getPrimaryKeyValues();
            loadRows(mainList());
            mainList().selectPks(chosen);
        }
        return result;
    }

    // ---------------------------------------------------------------- the driver's user actions

    /** Chooses the rows of the main list holding these primary keys. */
    public void selectRows(Object... pks) {
        mainList().selectPks(pks);
    }

    /** The rows the main list shows. */
    public List<DynamicObject> getRows() {
        return mainList().getRows();
    }

    /** A click on a row of a list. */
    public void clickRow(String listKey, int index) {
        lists.get(listKey).fireRowClick(index, false);
    }

    /** A click on a hyperlink cell of the main list: plug-ins may cancel; otherwise the row's bill opens. */
    public boolean clickHyperLink(String fieldName, int index) {
        return request(() -> hyperLinkClicked(fieldName, index), false);
    }

    private boolean hyperLinkClicked(String fieldName, int index) {
        HyperLinkClickEvent event = mainList().fireHyperLink(fieldName, index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return false;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(mainList().getFocusRowPkId());
        bill.setStatus(OperationStatus.VIEW);
        showForm(bill);
        return true;
    }

    /** Opens the picker of a filter panel field as a user would; plug-ins add their conditions. */
    public BeforeFilterF7SelectEvent openFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        return request(() -> {
            listPlugins().forEach(p -> p.filterContainerBeforeF7Select(event));
            return event;
        }, event);
    }

    /** Loads the drop-down of a common filter column; plug-ins add their conditions. */
    public SetFilterEvent loadFilterColumn(String fieldName) {
        FilterColumn column = commonFilterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst()
                .orElse(new CommonFilterColumn(fieldName));
        SetFilterEvent event = new SetFilterEvent(column, new ArrayList<>());
        return request(() -> {
            listPlugins().forEach(p -> p.filterColumnSetFilter(event));
            return event;
        }, event);
    }

    /** The root of the tree beside the list. */
    public TreeNode getTreeRoot() {
        return treeModel.getRoot();
    }

    /** A click on a node of the tree beside the list: its children are loaded, it is focused, the lists reload. */
    public void clickTreeNode(String nodeId) {
        request(() -> {
            treeView.queryTreeNodeChildren("", nodeId);
            treeModel.setCurrentNodeId(nodeId);
            refresh();
            return null;
        }, null);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /**
     * A search in the filter panel, a request in which the panel is built again (filterContainerInit): common values
     * by field (changedField names the one the user just changed, or null) and fast-search texts by field; then
     * filterContainerSearchClick, filterContainerAfterSearchClick and
     * the rows of the main list again (the panel governs only that list; other lists keep their rows and selection).
     */
    public void search(Map<String, List<Object>> common, String changedField, Map<String, String> fast) {
        request(() -> {
            searched(common, changedField, fast);
            return null;
        }, null);
    }

    private void searched(Map<String, List<Object>> common, String changedField, Map<String, String> fast) {
        if (filterContainerInitArgs != null) {
            listPlugins().forEach(p -> p.filterContainerInit(filterContainerInitArgs));
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (Map.Entry<String, List<Object>> value : common.entrySet()) {
            Map<String, List<Object>> item = new HashMap<>();
            item.put("FieldName", new ArrayList<>(Collections.singletonList(value.getKey())));
            item.put("Value", new ArrayList<>(value.getValue()));
            custom.add(item);
            if (value.getKey().equals(changedField)) {
                current = item;
            }
        }
        List<Map<String, List<Object>>> fastItems = new ArrayList<>();
        if (fast != null) {
            fast.forEach((field, text) -> {
                Map<String, List<Object>> item = new HashMap<>();
                item.put("FieldName", new ArrayList<>(Collections.singletonList(field)));
                item.put("Value", new ArrayList<>(Collections.singletonList(text)));
                fastItems.add(item);
            });
        }
        // the panel keeps showing what the user typed, whatever a plug-in does with the search values
        typedFastValues = new ArrayList<>(fastItems);
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("customfilter", custom);
        values.put("fastfilter", fastItems);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, values, current));
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
        listPlugins().forEach(p -> p.filterContainerAfterSearchClick(args));
        commonFilterValues = values.get("customfilter");
        fastFilterValues = values.get("fastfilter");
        loadRows(mainList());
    }

    public void search(Map<String, List<Object>> common) {
        search(common, null, null);
    }

    public FilterContainerInitArgs getFilterContainerInitArgs() {
        return filterContainerInitArgs;
    }
}
