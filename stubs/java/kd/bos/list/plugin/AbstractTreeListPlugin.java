// Stand-in for the host platform: base of the tree list plug-ins: a tree (root "root") beside the bill list.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.CreateTreeListViewEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    private ITreeListView treeListView;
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

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** Builds the tree list view; the host calls it once when the list opens. */
    public void createTreeListView(CreateTreeListViewEvent e) {
        TreeView treeView = new TreeView();
        treeView.setKey("treeview");
        treeView.setView(getView());
        treeListView = () -> treeView;
    }
}
