// Replacement for the vendor library: a node of the tree, linked to its parent node.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeProp extends TmcTreeNodeRefProp {

    private final TmcTreeNodeProp parent;

    public TmcTreeNodeProp(TmcTreeNodeProp parent, TmcTreeNodeRefProp ref) {
        this.parent = parent;
        setNodeName(ref.getNodeName());
        setNodeType(ref.getNodeType());
        setRefEntityPkValue(ref.getRefEntityPkValue());
    }

    public TmcTreeNodeProp getParent() {
        return parent;
    }

    /** The ref pk of the nearest node of the type, this node included; null when none. */
    public Object getParentRefEntityPkValue(TmcTreeNodeTypeProp type) {
        for (TmcTreeNodeProp node = this; node != null; node = node.parent) {
            if (type.equals(node.getNodeType())) {
                return node.getRefEntityPkValue();
            }
        }
        return null;
    }
}
