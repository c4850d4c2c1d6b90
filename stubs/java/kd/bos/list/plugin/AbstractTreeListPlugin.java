// Stand-in for the host platform: base of the tree list plug-ins: the tree (root "root") beside the bill list,
// which the list view holds across requests.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.CreateTreeListViewEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    /** Builds the tree list view; the host calls it once when the list opens. */
    public void createTreeListView(CreateTreeListViewEvent e) {
    }
}
