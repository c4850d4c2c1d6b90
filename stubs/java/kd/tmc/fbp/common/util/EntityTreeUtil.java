// Replacement for the vendor library: builds the field tree of an entity for condition dialogs.
package kd.tmc.fbp.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.stub.Meta;

public class EntityTreeUtil {

    /**
     * One node per header field (and per entry field when entries are read); a base-data field gets child nodes
     * for the number and name of the referenced data. Entries left out and multi-choice base data go to the
     * non-fields.
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        addNodes(result, option, type, type.getName(), "", "");
        return result;
    }

    private static void addNodes(EntityFieldTreeResult result, EntityFieldTreeOption option, DynamicObjectType type,
                                 String parentId, String prefix, String captionPrefix) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = prefix + property.getName();
            if ("id".equals(property.getName()) || "seq".equals(property.getName())) {
                continue;
            }
            if (property instanceof EntryProp) {
                if (option.isReadEntryEntity()) {
                    addNodes(result, option, ((EntryProp) property).getDynamicCollectionItemPropertyType(), parentId,
                            name + ".", captionPrefix + property.getDisplayName() + ".");
                } else {
                    result.getNonFields().add(name);
                }
                continue;
            }
            if (property instanceof MulBasedataProp) {
                result.getNonFields().add(name);
                continue;
            }
            if (option.getFieldType() != null && !option.getFieldType().isInstance(property)) {
                continue;
            }
            TreeNode node = new TreeNode(parentId, name, captionPrefix + property.getDisplayName());
            if (property instanceof BasedataProp) {
                DynamicObjectType ref = Meta.type(((BasedataProp) property).getBaseEntityId());
                for (String sub : new String[]{"number", "name"}) {
                    if (ref != null && ref.getProperty(sub) != null) {
                        node.addChild(new TreeNode(name, name + "." + sub, node.getText() + "." + ref.getProperty(sub)
                                .getDisplayName()));
                    }
                }
            }
            result.getNodes().add(node);
        }
    }

    /** The root node of a bill's field tree, holding the nodes. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        String rootId = nodes.isEmpty() ? "" : nodes.get(0).getParentid();
        TreeNode root = new TreeNode("", rootId, rootId);
        root.setIsOpened(true);
        nodes.forEach(root::addChild);
        return root;
    }
}
