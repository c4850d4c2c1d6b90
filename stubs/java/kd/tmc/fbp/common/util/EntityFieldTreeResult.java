// Replacement for the vendor library: the nodes of a field tree and the fields left out of it.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeResult {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> nonFields = new LinkedHashSet<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getNonFields() {
        return nonFields;
    }
}
