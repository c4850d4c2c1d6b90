// Stand-in for the host platform: a tab container.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A user's choice of a tab. */
    public void fireTabSelected(String tabKey) {
        act(() -> {
            this.currentTab = tabKey;
            for (TabSelectListener listener : new ArrayList<>(listeners)) {
                listener.tabSelected(new TabSelectEvent(this, tabKey));
            }
            return null;
        }, null);
    }
}
