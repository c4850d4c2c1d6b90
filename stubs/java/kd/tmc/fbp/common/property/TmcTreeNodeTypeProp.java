// Replacement for the vendor library: a type of tree node, below its parent type; leaf types have no children.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeTypeProp {

    /** Whether nodes of a type have children. */
    public enum LeafMode {
        NON_LEAF, LEAF
    }

    /** The type of the tree's root. */
    public static final TmcTreeNodeTypeProp ROOT = new TmcTreeNodeTypeProp("root", null, LeafMode.NON_LEAF);

    private final String key;
    private final TmcTreeNodeTypeProp parentType;
    private final LeafMode leafMode;

    public TmcTreeNodeTypeProp(String key, TmcTreeNodeTypeProp parentType, LeafMode leafMode) {
        this.key = key;
        this.parentType = parentType;
        this.leafMode = leafMode;
    }

    public String getKey() {
        return key;
    }

    public TmcTreeNodeTypeProp getParentType() {
        return parentType;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }
}
