// Stand-in for the host platform: the grid of an entry: its rows, selected rows and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** A user's click on a row: it becomes the current and selected row, then listeners hear of it. */
    public void fireRowClick(int row) {
        act(() -> {
            view.getModel().setEntryCurrentRowIndex(key, row);
            selectRows = new int[]{row};
            for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
                listener.entryRowClick(new RowClickEvent(this, row));
            }
            return null;
        }, null);
    }
}
