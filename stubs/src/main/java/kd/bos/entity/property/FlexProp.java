// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A flex field; it stores the id of its value set. */
public class FlexProp extends DynamicProperty {
    public FlexProp(String name, LocaleString displayName) {
        super(name, displayName, "flex");
    }
}
