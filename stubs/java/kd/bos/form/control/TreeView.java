// Stand-in for the host platform: the tree of a tree list; asking for a node's children lets the plug-ins load them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class TreeView extends Control {

    private final List<BiConsumer<String, String>> queryListeners = new ArrayList<>();

    public void addQueryChildrenListener(BiConsumer<String, String> listener) {
        queryListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        queryListeners.clear();
    }

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        for (BiConsumer<String, String> listener : new ArrayList<>(queryListeners)) {
            listener.accept(parentId, nodeId);
        }
    }
}
