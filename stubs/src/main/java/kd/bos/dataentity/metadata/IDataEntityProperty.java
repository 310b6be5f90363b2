// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.dataentity.metadata;

import kd.bos.entity.EntityType;

public interface IDataEntityProperty {
    String getName();

    /** The entity (bill, entry or sub-entry) that holds the property. */
    EntityType getParent();
}
