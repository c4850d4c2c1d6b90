// Replacement for the vendor library: base of the treasury base-data list plug-ins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDataBaseList extends AbstractListPlugin {

    /** The current filter state of the list. */
    public ControlFilters getControlFilters() {
        return ((IListView) getView()).getControlFilters();
    }
}
