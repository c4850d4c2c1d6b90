// Stand-in for the host platform: the grid of a list: its rows, selection, filters and listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;

public class BillList extends Control {

    private final String billFormId;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusIndex = -1;
    private QFilter filter;
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private final ListModel listModel = new ListModel();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    public BillList(String key, String billFormId) {
        this.key = key;
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getEntityId() {
        return billFormId;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
        selectedRows = new ListSelectedRowCollection();
        focusIndex = -1;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (focusIndex >= 0 && focusIndex < rows.size()) {
            return toSelected(focusIndex);
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** Every row of the current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(toSelected(i));
        }
        return all;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        focusIndex = -1;
    }

    /** Selects rows of the current page by index; the last becomes the focused row. */
    public void selectRows(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int index : indexes) {
            if (index >= 0 && index < rows.size()) {
                selectedRows.add(toSelected(index));
                focusIndex = index;
            }
        }
    }

    /** Selects the rows holding these primary keys (every entry row of them). */
    public void selectPks(Object... pks) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object id = rows.get(i).get("id");
            if (Arrays.stream(pks).anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(id)))) {
                indexes.add(i);
            }
        }
        selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
    }

    public ListSelectedRow toSelected(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.get("id"));
        for (String column : new String[]{"billno", "number", "name"}) {
            if (row.containsProperty(column)) {
                String value = row.getString(column);
                if ("billno".equals(column)) {
                    selected.setBillNo(value);
                } else if ("number".equals(column)) {
                    selected.setNumber(value);
                } else {
                    selected.setName(value);
                }
            }
        }
        // a row of an entry's list carries the entry row's id as "<entry>.id"
        row.getDataEntityType().getProperties().forEach(p -> {
            String name = p.getName();
            if (name.endsWith(".id") && Meta.type(billFormId).getProperty(name.substring(0, name.length() - 3)) instanceof EntryProp) {
                selected.setEntryPrimaryKeyValue(row.get(name));
            }
        });
        return selected;
    }

    public void refresh() {
        ((ListView) view).loadRows(this);
    }

    public void refreshData() {
        refresh();
    }

    public void clearData() {
        setRows(new DynamicObjectCollection(rows.getDynamicObjectType(), null));
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        listModel.setFilterParameter(filterParameter);
    }

    public IListModel getListModel() {
        return listModel;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        rowDoubleClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        rowDoubleClickListeners.clear();
        hyperLinkListeners.clear();
        setFilterListeners.clear();
    }

    /** A user's click on a row: it becomes the selected and focused row. */
    public void fireRowClick(int index, boolean doubleClick) {
        act(() -> {
            rowClicked(index, doubleClick);
            return null;
        }, null);
    }

    private void rowClicked(int index, boolean doubleClick) {
        selectRows(index);
        ListRowClickEvent event = new ListRowClickEvent(this, toSelected(index), getSelectedRows());
        for (ListRowClickListener listener : new ArrayList<>(doubleClick ? rowDoubleClickListeners : rowClickListeners)) {
            if (doubleClick) {
                listener.listRowDoubleClick(event);
            } else {
                listener.listRowClick(event);
            }
        }
    }

    /** A user's ticking of several rows: they become the selection; listeners hear a click on the last one. */
    public void fireRowsChecked(int... indexes) {
        act(() -> {
            selectRows(indexes);
            ListRowClickEvent event = new ListRowClickEvent(this, toSelected(indexes[indexes.length - 1]), getSelectedRows());
            for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
                listener.listRowClick(event);
            }
            return null;
        }, null);
    }

    /** A user's click on a hyperlink cell: the row gets the focus, listeners hear of it. */
    public HyperLinkClickEvent fireHyperLink(String fieldName, int index) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, index);
        return act(() -> {
            selectRows(index);
            for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
                listener.hyperLinkClick(event);
            }
            return event;
        }, event);
    }
}
