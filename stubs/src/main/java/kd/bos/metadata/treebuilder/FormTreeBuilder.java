// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * The bill as a tree: root (the bill's number), a "billhead" node with the header fields, a node
 * per entry (sub-entries inside their entry); a basedata field has its basedata's fields as
 * children. Node ids are the field keys.
 */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", entityType.getName(), entityType.getDisplayName().toString(), true);
        TreeNode head = new TreeNode(root.getId(), "billhead", "单据头");
        root.addChild(head);
        addFields(head, entityType);
        addEntries(root, entityType, entityType);
        return root;
    }

    private static void addEntries(TreeNode parentNode, MainEntityType main, EntityType parent) {
        for (EntityType entity : main.getAllEntities().values()) {
            if (entity.getParent() == parent) {
                TreeNode node = new TreeNode(parentNode.getId(), entity.getName(), entity.getDisplayName().toString());
                parentNode.addChild(node);
                addFields(node, entity);
                addEntries(node, main, entity);
            }
        }
    }

    private static void addFields(TreeNode parentNode, EntityType entity) {
        for (IDataEntityProperty prop : entity.getFields().values()) {
            DynamicProperty field = (DynamicProperty) prop;
            if ("id".equals(field.getKind())) {
                continue;
            }
            TreeNode node = new TreeNode(parentNode.getId(), field.getName(), field.getDisplayName().toString());
            parentNode.addChild(node);
            if (field instanceof BasedataProp) {
                addFields(node, EntityMetadataCache.getDataEntityType(((BasedataProp) field).getBaseEntityId()));
            }
        }
    }
}
