// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryType extends EntityType {
    public EntryType(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
