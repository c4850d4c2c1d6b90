// Replacement for the vendor library: base of the tree lists: a tree of typed nodes from ROOT down, whose focused
// node filters the bill list.
package kd.tmc.fbp.formplugin.tree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;

public abstract class AbstractTmcTreeList extends AbstractTreeListPlugin {

    /** The node types below ROOT. */
    protected abstract List<TmcTreeNodeTypeProp> getTreeNodeTypeList();

    /** The children of a node. */
    protected abstract List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode);

    /** The condition a focused node sets on the bill list; null for none. */
    protected abstract QFilter getBillListFilter(TmcTreeNodeProp currNode);

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        TmcTreeNodeRefProp root = new TmcTreeNodeRefProp();
        root.setNodeType(TmcTreeNodeTypeProp.ROOT);
        getTreeModel().getRoot().setData(new TmcTreeNodeProp(null, root));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getTreeListView().getTreeView().addQueryChildrenListener((parentId, nodeId) -> loadChildren(nodeId));
    }

    /** The root's children are loaded once the list is shown. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeNode root = getTreeModel().getRoot();
        if (root.getChildren() == null) {
            getTreeListView().getTreeView().queryTreeNodeChildren("", root.getId());
        }
    }

    /** The bill list shows what the focused node lets through. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TmcTreeNodeProp node = nodeProp(getTreeModel().getCurrentNodeId());
        QFilter filter = node == null ? null : getBillListFilter(node);
        if (filter != null) {
            e.getQFilters().add(filter);
        }
    }

    private TmcTreeNodeProp nodeProp(String nodeId) {
        TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId);
        return node != null && node.getData() instanceof TmcTreeNodeProp ? (TmcTreeNodeProp) node.getData() : null;
    }

    /** Loads the children of a node not loaded yet; a node id is its type key and ref pk. */
    private void loadChildren(String nodeId) {
        TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId);
        TmcTreeNodeProp prop = nodeProp(nodeId);
        if (prop == null || node.getChildren() != null) {
            return;
        }
        node.setChildren(new ArrayList<>());
        if (!hasChildTypes(prop.getNodeType())) {
            return;
        }
        for (TmcTreeNodeRefProp ref : loadTreeNodeList(prop)) {
            TreeNode child = new TreeNode(node.getId(), ref.getNodeType().getKey() + ":" + ref.getRefEntityPkValue(),
                    ref.getNodeName());
            child.setData(new TmcTreeNodeProp(prop, ref));
            node.addChild(child);
        }
    }

    private boolean hasChildTypes(TmcTreeNodeTypeProp type) {
        return type.getLeafMode() == TmcTreeNodeTypeProp.LeafMode.NON_LEAF
                && getTreeNodeTypeList().stream().anyMatch(t -> type.equals(t.getParentType()));
    }
}
